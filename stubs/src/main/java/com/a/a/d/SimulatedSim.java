// Stands in for the phone and SIM behind the vendor SIM library (com.a.a.*): which channels to the
// SIM (OMA, UICC) the phone offers, and the SIM's eID applet with its own data and signing key.
package com.a.a.d;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HexFormat;

public final class SimulatedSim {
    /** The eID applet's AID. */
    static final String AID = "A000000003454944";
    /** FCI tags 92, 91, 94 and 95 (version fields), 2 bytes each. */
    static final int TAG_92 = 0x0201, TAG_91 = 0x0001, TAG_94 = 0x2021, TAG_95 = 0x0001;
    /** eID file 4000: issuer organisation, carrier id (Base64 text), carrier type. */
    static final int ISSUER_ORG = 300;
    static final String ID_CARRIER = "MTIzNDU2";
    static final int CARRIER_TYPE = 0x0007;
    /** The largest piece of a result the applet hands out per poll. */
    private static final int MAX_PIECE = 0xF0;

    private static final EnumSet<com.a.a.c.a> phoneChannels = EnumSet.allOf(com.a.a.c.a.class);
    private static final KeyPair key;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            key = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private SimulatedSim() {
    }

    /** The phone's setting: the channel types it offers to reach the SIM (both by default). */
    public static synchronized void setChannels(com.a.a.c.a... channels) {
        phoneChannels.clear();
        phoneChannels.addAll(Arrays.asList(channels));
    }

    /** The public half of the applet's signing key (SHA1withRSA). */
    public static PublicKey publicKey() {
        return key.getPublic();
    }

    static synchronized boolean offers(com.a.a.c.a ch) {
        return phoneChannels.contains(ch);
    }

    /** Card detection: the channel types the phone offers on which aidHex selects the applet. */
    static void detect(a fft, String aidHex) {
        ArrayList<com.a.a.c.a> found = new ArrayList<>();
        for (com.a.a.c.a ch : com.a.a.c.a.values()) {
            if (offers(ch) && AID.equalsIgnoreCase(aidHex)) {
                found.add(ch);
            }
        }
        if (offers(com.a.a.c.a.CHANNEL_UICC)) {
            com.a.a.e.b.o.h = com.a.a.c.d.UICC_SUPPORT;
        } else {
            com.a.a.e.b.o.h = com.a.a.c.d.UICC_NOT_SUPPORT;
            i.setError("the phone does not support UICC");
        }
        if (found.isEmpty()) {
            i.setError("no SIM with applet " + aidHex + " found");
        }
        fft.e = found;
        fft.d = !found.isEmpty();
        fft.g.open();
    }

    /** 6F { 84 AID, 73 { 92, 91, 94, 95 } }. */
    static byte[] fci() {
        byte[] aid = HexFormat.of().parseHex(AID);
        byte[] versions = concat(tlv(0x92, TAG_92), tlv(0x91, TAG_91), tlv(0x94, TAG_94), tlv(0x95, TAG_95));
        byte[] body = concat(new byte[]{(byte) 0x84, (byte) aid.length}, aid, new byte[]{0x73, (byte) versions.length}, versions);
        return concat(new byte[]{0x6F, (byte) body.length}, body);
    }

    /** The 64-byte eID file: bytes 6-7 issuer organisation, 8-15 carrier id, 19-20 carrier type. */
    static byte[] eidFile() {
        byte[] file = new byte[64];
        file[6] = (byte) (ISSUER_ORG >> 8);
        file[7] = (byte) ISSUER_ORG;
        byte[] idCarrier = ID_CARRIER.getBytes();
        System.arraycopy(idCarrier, 0, file, 8, idCarrier.length);
        file[19] = (byte) (CARRIER_TYPE >> 8);
        file[20] = (byte) CARRIER_TYPE;
        return file;
    }

    private static byte[] tlv(int tag, int value) {
        return new byte[]{(byte) tag, 2, (byte) (value >> 8), (byte) value};
    }

    static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] out = new byte[length];
        int at = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, out, at, part.length);
            at += part.length;
        }
        return out;
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }

    /**
     * The applet on one open channel. SELECT (A4) of file 4000 and READ BINARY (B0) serve the eID
     * file; PSO compute signature (2A 9E 9A) signs its data and answers 9000; then each poll
     * (CF, Le = length wanted) answers 9501 (busy) once, then 61LL (LL bytes ready) until asked for
     * exactly LL, then those bytes with 9000, and 9502 when all is delivered.
     */
    static final class Session {
        private boolean fileSelected;
        private byte[] result;
        private int delivered;
        private boolean busy;

        byte[] process(byte[] apdu) {
            if (apdu.length < 4) {
                return sw(0x6700);
            }
            if (apdu[0] != 0x00) {
                return sw(0x6E00);
            }
            int p1 = apdu[2] & 0xFF;
            int p2 = apdu[3] & 0xFF;
            int p3 = apdu.length > 4 ? apdu[4] & 0xFF : 0;
            switch (apdu[1] & 0xFF) {
                case 0xA4:
                    if (p1 != 0 || p2 != 0) {
                        return sw(0x6A86);
                    }
                    if (apdu.length != 7 || p3 != 2 || apdu[5] != 0x40 || apdu[6] != 0x00) {
                        return sw(0x6A82);
                    }
                    fileSelected = true;
                    return sw(0x9000);
                case 0xB0: {
                    if (!fileSelected) {
                        return sw(0x6986);
                    }
                    byte[] file = eidFile();
                    int offset = (p1 << 8) | p2;
                    if (offset >= file.length) {
                        return sw(0x6B00);
                    }
                    int length = Math.min(p3 == 0 ? 256 : p3, file.length - offset);
                    return concat(Arrays.copyOfRange(file, offset, offset + length), sw(0x9000));
                }
                case 0x2A:
                    if (p1 != 0x9E || p2 != 0x9A) {
                        return sw(0x6A86);
                    }
                    if (p3 == 0 || apdu.length < 5 + p3) {
                        return sw(0x6700);
                    }
                    result = sign(Arrays.copyOfRange(apdu, 5, 5 + p3));
                    delivered = 0;
                    busy = true;
                    return sw(0x9000);
                case 0xCF: {
                    if (result == null) {
                        return sw(0x6985);
                    }
                    if (busy) {
                        busy = false;
                        return sw(0x9501);
                    }
                    int piece = Math.min(result.length - delivered, MAX_PIECE);
                    if (piece == 0) {
                        result = null;
                        return sw(0x9502);
                    }
                    if (p3 != piece) {
                        return sw(0x6100 | piece);
                    }
                    byte[] out = Arrays.copyOfRange(result, delivered, delivered + piece);
                    delivered += piece;
                    return concat(out, sw(0x9000));
                }
                default:
                    return sw(0x6D00);
            }
        }

        private static byte[] sign(byte[] data) {
            try {
                Signature signature = Signature.getInstance("SHA1withRSA");
                signature.initSign(key.getPrivate());
                signature.update(data);
                return signature.sign();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
