/*
 * Talks to an eID applet on the SIM through a shared com.a.a.d.a object. openChannel picks an OMA
 * or UICC transport by policy, fetches the FCI bytes for that transport and lets parseFci check
 * the AID and copy version fields into cardInfo. Once a channel is open, sendApdu and
 * sendApduForResult pass single commands through transmitRaw, getCardInfo reads and caches the
 * card's data file, and sendApduAndGetResponse uses the cached carrier type to pick how it polls
 * for a deferred answer. sendApdu, sendApduForResult and getCardInfo return RC_08 while
 * selectedChannel is null, and closeChannel resets the shared object and the cache.
 */
package cn.telvotec.mobile.opensdk.core.simeid.card;

import android.content.Context;

import cn.telvotec.mobile.opensdk.core.common.Apdu;
import cn.telvotec.mobile.opensdk.core.common.ByteConverter;
import cn.telvotec.mobile.opensdk.core.common.Logger2;
import cn.telvotec.mobile.opensdk.core.simeid.SIMeIDResultCode;
import cn.telvotec.mobile.opensdk.core.simeid.SimEidChannel;
import cn.telvotec.mobile.opensdk.defines.ByteHolder;
import cn.telvotec.mobile.opensdk.defines.CardDetails;
import cn.telvotec.mobile.opensdk.defines.VersionCode;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDChannel;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDChannelList;

import com.a.a.c.d;
import com.a.a.d.a$1;
import com.a.a.d.a$2;
import com.a.a.d.h;
import com.a.a.d.i;

import org.eid.sim.channel.SIMeIDChannelSelectPolicy;

import java.util.ArrayList;
import java.util.Arrays;

public class SimEidCardChannel extends SimEidChannel {
    /**
     * Compared with cardInfo.carrierType by isPollingCarrierType; any other carrier type gets the
     * simpler scheme in sendApduAndGetResponse, where a single 9000 reply carries the whole
     * answer.
     */
    private static final String POLLING_CARRIER_TYPE = "0007";
    /**
     * Pause in milliseconds between status polls in the polling scheme, after 9501, 61XX and
     * partial 9000 replies alike.
     */
    private static final long POLL_DELAY_MS = 1000;
    /**
     * Pause in milliseconds used instead of POLL_DELAY_MS when the carrier type is not the polling
     * one and the card answers 9501 or 9502.
     */
    private static final long CHANNEL_WAIT_MS = 3000;
    /**
     * File selected by getCardInfo before it reads; it is packed into two bytes for the SELECT
     * command's data field.
     */
    private static final int EID_FILE_ID = 0x4000;
    /**
     * Number of bytes getCardInfo reads from that file; the fixed field positions it parses
     * afterwards need at least 21 of them.
     */
    private static final int FILE_SIZE = 64;
    /**
     * Upper bound on Le for one READ BINARY command; with FILE_SIZE at 64 the file is read in a
     * single chunk, and 240 still fits an unsigned byte.
     */
    private static final int MAX_CHUNK_LENGTH = 240;

    /**
     * Text of the last failure, emptied on success and returned by getLastError;
     * buildErrorMessage, formatCosError and describeErrorCode all write it as a side effect.
     */
    private String lastError;
    private Context context;

    /**
     * The object taken from the static com.a.a.d.a.a at construction; closeChannel clears that
     * static slot but leaves this reference in place.
     */
    private com.a.a.d.a fftManager = null;
    /**
     * Cache filled partly by parseFci when a channel opens and partly by the file read in
     * getCardInfo; closeChannel resets it.
     */
    private CardDetails cardInfo;
    /**
     * Two-byte buffer reused by every sendApdu call and handed to callers by reference, so a
     * status word a caller keeps from one call is zeroed and overwritten by the next.
     */
    private byte[] statusWord = new byte[2];
    /**
     * Transport chosen by openChannelWithPolicy; null means no open channel and makes
     * isChannelOpen return false.
     */
    private com.a.a.c.a selectedChannel;
    /**
     * Size limit passed to each Apdu built in this class, 0x1000 = 4096.
     */
    private long maxApduLength = 0x1000;

    public SimEidCardChannel(Context context) {
        // Only the application context is kept, not the one passed in, and it is what the shared
        // object receives below.
        this.context = context.getApplicationContext();

        Logger2.logInfo("FroadEID_VCardApi_FFT", "getInstance");
        // com.a.a.d.a.a is created only when null, so every SimEidCardChannel built before closeChannel
        // shares one object, and its context is set only once.
        if(com.a.a.d.a.a == null) {
            com.a.a.d.a.a = new com.a.a.d.a();
        }
        if(com.a.a.d.a.a.c == null) {
            Logger2.logInfo("FroadEID_VCardApi_FFT", "getInstance>>>mVCardApiFFT.mContext == null");
            com.a.a.d.a.a.c = this.context;
        }
        this.fftManager = com.a.a.d.a.a;

        Logger2.log("FFT_SDK_VER = \"" + "V2.2.5" + "\"");
        this.cardInfo = new CardDetails();
        this.selectedChannel = null;
        this.lastError = "";
    }

    public static void setSdkLogState(boolean state) {
        Logger2.log("setSDKLogState = \"" + (state ? "已打开" : "已关闭") + "\"");
        // Logger2.enabled is written through the class, so the setting applies to every instance.
        Logger2.enabled = state ? 1 : 0;
    }

    private boolean isChannelOpen() {
        return this.selectedChannel != null;
    }

    /**
     * Chooses a transport, adds it to eIDChannelList and returns RC_00 only after the FCI for that
     * transport parses; eIDChannelList.channels must be non-null, which openChannel ensures before
     * calling.
     */
    private long openChannelWithPolicy(SIMeIDChannelSelectPolicy policy, TeIDChannelList eIDChannelList) {
        // Without the shared object nothing can be opened, so the method stops with RC_02 before
        // touching the card.
        if(this.fftManager == null) {
            long ret = SIMeIDResultCode.RC_02.getIndex();
            this.lastError = "FFT == null";
            return ret;
        }

        // AID comes from SimEidChannel; its hex form goes to a$1 here and is later compared with
        // the value of the FCI's 84 element in parseFci.
        String strAid = ByteConverter.toHexString(AID);
        Logger2.log("openChannel - AID = \"" + strAid + "\"");

        com.a.a.d.a fft = this.fftManager;
        Logger2.logInfo("FroadEID_VCardApi_FFT", "openChannel");
        // fft.b is created through i.e() when absent, as transmitRaw also does, so an open after
        // closeChannel nulled it still has one.
        if(fft.b == null) {
            Logger2.logInfo("FroadEID_VCardApi_FFT", "mTmKeyManager is null");
            fft.b = i.e();
        }
        Logger2.logInfo("FroadEID_VCardApi_FFT", "mTmKeyManager:" + fft.b.hashCode() + ">>>hasCard:" + fft.d);

        ArrayList<com.a.a.c.a> channelTypeList;
        // An earlier detection is reused when fft.d is true and fft.e is non-null; closeChannel
        // clears both, so the next open detects again.
        if(fft.d && fft.e != null) {
            channelTypeList = fft.e;
        }
        else {
            // A fresh empty list is stored before the worker starts, replacing any list kept from
            // an earlier open.
            fft.e = new ArrayList<>();
            // detect the card on a worker thread and wait until it signals or times out
            fft.f = new a$1(fft, strAid);
            fft.g.close();
            new Thread(fft.f).start();
            // Only the block result is logged; the choice below rests on fft.d as it stands after
            // the call, whether or not the 3000 ms ran out.
            boolean noOpenTimeOut = fft.g.block(3000L);
            Logger2.logInfo("FroadEID_VCardApi_FFT", "openChannel111>>>noOpenTimeOut:" + noOpenTimeOut + ">>>hasCard:" + fft.d);
            Logger2.logInfo("FroadEID_VCardApi_FFT", "openChannel111>>>isEIDTransModel:" + h.m + ">>>isCanOpenADN:" + h.p);

            // A second attempt with a$2 and up to 10000 ms runs only when the first found no card,
            // h.m is false and h.p is true.
            if(!h.m && !fft.d && h.p) {
                fft.f = new a$2(fft);
                fft.g.close();
                new Thread(fft.f).start();
                boolean retryNoOpenTimeOut = fft.g.block(10000L);
                Logger2.logInfo("FroadEID_VCardApi_FFT", "openChannel222>>>noOpenTimeOut:" + retryNoOpenTimeOut + ">>>hasCard:" + fft.d);
            }

            // If fft.d is still false after both attempts, channelTypeList becomes null and the
            // method fails with RC_02 and the i.f() text.
            if(!fft.d) {
                channelTypeList = null;
            }
            else {
                Object firstChannel;
                if(fft.e != null && fft.e.size() != 0) {
                    firstChannel = fft.e.get(0);
                }
                else {
                    firstChannel = "null";
                }
                Logger2.logInfo("FroadEID_VCardApi_FFT", "openChannel>>>channelTypeList:" + firstChannel);
                channelTypeList = fft.e;
            }
        }

        if(channelTypeList == null) {
            Logger2.log("openChannel - channel list = null");
            long ret = SIMeIDResultCode.RC_02.getIndex();
            this.lastError = i.f();
            return ret;
        }

        // The scan only records whether each of the two transports appears anywhere in the list,
        // so order, duplicates and other entries do not change the outcome.
        boolean isOmaPresent = false;
        boolean isUiccPresent = false;

        for(com.a.a.c.a channel : channelTypeList) {
            if(channel.equals(com.a.a.c.a.CHANNEL_OMA)) {
                Logger2.log("openChannel OMA only");
                isOmaPresent = true;
            }
            if(channel.equals(com.a.a.c.a.CHANNEL_UICC)) {
                Logger2.log("openChannel UICC only");
                isUiccPresent = true;
            }
        }

        // The channel is chosen anew, so one left from an earlier open does not count.
        this.selectedChannel = null;
        // A null policy and CH_AUTO select alike: OMA whenever it is present, otherwise UICC,
        // otherwise nothing. Example: a list of [UICC, OMA] selects OMA under either.
        if(policy == null) {
            Logger2.log("openChannel policy = null");
            if(isOmaPresent == true && isUiccPresent == true){
                this.selectedChannel = com.a.a.c.a.CHANNEL_OMA;
                // Each transport is added at most once; since openChannel emptied the list first,
                // a successful open leaves only the selected transport in it.
                if(!eIDChannelList.channels.contains(TeIDChannel.CH_OMA)) {
                    eIDChannelList.channels.add(TeIDChannel.CH_OMA);
                }
            }
            else if(isOmaPresent) {
                this.selectedChannel = com.a.a.c.a.CHANNEL_OMA;
                if(!eIDChannelList.channels.contains(TeIDChannel.CH_OMA)) {
                    eIDChannelList.channels.add(TeIDChannel.CH_OMA);
                }
            }
            else if(isUiccPresent) {
                this.selectedChannel = com.a.a.c.a.CHANNEL_UICC;
                if(!eIDChannelList.channels.contains(TeIDChannel.CH_UICC)) {
                    eIDChannelList.channels.add(TeIDChannel.CH_UICC);
                }
            }
        }
        else if(policy == SIMeIDChannelSelectPolicy.CH_AUTO) {
            Logger2.log("openChannel policy = SIMeIDChannelSelectPolicy.CH_AUTO");

            if(isOmaPresent == true && isUiccPresent == true) {
                Logger2.log("openChannel OMA & UICC and OMA selected");
                this.selectedChannel = com.a.a.c.a.CHANNEL_OMA;
                if(!eIDChannelList.channels.contains(TeIDChannel.CH_OMA)) {
                    eIDChannelList.channels.add(TeIDChannel.CH_OMA);
                }
            }
            else if(isOmaPresent) {
                this.selectedChannel = com.a.a.c.a.CHANNEL_OMA;
                if(!eIDChannelList.channels.contains(TeIDChannel.CH_OMA)) {
                    eIDChannelList.channels.add(TeIDChannel.CH_OMA);
                }
            }
            else if(isUiccPresent) {
                this.selectedChannel = com.a.a.c.a.CHANNEL_UICC;
                if(!eIDChannelList.channels.contains(TeIDChannel.CH_UICC)) {
                    eIDChannelList.channels.add(TeIDChannel.CH_UICC);
                }
            }
        }
        else if(policy == SIMeIDChannelSelectPolicy.CH_OMA) {
            if(isOmaPresent == true) {
                Logger2.log("openChannel policy = SIMeIDChannelSelectPolicy.CH_OMA");
                this.selectedChannel = com.a.a.c.a.CHANNEL_OMA;
                if(!eIDChannelList.channels.contains(TeIDChannel.CH_OMA)) {
                    eIDChannelList.channels.add(TeIDChannel.CH_OMA);
                }
            }
        }
        else if(policy == SIMeIDChannelSelectPolicy.CH_UICC) {
            Logger2.log("openChannel policy = SIMeIDChannelSelectPolicy.CH_UICC");

            // With UICC missing from the list, the state in com.a.a.e.b.o.h picks RC_0B or RC_0C;
            // any other state falls through and UICC is selected anyway.
            if(isUiccPresent == false) {
                d cardState = com.a.a.e.b.o.h;
                if(d.UICC_NOT_SUPPORT == cardState) {
                    long ret = SIMeIDResultCode.RC_0B.getIndex();
                    this.lastError = i.f();
                    return ret;
                }
                if(d.UICC_SUPPORT == cardState) {
                    long ret = SIMeIDResultCode.RC_0C.getIndex();
                    this.lastError = i.f();
                    return ret;
                }
            }

            this.selectedChannel = com.a.a.c.a.CHANNEL_UICC;
            if(!eIDChannelList.channels.contains(TeIDChannel.CH_UICC)) {
                eIDChannelList.channels.add(TeIDChannel.CH_UICC);
            }
        }

        Logger2.log("openChannel curChannel = " + this.selectedChannel);

        // Reached when no branch chose a transport, which includes a policy value none of the
        // branches above handles; lastError gets the RC_07 meaning.
        if(this.selectedChannel == null) {
            long ret = SIMeIDResultCode.RC_07.getIndex();
            describeErrorCode(ret);

            return ret;
        }

        i keyManager = this.fftManager.b;
        // A missing fft.b yields an empty FCI instead of a null one, so that case goes on to
        // parseFci rather than returning RC_02 here.
        byte[] bytesFCI = keyManager == null ? new byte[0] : keyManager.a(this.selectedChannel);

        if(bytesFCI == null) {
            long ret = SIMeIDResultCode.RC_02.getIndex();
            this.lastError = i.f();
            return ret;
        }

        String strFCI = ByteConverter.toHexString(bytesFCI);
        Logger2.log("openChannel - fci = \"" + strFCI + "\"");

        // parseFci sets lastError itself on failure, so its code is passed on unchanged; on any
        // outcome it may already have filled some cardInfo version fields.
        long retCode = parseFci(strFCI);
        if(retCode != SIMeIDResultCode.RC_00.getIndex()){
            return retCode;
        }

        this.lastError = "";
        return SIMeIDResultCode.RC_00.getIndex();
    }

    /**
     * Reads the FCI as hex text: 6F among the top-level elements, 84 and 73 inside 6F, then 92,
     * 91, 94 and 95 inside 73. A missing tag gives RC_05 and a different AID gives RC_06. Values
     * are taken at fixed widths after each tag and its length.
     */
    private long parseFci(String strFci) {

        Logger2.log("parseFCI - strFCI = \"" + strFci + "\"");

        String strFound;
        int foundPostion;

        // findTag walks from the start, so 6F is found only as the first element or after whole
        // elements with one-byte tags and lengths.
        strFound = "6F";
        foundPostion = findTag(strFci, strFound);
        if(-1 == foundPostion) {
            Logger2.log("parseFCI - NOT find \"" + strFound + "\"");
            long ret = SIMeIDResultCode.RC_05.getIndex();
            buildErrorMessage(ret, "NOT find \"" + strFound + "\"");

            return ret;
        }

        // the elements inside "6F" start after its tag and length
        strFci = strFci.substring(foundPostion + strFound.length() + 2);

        strFound = "84";
        foundPostion = findTag(strFci, strFound);
        if(-1 == foundPostion) {
            Logger2.log("parseFCI - NOT find \"" + strFound + "\"");
            long ret = SIMeIDResultCode.RC_05.getIndex();
            buildErrorMessage(ret, "NOT find \"" + strFound + "\"");

            return ret;
        }
        // The value starts after the tag and its one-byte length, 2 + 2 hex characters, and is
        // taken as 16 hex characters, 8 bytes, whatever the length byte says. Example: with 84 at
        // position 0, characters 4 to 19 form the AID.
        String strAid = strFci.substring(foundPostion + strFound.length() + 2, foundPostion + strFound.length() + 2 + 16);
        // Case is ignored, so hex digits in either case from ByteConverter or the card compare
        // equal.
        if(!strAid.equalsIgnoreCase(ByteConverter.toHexString(AID))){
            Logger2.log("parseFCI - AID [" + strAid + "] NOT matched");
            long ret = SIMeIDResultCode.RC_06.getIndex();
            buildErrorMessage(ret, "AID [" + strAid + "] NOT matched");

            return ret;
        }

        // "73" is an element of "6F" beside "84".
        strFound = "73";
        foundPostion = findTag(strFci, strFound);
        if(-1 == foundPostion) {
            Logger2.log("parseFCI - NOT find \"" + strFound + "\"");
            long ret = SIMeIDResultCode.RC_05.getIndex();
            buildErrorMessage(ret, "NOT find \"" + strFound + "\"");

            return ret;
        }

        // From here each of 92, 91, 94 and 95 is searched among the elements inside "73". Their
        // order does not matter. Fields set before a missing tag stay set when RC_05 is returned.
        strFci = strFci.substring(foundPostion + strFound.length() + 2);

        strFound = "92";
        foundPostion = findTag(strFci, strFound);
        if(-1 != foundPostion)
        {
            // Each version value is 4 hex characters, 2 bytes, after the tag and length. Example:
            // the element 92020105 gives the text 0105 to VersionCode.
            this.cardInfo.cosVersion = new VersionCode(strFci.substring(foundPostion + strFound.length() + 2, foundPostion + strFound.length() + 2 + 4));
        }
        else {
            Logger2.log("parseFCI - NOT find \"" + strFound + "\"");
            long ret = SIMeIDResultCode.RC_05.getIndex();
            buildErrorMessage(ret, "NOT find \"" + strFound + "\"");

            return ret;
        }

        strFound = "91";
        foundPostion = findTag(strFci, strFound);
        if(-1 != foundPostion)
        {
            // appletVersion, fwVersion and developer keep the raw 4-character hex text, unlike
            // cosVersion, which goes through VersionCode.
            this.cardInfo.appletVersion = strFci.substring(foundPostion + strFound.length() + 2, foundPostion + strFound.length() + 2 + 4);
        }
        else {
            Logger2.log("parseFCI - NOT find \"" + strFound + "\"");
            long ret = SIMeIDResultCode.RC_05.getIndex();
            buildErrorMessage(ret, "NOT find \"" + strFound + "\"");

            return ret;
        }

        strFound = "94";
        foundPostion = findTag(strFci, strFound);
        if(-1 != foundPostion)
        {
            this.cardInfo.fwVersion = strFci.substring(foundPostion + strFound.length() + 2, foundPostion + strFound.length() + 2 + 4);
        }
        else {
            Logger2.log("parseFCI - NOT find \"" + strFound + "\"");
            long ret = SIMeIDResultCode.RC_05.getIndex();
            buildErrorMessage(ret, "NOT find \"" + strFound + "\"");

            return ret;
        }

        strFound = "95";
        foundPostion = findTag(strFci, strFound);
        if(-1 != foundPostion)
        {
            this.cardInfo.developer =strFci.substring(foundPostion + strFound.length() + 2, foundPostion + strFound.length() + 2 + 4);
        }
        else {
            Logger2.log("parseFCI - NOT find \"" + strFound + "\"");
            long ret = SIMeIDResultCode.RC_05.getIndex();
            buildErrorMessage(ret, "NOT find \"" + strFound + "\"");

            return ret;
        }

        // lastError is emptied only when all four tags inside 73 were found.
        this.lastError = "";
        return SIMeIDResultCode.RC_00.getIndex();
    }

    /**
     * The hex position of the element with the one-byte tag strTag among the TLV elements that
     * strTlv holds one after another, or -1. Example: "8402AABB7301FF" gives 8 for "73".
     */
    private static int findTag(String strTlv, String strTag) {
        // Each step skips tag, length and value: 4 hex characters plus twice the length byte read
        // as hex. Only one-byte tags and single-byte lengths are walked, and the loop stops when
        // fewer than 4 characters remain.
        for (int pos = 0; pos + 4 <= strTlv.length(); pos += 4 + 2 * Integer.parseInt(strTlv.substring(pos + 2, pos + 4), 16)) {
            if (strTlv.substring(pos, pos + 2).equalsIgnoreCase(strTag)) {
                return pos;
            }
        }
        // Also returned for a string with fewer than 4 characters, since the loop body never runs.
        return -1;
    }

    /**
     * Exact String.equals, so case and leading zeros must match the hex text getCardInfo stored.
     */
    private static boolean isPollingCarrierType(String carrierType) {
        return carrierType.equals(POLLING_CARRIER_TYPE);
    }

    /**
     * Builds the five-byte command 00 CF 00 00 followed by statusType, which the polling loop
     * sends over and over; statusType is 0 at first and later the XX of a 61XX reply.
     */
    private Apdu buildStatusApdu(byte statusType) {
        Apdu apdu = new Apdu(maxApduLength, Apdu.CardType.EID_SMART_CARD);

        ArrayList<Byte> command = new ArrayList<>();
        command.add((byte) 0x00);
        command.add((byte) 0xCF);
        command.add((byte) 0x00);
        command.add((byte) 0x00);
        command.add(statusType);

        apdu.setCommand(command);
        return apdu;
    }

    /**
     * Long.toHexString writes lowercase without leading zeros, so 0x6A82 appears as 6a82 inside
     * the stored and returned message.
     */
    private String formatCosError(long statusError) {
        this.lastError = "COS 错误（" + Long.toHexString(statusError) + "）";
        return this.lastError;
    }

    private String describeErrorCode(long code) {
        return buildErrorMessage(code, "");
    }

    /**
     * The message is the code's meaning alone when strMeaning is empty, otherwise the meaning
     * followed by strMeaning in parentheses; it is both stored in lastError and returned.
     */
    private String buildErrorMessage(long code, String strMeaning) {
        String strRes = SIMeIDResultCode.getEnum(code).getMeaning();
        if(strMeaning.equals(""))
            this.lastError = strRes;
        else
            this.lastError = strRes + "(" + strMeaning + ")";

        return this.lastError;
    }

    /**
     * Sends raw bytes over selectedChannel and returns the decoded reply with its status word
     * still attached, or null after setting an RC_08 message in lastError.
     */
    private byte[] transmitRaw(byte[] cmd) {
        com.a.a.d.a fft = this.fftManager;
        // Created on demand as in openChannelWithPolicy, so a call after closeChannel nulled fft.b
        // still has an object to send through.
        if(fft.b == null) {
            fft.b = i.e();
        }

        com.a.a.b.a result = fft.b.a(this.selectedChannel, cmd);
        // Both callers in this class replace this message with their own RC_03 text when null
        // comes back.
        if(result == null) {
            buildErrorMessage(SIMeIDResultCode.RC_08.getIndex(), i.f());
            return null;
        }
        // When result.a is false the message combines result.c and result.b; otherwise result.c is
        // decoded from hex into the returned bytes.
        if(!result.a) {
            buildErrorMessage(SIMeIDResultCode.RC_08.getIndex(), result.c + "(" + result.b + ")");
            return null;
        }

        return ByteConverter.hexToBytes(result.c);
    }

    /**
     * Rejects a null list with RC_01, empties or creates its channels so that only this open's
     * choice is reported, then delegates to openChannelWithPolicy and passes its code on.
     */
    @Override
    public long openChannel(SIMeIDChannelSelectPolicy policy, TeIDChannelList channelList) {
        if(channelList == null) {
            long ret = SIMeIDResultCode.RC_01.getIndex();
            buildErrorMessage(ret, "参数eIDChannelList为空");

            return ret;
        }

        if(channelList.channels != null) {
            channelList.channels.clear();
        }
        else {
            channelList.channels = new ArrayList<>();
        }

        long ret = openChannelWithPolicy(policy, channelList);
        if(ret != SIMeIDResultCode.RC_00.getIndex())
        {
            return ret;
        }

        this.lastError = "";
        return SIMeIDResultCode.RC_00.getIndex();
    }

    /**
     * Resets the state that openChannelWithPolicy checks, clears selectedChannel so the send and
     * read methods return RC_08, and empties the card cache.
     */
    @Override
    public  void closeChannel() {
        if(this.fftManager == null)
        {
            Logger2.log("releaseChannel failed since FFT == null");
            return;
        }

        Logger2.log("FFT.closeChannel BEGIN");
        com.a.a.d.a fft = this.fftManager;
        // fft.d false and fft.e null force openChannelWithPolicy into its detection branch on the
        // next open; any other instance sharing this object sees the same reset.
        fft.d = false;
        fft.e = null;
        // i.g() and fft.b.h() run only when fft.b exists, after which fft.b is dropped;
        // transmitRaw and openChannelWithPolicy create a new one on demand.
        if(fft.b != null) {
            i.g();
            fft.b.h();
            fft.b = null;
        }
        Logger2.log("FFT.closeChannel END");

        Logger2.log("FFT.releaseChannel BEGIN");
        // Only the static slot is cleared, so the next constructor builds a new object while
        // this.fftManager still points at the old one, which a later openChannel on this instance
        // keeps using.
        com.a.a.d.a.a = null;
        Logger2.log("FFT.releaseChannel END");

        this.selectedChannel = null;

        // getCardInfo serves its cached copy only while cardInfo.isComplete(), so it is reset here
        // along with the channel.
        if(this.cardInfo != null) {
            this.cardInfo.reset();
        }
    }

    /**
     * Sends one command and splits the reply: the last two bytes become the status word, the rest,
     * if any, the data. Example: reply 6F 01 90 00 gives data 6F 01 and status 90 00. RC_00 only
     * means a reply arrived, so callers check the status word themselves.
     */
    @Override
    public long sendApdu(byte[] inputAPDUCommand, ByteHolder outDataResponse, ByteHolder outStatusWord) {
        if(false == isChannelOpen()) {
            long ret = SIMeIDResultCode.RC_08.getIndex();
            describeErrorCode(ret);

            return ret;
        }

        if(inputAPDUCommand == null || inputAPDUCommand.length == 0 || outDataResponse == null || outStatusWord == null) {
            long ret = SIMeIDResultCode.RC_01.getIndex();
            describeErrorCode(ret);

            return ret;
        }

        // The shared buffer is zeroed first, so a failed call leaves no old status word in it.
        Arrays.fill(statusWord, (byte)0);

        try {
            Logger2.log("----------------------------");

            String strCmd = ByteConverter.toHexString(inputAPDUCommand);
            Logger2.log("sendApdu - cmd = \"" + strCmd + "\"");

            byte[] bytesResp = transmitRaw(inputAPDUCommand);
            if(bytesResp == null) {
                long ret = SIMeIDResultCode.RC_03.getIndex();
                buildErrorMessage(ret, "resp = null");

                return ret;
            }
            else if(2 > bytesResp.length) {
                long ret = SIMeIDResultCode.RC_03.getIndex();
                buildErrorMessage(ret, "resp少于2个字节");

                return ret;
            }

            this.statusWord[0] = bytesResp[bytesResp.length - 2];
            this.statusWord[1] = bytesResp[bytesResp.length - 1];
            outStatusWord.value = statusWord;

            String strSw = ByteConverter.toHexString(this.statusWord);
            Logger2.log("sendApdu - sw = \"" + strSw + "\"");

            // With a reply of exactly two bytes, outDataResponse.value is not touched and keeps
            // whatever it held before the call.
            if (2 < bytesResp.length) {
                outDataResponse.value = Arrays.copyOf(bytesResp, bytesResp.length - 2);

                String strRecv = ByteConverter.toHexString(outDataResponse.value);
                Logger2.log("sendApdu - recv = \"" + strRecv + "\"");
            }

            Logger2.log("----------------------------");
            lastError = "";
            return SIMeIDResultCode.RC_00.getIndex();
        }
        catch(Exception e) {
            // Any exception during the exchange becomes RC_02, with the exception text in
            // lastError.
            Logger2.log("sendApdu - 向SIMeID透传异常: " + e.toString());
            long ret = SIMeIDResultCode.RC_02.getIndex();
            buildErrorMessage(ret, e.toString());

            return ret;
        }
    }

    /**
     * Like sendApdu but returns the whole reply, status word included, as one hex string, e.g. the
     * hex form of AB 90 00 for data AB with 9000; the shared statusWord buffer is not used.
     */
    @Override
    public long sendApduForResult(byte[] apduCmd, StringResult outStringResult) {
        if(false == isChannelOpen()) {
            long ret = SIMeIDResultCode.RC_08.getIndex();
            describeErrorCode(ret);

            return ret;
        }

        if(apduCmd == null || apduCmd.length == 0 || outStringResult == null) {
            long ret = SIMeIDResultCode.RC_01.getIndex();
            describeErrorCode(ret);

            return ret;
        }

        try {
            Logger2.log("----------------------------");

            String strCmd = ByteConverter.toHexString(apduCmd);
            Logger2.log("sendApdu - cmd = \"" + strCmd + "\"");

            byte[] bytesResp = transmitRaw(apduCmd);
            if(bytesResp == null) {
                long ret = SIMeIDResultCode.RC_03.getIndex();
                buildErrorMessage(ret, "resp = null");

                return ret;
            }
            else if(2 > bytesResp.length) {
                long ret = SIMeIDResultCode.RC_03.getIndex();
                buildErrorMessage(ret, "resp少于2个字节");

                return ret;
            }

            outStringResult.data = ByteConverter.toHexString(bytesResp);

            String strSw = outStringResult.data;
            Logger2.log("sendApdu - resp = \"" + strSw + "\"");

            Logger2.log("----------------------------");

            lastError = "";
            return SIMeIDResultCode.RC_00.getIndex();
        }
        catch(Exception e) {
            Logger2.log("sendApdu - 向卡片透传异常: " + e.toString());
            long ret = SIMeIDResultCode.RC_02.getIndex();
            buildErrorMessage(ret, e.toString());

            return ret;
        }
    }

    /**
     * Sends a command whose answer comes later, then sends the status command over and over until
     * the card reports the end. The carrier type from getCardInfo picks the scheme, which also
     * makes a closed channel fail with RC_08; the first command's own reply data is not used.
     */
    @Override
    public long sendApduAndGetResponse(byte[] inputAPDUCommand, StringResult outDataResponse) {
        if(inputAPDUCommand == null || inputAPDUCommand.length == 0 || outDataResponse == null) {
            long ret = SIMeIDResultCode.RC_01.getIndex();
            describeErrorCode(ret);

            return ret;
        }

        long ulRet;
        done:
        {
            CardDetails cardDetails = new CardDetails();
            // The card's carrier type decides which status-word scheme applies below. This call
            // also returns RC_08 when no channel is open.
            ulRet = getCardInfo(cardDetails);
            if (ulRet != SIMeIDResultCode.RC_00.getIndex()) {
                break done;
            }

            String carrierType = cardDetails.carrierType;
            Logger2.log("sendApduAndGetResponse - carrierType = \"" + cardDetails.carrierType + "\"");

            ByteHolder recvHolder = new ByteHolder();
            ByteHolder statusHolder = new ByteHolder();

            String strCmd = ByteConverter.toHexString(inputAPDUCommand);
            Logger2.log("sendApduAndGetResponse - cmd = \"" + strCmd + "\"");

            ulRet = sendApdu(inputAPDUCommand, recvHolder, statusHolder);
            if (ulRet != SIMeIDResultCode.RC_00.getIndex()) {
                break done;
            }

            // The status word as an integer, e.g. 95 03 gives 0x9503. Only the polling carrier
            // type treats 0x9503 as a failure at this point; any other value just starts the loop.
            long ulRetCode = ByteConverter.toInt(statusHolder.value);
            Logger2.log("sendApduAndGetResponse - ulRetCode = " + Long.toHexString(ulRetCode));

            if (isPollingCarrierType(carrierType) && ulRetCode == 0x9503L) {
                formatCosError(ulRetCode);
                ulRet = SIMeIDResultCode.RC_09.getIndex();
                break done;
            }

            // lcLength is the last byte of each status command; it starts at 0 and keeps the
            // latest 61XX length for every later poll.
            byte lcLength = 0x00;
            StringBuilder recvBuilder = new StringBuilder();
            recvBuilder.delete(0, recvBuilder.length());

            // poll the card with the status command until it reports the final result
            {
                // No attempt limit applies: the loop ends only on a finishing status word, an
                // unexpected one, or a failed sendApdu, whose code is then returned.
                while (true) {
                    {
                        Apdu getStatusApdu = buildStatusApdu(lcLength);

                        ByteHolder resultHolder = new ByteHolder();
                        ByteHolder sw = new ByteHolder();
                        ulRet = sendApdu(getStatusApdu.toBytes(), resultHolder, sw);
                        if (ulRet != SIMeIDResultCode.RC_00.getIndex()) {
                            Logger2.log("sendApduAndGetResponse - ret = " + ulRet);
                            break;
                        }

                        ulRetCode = ByteConverter.toInt(sw.value);
                        Logger2.log("sendApduAndGetResponse - ulRetCode = " + Long.toHexString(ulRetCode));

                        // Polling scheme: 9501 waits and repeats, 61XX sets the next length and
                        // repeats, 9000 appends data and repeats, and 9502 ends with all data
                        // gathered.
                        if (isPollingCarrierType(carrierType)) {
                            if (ulRetCode == 0x9501L) {
                                Logger2.log("sendApduAndGetResponse - FOUND 9501!");
                                Logger2.log("sendApduAndGetResponse - STK start to dealwith and polling again!");
                                // An interrupted sleep is only logged and polling goes on, here
                                // and in the other waits of this loop.
                                try {
                                    Thread.sleep(POLL_DELAY_MS);
                                } catch (InterruptedException ex) {
                                    Logger2.log(ex.toString());
                                }
                            } else if ((ulRetCode & 0xFF00L) == 0x6100L) {
                                Logger2.log("sendApduAndGetResponse - FOUND 61XX and ulRetCode = " + Long.toHexString(ulRetCode));

                                // The low byte is the length for the next status command, e.g.
                                // 0x6120 gives 0x20.
                                lcLength = (byte) (ulRetCode & 0x00FFL);
                                Logger2.log("sendApduAndGetResponse - LC updated! and LC = " + lcLength);
                                Logger2.log("sendApduAndGetResponse - STK data comes and polling again!");
                                try {
                                    Thread.sleep(POLL_DELAY_MS);
                                } catch (InterruptedException ex) {
                                    Logger2.log(ex.toString());
                                }
                            } else if (ulRetCode == 0x9000L) {
                                String strResp = ByteConverter.toHexString(resultHolder.value);
                                Logger2.log("sendApduAndGetResponse - resp [part data] = \"" + strResp + "\"");
                                // Parts are joined as hex text, so the final result is every 9000
                                // chunk in arrival order.
                                recvBuilder.append(strResp);

                                try {
                                    Thread.sleep(POLL_DELAY_MS);
                                } catch (InterruptedException ex) {
                                    Logger2.log(ex.toString());
                                }
                            } else if (ulRetCode == 0x9502L) {
                                Logger2.log("sendApduAndGetResponse - FOUND 9502!");
                                Logger2.log("sendApduAndGetResponse - polling completed");
                                outDataResponse.data = recvBuilder.toString();

                                Logger2.log("sendApduAndGetResponse - resp = \"" + outDataResponse.data + "\"");

                                // An end with nothing gathered gives RC_0A, and lastError shows
                                // the 9502 word.
                                if (outDataResponse.data != null && !outDataResponse.data.equals("")) {
                                    ulRet = SIMeIDResultCode.RC_00.getIndex();
                                } else {
                                    formatCosError(ulRetCode);
                                    ulRet = SIMeIDResultCode.RC_0A.getIndex();
                                }

                                break;
                            } else {
                                // Any other word stops the loop with RC_04 and the word in
                                // lastError.
                                formatCosError(ulRetCode);
                                ulRet = SIMeIDResultCode.RC_04.getIndex();
                                break;
                            }
                        } else {
                            // Other carriers: 9501 and 9502 both mean wait CHANNEL_WAIT_MS and
                            // poll again, and one 9000 reply carries the whole result.
                            if (ulRetCode == 0x9501L || ulRetCode == 0x9502L) {
                                Logger2.log("sendApduAndGetResponse - STK handling and will polling again!");
                                try {
                                    Thread.sleep(CHANNEL_WAIT_MS);
                                } catch (InterruptedException ex) {
                                    Logger2.log(ex.toString());
                                }
                            } else if (ulRetCode == 0x9000L) {
                                byte[] file = resultHolder.value;
                                // A 9000 reply with no data is RC_0A rather than success.
                                if (file != null && file.length > 0) {
                                    outDataResponse.data = ByteConverter.toHexString(file);
                                    Logger2.log("sendApduAndGetResponse - recv = \"" + outDataResponse.data + "\"");
                                    ulRet = SIMeIDResultCode.RC_00.getIndex();
                                } else {
                                    formatCosError(ulRetCode);
                                    ulRet = SIMeIDResultCode.RC_0A.getIndex();
                                }
                                break;
                            } else {
                                formatCosError(ulRetCode);
                                ulRet = SIMeIDResultCode.RC_04.getIndex();
                                break;
                            }
                        }
                    }
                }
            }
        }

        // ulRet holds the first failure from the labelled block or the loop; only RC_00 empties
        // lastError here.
        if(ulRet != SIMeIDResultCode.RC_00.getIndex())
        {
            return ulRet;
        }

        this.lastError = "";
        return SIMeIDResultCode.RC_00.getIndex();
    }

    /**
     * Returns the cached details when cardInfo.isComplete(); otherwise it selects EID_FILE_ID,
     * reads FILE_SIZE bytes, parses three fields at fixed positions into cardInfo and then copies
     * all seven fields to info.
     */
    @Override
    public long getCardInfo(CardDetails info) {
        if(false == isChannelOpen()) {
            long ret = SIMeIDResultCode.RC_08.getIndex();
            buildErrorMessage(ret, "通道未打开或已关闭");

            return ret;
        }

        if(info == null) {
            long ret = SIMeIDResultCode.RC_01.getIndex();
            buildErrorMessage(ret, "参数info为空");

            return ret;
        }

        // The cached path returns cosVersion, fwVersion, developer and appletVersion filled by
        // parseFci at open time, together with the three fields read from the file on the first
        // call.
        if(this.cardInfo.isComplete())
        {
            info.issuerOrg = this.cardInfo.issuerOrg;
            info.idcarrier = this.cardInfo.idcarrier;
            info.carrierType = this.cardInfo.carrierType;
            info.cosVersion = this.cardInfo.cosVersion;
            info.fwVersion = this.cardInfo.fwVersion;
            info.developer = this.cardInfo.developer;
            info.appletVersion = this.cardInfo.appletVersion;

            this.lastError = "";
            return SIMeIDResultCode.RC_00.getIndex();
        }
        else
        {
            // info is reset before any card access, so the caller gets a reset object on any
            // failure that follows.
            info.reset();

            // select file 0x4000, then read its content in chunks
            ArrayList<Byte> fileBuilder = new ArrayList<>();
            ByteHolder recvHolder = new ByteHolder();
            ByteHolder swHolder = new ByteHolder();
            // The file id packed into two bytes.
            ArrayList<Byte> fileId = ByteConverter.toByteList(EID_FILE_ID, 2);
            ArrayList<Byte> selectLc = new ArrayList<>();
            selectLc.add((byte)0x02);
            Apdu selectCardApdu = new Apdu(maxApduLength, Apdu.CardType.EID_SMART_CARD);
            // ISO 7816 SELECT by file id: 00 A4 00 00, Lc 02, then the two id bytes as data.
            selectCardApdu.buildWithData((byte)0x00, (byte)0xA4, (byte)0x00, (byte)0x00, selectLc, fileId);

            long ret = sendApdu(selectCardApdu.toBytes(), recvHolder, swHolder);
            if(ret != SIMeIDResultCode.RC_00.getIndex())
            {
                return ret;
            }

            ret = ByteConverter.toInt(swHolder.value);
            // A select answered with anything but 9000 gives RC_04, with the word in lastError.
            if(ret != 0x9000L) {
                formatCosError(ret);
                return SIMeIDResultCode.RC_04.getIndex();
            }

            int fileCount = FILE_SIZE;
            int offset = 0;
            boolean commError = false;
            boolean cosError = false;

            // Traced with FILE_SIZE 64: one READ BINARY at offset 0 with Le 0x40, after which
            // fileCount is 0 and the loop ends.
            while (0 < fileCount) {
                // The offset goes into P1 and P2, high byte first, e.g. offset 240 gives 00 F0.
                byte offsetHigh = (byte)((offset & 0xFF00) >> 8);
                byte offsetLow = (byte)(offset & 0x00FF);
                byte requestLen;

                if(MAX_CHUNK_LENGTH < fileCount) {
                    // 240 stored in a byte reads as -16; the & 0xFF below turns it back into 240
                    // before the counters move.
                    requestLen = (byte)(MAX_CHUNK_LENGTH);
                }
                else {
                    requestLen = (byte)(fileCount);
                }

                byte[] lc = new byte[1];
                lc[0] = requestLen;
                Apdu catFileApdu = new Apdu(maxApduLength, Apdu.CardType.EID_SMART_CARD);
                // 00 B0 is ISO 7816 READ BINARY, with the offset in P1 and P2 and the requested
                // length as Le.
                catFileApdu.buildWithLe((byte)0x00, (byte)0xB0, offsetHigh, offsetLow, lc);

                ret = sendApdu(catFileApdu.toBytes(), recvHolder, swHolder);
                if(ret != SIMeIDResultCode.RC_00.getIndex())
                {
                    commError = true;
                    break;
                }

                ret = ByteConverter.toInt(swHolder.value);
                if(ret != 0x9000L) {
                    cosError = true;
                    formatCosError(ret);
                    break;
                }
                else
                {
                    if(recvHolder.value != null) {
                        for(int i=0; i<recvHolder.value.length; i++) {
                            fileBuilder.add(recvHolder.value[i]);
                        }
                    }

                    // Offset and remaining count advance by the requested length, not by the
                    // number of bytes actually returned, also when no data came back.
                    int currRecvLen = requestLen & 0xFF;
                    fileCount -= currRecvLen;
                    offset += currRecvLen;
                }
            }

            // A transport failure returns the sendApdu code as it is; a non-9000 read returns
            // RC_04, with lastError already set by formatCosError.
            if(commError)
            {
                return ret;
            }
            else if(cosError) {
                return SIMeIDResultCode.RC_04.getIndex();
            }

            byte[] file = ByteConverter.toByteArray(fileBuilder);

            // The fields are taken at fixed byte positions 6-7, 8-15 and 19-20, so a file under 21
            // bytes is a card error.
            if(file.length < 21) {
                return SIMeIDResultCode.RC_04.getIndex();
            }
            // The two bytes at 6 are read as an integer the same way the status words are, so 0x01
            // 0x2C becomes "300".
            byte[] temp2 = new byte[2];
            System.arraycopy(file, 6, temp2, 0, 2);
            int temp = ByteConverter.toInt(temp2);
            this.cardInfo.issuerOrg = Integer.toString(temp, 10);

            byte[] temp8 = new byte[8];
            System.arraycopy(file, 8, temp8, 0, 8);
            this.cardInfo.idcarrier = ByteConverter.bytesToString(temp8);

            temp2 = new byte[2];
            System.arraycopy(file, 19, temp2, 0, 2);
            // The carrier type is kept as hex text. Bytes 0x00 0x07 give "0007", which
            // isPollingCarrierType matches and which switches sendApduAndGetResponse to its 95xx/61xx
            // polling scheme.
            this.cardInfo.carrierType = ByteConverter.toHexString(temp2);

            // The four FCI-derived fields come from parseFci at open; only the three file fields
            // are new on this path.
            info.issuerOrg = this.cardInfo.issuerOrg;
            info.idcarrier = this.cardInfo.idcarrier;
            info.carrierType = this.cardInfo.carrierType;
            info.cosVersion = this.cardInfo.cosVersion;
            info.fwVersion = this.cardInfo.fwVersion;
            info.developer = this.cardInfo.developer;
            info.appletVersion = this.cardInfo.appletVersion;

            this.lastError = "";
            return SIMeIDResultCode.RC_00.getIndex();
        }
    }

    /**
     * Returns the text of the last failure, or an empty string after the last successful
     * result-code call.
     */
    @Override
    public String getLastError() {
        return this.lastError;
    }
}
