/*
 * Collects TeIDInfo entries in order in a public list, appended by add.
 */
package cn.telvotec.mobile.opensdk.openapi.resp;

import java.util.ArrayList;
import java.util.List;

public class TeIDInfoList {
    /**
     * Starts empty, so add works without setup.
     */
    public List<TeIDInfo> infoList = new ArrayList<TeIDInfo>();

    public void add(TeIDInfo info) {
        infoList.add(info);
    }
}
