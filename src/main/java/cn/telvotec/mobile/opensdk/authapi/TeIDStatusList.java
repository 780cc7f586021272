/*
 * Output holder whose list of TeIDStatus starts empty, not null.
 */
package cn.telvotec.mobile.opensdk.authapi;

import java.util.ArrayList;
import java.util.List;

public class TeIDStatusList {
    public List<TeIDStatus> statusList = new ArrayList<TeIDStatus>();
}
