package cn.telvotec.mobile.opensdk.core.simeid;

import cn.telvotec.mobile.opensdk.core.common.ByteConverter;
import cn.telvotec.mobile.opensdk.defines.ByteHolder;
import cn.telvotec.mobile.opensdk.defines.CardDetails;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDChannelList;

import org.eid.sim.channel.SIMeIDChannelSelectPolicy;

/** A channel to the eID applet on the SIM. Every call returns a SIMeIDResultCode index. */
public abstract class SimEidChannel {
    /** The eID applet's AID, the one the card stack selects and the FCI's tag 84 carries. */
    protected static final byte[] AID = ByteConverter.hexToBytes("A000000003454944");

    /** Opens the channel the policy names (null means auto) and lists it in channelList. */
    public abstract long openChannel(SIMeIDChannelSelectPolicy policy, TeIDChannelList channelList);

    public abstract void closeChannel();

    /** Sends one APDU; the reply's data and status word come back apart. */
    public abstract long sendApdu(byte[] cmd, ByteHolder outData, ByteHolder outStatusWord);

    /** Sends one APDU; the reply comes back as hex, status word included. */
    public abstract long sendApduForResult(byte[] cmd, StringResult out);

    /** Sends one APDU and polls the card until it delivers the result (hex, without status word). */
    public abstract long sendApduAndGetResponse(byte[] cmd, StringResult out);

    public abstract long getCardInfo(CardDetails info);

    public abstract String getLastError();
}
