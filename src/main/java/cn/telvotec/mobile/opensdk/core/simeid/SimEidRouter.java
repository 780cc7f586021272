package cn.telvotec.mobile.opensdk.core.simeid;

import android.content.Context;

import cn.telvotec.mobile.opensdk.core.simeid.card.SimEidCardChannel;
import cn.telvotec.mobile.opensdk.defines.CardDetails;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDChannelList;

import org.eid.sim.channel.SIMeIDChannelSelectPolicy;
import org.eid.sim.defines.TeIDChannelPolicy;

/**
 * The one SIM eID channel of the process: the sign engine and the service linker share it, so the
 * card the engine opened is the one the linker reads. Each call is handed to the channel.
 */
public class SimEidRouter {
    private static volatile SimEidRouter instance;

    private final SimEidChannel channel;

    private SimEidRouter(Context context) {
        channel = new SimEidCardChannel(context);
    }

    public static SimEidRouter getInstance(Context context) {
        if (instance == null) {
            synchronized (SimEidRouter.class) {
                if (instance == null) {
                    instance = new SimEidRouter(context);
                }
            }
        }
        return instance;
    }

    /** A null policy is passed on as null, which the channel treats as auto. */
    public long openChannel(TeIDChannelPolicy policy, TeIDChannelList channelList) {
        SIMeIDChannelSelectPolicy selectPolicy = (policy == null) ? null : SIMeIDChannelSelectPolicy.valueOf(policy.name());
        return channel.openChannel(selectPolicy, channelList);
    }

    public void closeChannel() {
        channel.closeChannel();
    }

    public long transmitApdu(byte[] apdu, StringResult out) {
        return channel.sendApduAndGetResponse(apdu, out);
    }

    public long readCardDetails(CardDetails details) {
        return channel.getCardInfo(details);
    }

    public String getMessage() {
        return channel.getLastError();
    }
}
