package cn.telvotec.mobile.opensdk.openapi.resp;

import java.util.ArrayList;
import java.util.List;

/** Output holder: the channels a call found usable. */
public class TeIDChannelList {
    public List<TeIDChannel> channels;

    public TeIDChannelList() {
        channels = new ArrayList<>();
    }
}
