/*
 * Abstract set of eID back-end operations, each returning a long result code. In the shown
 * implementation, getMessage gives the text set by the most recent operation.
 */
package cn.telvotec.mobile.opensdk.service;

import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTagResult;
import cn.telvotec.mobile.opensdk.authapi.TeIDInfo;

public abstract class EidProvider {
    public abstract long queryAbilities(boolean b, TeIDAbilitiesTagResult teIDAbilitiesTagResult);
    public abstract long createEid();
    public abstract long signApply(TeIDInfo teIDInfo);
    public abstract long transmit(String cmd, int guiEnvType, EIDResult eidResult);
    public abstract long getQRCode(EIDResult eidResult);
    public abstract String getMessage();
}
