/*
 * Stand-in for the wallet app's eID service (another app, bound by EidAuthApi through the action
 * com.huawei.wallet.eid.service.VERIFY_EID). It answers the AIDL transactions of EidService from
 * its own state: the eID level (0 not opened, 1 digital ID only, 2 digital ID and eID), the seven
 * sign ID fields and an RSA key that signs each request's authData.
 */
package com.telvotec.wallet.stub;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import com.telvotec.wallet.aidl.CardRequest;
import com.telvotec.wallet.aidl.EidResponse;
import com.telvotec.wallet.aidl.EidService;

public class WalletEidService extends EidService.EidServiceStub {
    private static final String DESCRIPTOR = "com.huawei.wallet.eidcard.service.IEIDService";

    private int state;

    private final String[] info;

    private final KeyPair key;

    // Base64 characters per updateCard answer
    private final int sliceLength;

    // Base64 signature still being handed out in slices
    private String pending = "";

    public WalletEidService(int state, String[] info, int sliceLength) {
        this.state = state;
        this.info = info.clone();
        this.sliceLength = sliceLength;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            this.key = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public PublicKey getPublicKey() {
        return key.getPublic();
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /**
     * Reads the proxy's parcels: token, then for codes 4 and 5 a presence flag and the request;
     * answers with no exception, then 1 and the response, or 0 for none.
     */
    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < 1 || code > 11) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        CardRequest request = null;
        if ((code == 4 || code == 5) && data.readInt() != 0) {
            request = CardRequest.CREATOR.createFromParcel(data);
        }
        EidResponse response;
        switch (code) {
            case 1: response = getCardInfo(); break;
            case 4: response = queryCard(request); break;
            case 5: response = updateCard(request); break;
            case 6: response = getCardStatus(); break;
            case 9: response = getSecureState(); break;
            case 11: response = getCardVersion(); break;
            default: return super.onTransact(code, data, reply, flags);
        }
        reply.writeNoException();
        if (response != null) {
            reply.writeInt(1);
            response.writeToParcel(reply, 1);
        } else {
            reply.writeInt(0);
        }
        return true;
    }

    @Override
    public EidResponse getCardInfo() {
        return new EidResponse(0, "success", String.valueOf(state));
    }

    @Override
    public EidResponse getCardVersion() {
        return new EidResponse(0, "success", String.valueOf(state));
    }

    // Opening the eID brings the wallet to digital ID and eID.
    @Override
    public EidResponse getCardStatus() {
        state = 2;
        return new EidResponse(0, "success", String.valueOf(state));
    }

    @Override
    public EidResponse queryCard(CardRequest request) {
        return new EidResponse(0, "success", String.join("|", info));
    }

    /**
     * A request carrying authData is signed (SHA256withRSA) and the Base64 signature goes out in
     * slices; a request carrying leftIndex asks for the slice starting at that slice number.
     */
    @Override
    public EidResponse updateCard(CardRequest request) {
        try {
            JSONObject content = new JSONObject(readStrings(request)[1]);
            int index = 0;
            if (content.has("authData")) {
                Signature signer = Signature.getInstance("SHA256withRSA");
                signer.initSign(key.getPrivate());
                signer.update(content.getString("authData").getBytes(StandardCharsets.UTF_8));
                pending = Base64.getEncoder().encodeToString(signer.sign());
            } else {
                index = content.getInt("leftIndex");
            }
            int start = index * sliceLength;
            int end = Math.min(start + sliceLength, pending.length());
            JSONObject answer = new JSONObject();
            answer.put("data", pending.substring(start, end));
            if (end < pending.length()) {
                answer.put("leftIndex", index + 1);
            }
            return new EidResponse(0, "success", answer.toString());
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // The QR text names the carrier and the current eID level.
    @Override
    public EidResponse getSecureState() {
        return new EidResponse(0, "success", "eid://" + info[1] + "?state=" + state);
    }

    // label and content of a request, as its parcel carries them
    private static String[] readStrings(CardRequest request) {
        Parcel parcel = Parcel.obtain();
        try {
            request.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return new String[] {parcel.readString(), parcel.readString()};
        } finally {
            parcel.recycle();
        }
    }
}
