/*
 * Stand-in for the carrier eID service apps that the SDK binds by explicit component: the engine
 * service (cn.telvotec.service.TeIDEngine, AIDL IeIDEngine), the sign service
 * (cn.telvotec.service.IeIDServiceEngine, AIDL cn.telvotec.service.IeIDSignEngine) and the pay
 * service (cn.telvotec.service.pay.IeIDServiceEngine, AIDL cn.telvotec.service.pay.IeIDSignEngine).
 * Not the real apps; each binder below keeps the state of one eID (present or not, its info, an EC
 * key) and answers in their JSON: eid_state, eidinfo, signed_data or data (SHA256withECDSA over the
 * command with the eID's key, in hex as a card's reply), eid_digital_id and eid_app_req_code (built from the eID).
 */
package stub.carrier;

import cn.telvotec.service.IeIDEngine;
import cn.telvotec.service.defines.TeIDServiceResult;
import cn.telvotec.service.pay.RespParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;

public class CarrierEidService {
    /** eid_state values, hex digits as the services send them: none yet (may create), usable. */
    public static final String STATE_NO_EID = "02";
    public static final String STATE_EID = "08";

    private final String issuerOrg;
    private KeyPair key;
    private String idcarrier = "";
    private String callerKey = "";
    private int codesIssued;

    public CarrierEidService(String issuerOrg, boolean withEid) {
        this.issuerOrg = issuerOrg;
        if (withEid) {
            create();
        }
    }

    public String getIdcarrier() {
        return idcarrier;
    }

    public PublicKey getPublicKey() {
        return key == null ? null : key.getPublic();
    }

    RespParams version() {
        return ok(json("version", "1.0"));
    }

    RespParams available(String key) {
        callerKey = key;
        return ok(json("eid_state", this.key == null ? STATE_NO_EID : STATE_EID));
    }

    /** Makes the eID: a new key pair, and an 8-byte carrier id taken from its public key. */
    RespParams create() {
        if (key == null) {
            try {
                KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
                gen.initialize(256);
                key = gen.generateKeyPair();
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getPublic().getEncoded());
                StringBuilder hex = new StringBuilder();
                for (int i = 0; i < 8; i++) {
                    hex.append(String.format("%02X", digest[i]));
                }
                idcarrier = hex.toString();
            } catch (GeneralSecurityException e) {
                return fail(TeIDServiceResult.TEID_CREATE_EID_FAILED, e.toString());
            }
        }
        return ok(json());
    }

    RespParams info() {
        if (key == null) {
            return fail(TeIDServiceResult.TEID_COMMON_ERROR, "eID未开通");
        }
        return ok(json("eidinfo", json("idcarrier", idcarrier, "issuerOrg", issuerOrg,
                "carrierType", "ESE", "cosVersion", "1.0", "fwVersion", "1.0", "developer", "stub",
                "appletVersion", "1.0", "agreeVersion", "00", "guiEnvType", "01")));
    }

    /** Signs the command with the eID's key; the reply carries it under replyKey. */
    RespParams sign(String cmd, String replyKey) {
        if (key == null) {
            return fail(TeIDServiceResult.TEID_EID_AUTH_FAILED, "eID未开通，无法签名");
        }
        try {
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(key.getPrivate());
            signer.update(cmd.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : signer.sign()) {
                hex.append(String.format("%02X", b));
            }
            return ok(json(replyKey, hex.toString()));
        } catch (GeneralSecurityException e) {
            return fail(TeIDServiceResult.TEID_EID_AUTH_FAILED, e.toString());
        }
    }

    /** A code naming the issuer, the eID and the caller, numbered per code issued. */
    RespParams code(String replyKey) {
        if (key == null) {
            return fail(TeIDServiceResult.TEID_COMMON_ERROR, "eID未开通");
        }
        String code = issuerOrg + "-" + idcarrier + "-" + callerKey + "-" + (++codesIssued);
        return ok(json(replyKey, code));
    }

    /** A JSON object of the given key/value pairs. */
    private static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private static RespParams ok(JSONObject detail) {
        return new RespParams(0, detail.toString());
    }

    private static RespParams fail(TeIDServiceResult result, String detail) {
        return new RespParams(result.getIndex(), detail);
    }

    /** The engine service's binder. */
    public static class Engine extends IeIDEngine.Stub {
        private final CarrierEidService eid;

        public Engine(CarrierEidService eid) {
            this.eid = eid;
        }

        @Override
        public RespParams getVersion() {
            return eid.version();
        }

        @Override
        public RespParams eIDAvailable(String key) {
            return eid.available(key);
        }

        @Override
        public RespParams createeID() {
            return eid.create();
        }

        @Override
        public RespParams geteIDInfo() {
            return eid.info();
        }

        /** GUI environments 01 (TEE), 02 and 03 (REE) are served. */
        @Override
        public RespParams transmit(String cmd, int guiEnvType) {
            if (guiEnvType < 1 || guiEnvType > 3) {
                return fail(TeIDServiceResult.TEID_GUI_ENV_NOT_SUPPORT, "guiEnvType=" + guiEnvType);
            }
            return eid.sign(cmd, "data");
        }

        @Override
        public RespParams geteIDAppReqCode() {
            return eid.code("eid_app_req_code");
        }
    }

    /** The sign service's binder. */
    public static class Sign extends cn.telvotec.service.IeIDSignEngine.Stub {
        private final CarrierEidService eid;

        public Sign(CarrierEidService eid) {
            this.eid = eid;
        }

        @Override
        public RespParams getVerison() {
            return eid.version();
        }

        @Override
        public RespParams eIDAvailable(String key) {
            return eid.available(key);
        }

        @Override
        public RespParams createeID() {
            return eid.create();
        }

        @Override
        public RespParams geteIDInfo() {
            return eid.info();
        }

        @Override
        public RespParams sign(String data) {
            return eid.sign(data, "signed_data");
        }

        @Override
        public RespParams geteIDDigitalId() {
            return eid.code("eid_digital_id");
        }
    }

    /** The pay service's binder. */
    public static class Pay extends cn.telvotec.service.pay.IeIDSignEngine.Stub {
        private final CarrierEidService eid;

        public Pay(CarrierEidService eid) {
            this.eid = eid;
        }

        @Override
        public RespParams getVerison() {
            return eid.version();
        }

        @Override
        public RespParams eIDAvailable(String key) {
            return eid.available(key);
        }

        @Override
        public RespParams createeID() {
            return eid.create();
        }

        @Override
        public RespParams geteIDInfo() {
            return eid.info();
        }

        @Override
        public RespParams sign(String data) {
            return eid.sign(data, "signed_data");
        }

        @Override
        public RespParams geteIDDigitalID() {
            return eid.code("eid_digital_id");
        }
    }
}
