// Stands in for the vendor SIM library's key/channel manager (com.a.a.d.i).
package com.a.a.d;

import java.util.HexFormat;

/** Opens a channel to the eID applet on the simulated SIM and carries APDUs over it. */
public class i {
    private static volatile String lastError = "";

    private com.a.a.c.a channel;
    private SimulatedSim.Session session;

    public static i e() {
        return new i();
    }

    /** The text of the last failure. */
    public static String f() {
        return lastError;
    }

    /** Clears what the last session left behind. */
    public static void g() {
        lastError = "";
    }

    static void setError(String text) {
        lastError = text;
    }

    /** Opens a channel of type ch and selects the eID applet; returns its FCI and status word, or null. */
    public synchronized byte[] a(com.a.a.c.a ch) {
        if (!SimulatedSim.offers(ch)) {
            setError("the phone offers no " + ch + " channel");
            return null;
        }
        session = new SimulatedSim.Session();
        channel = ch;
        return SimulatedSim.concat(SimulatedSim.fci(), new byte[]{(byte) 0x90, 0x00});
    }

    /** Sends the APDU on the open channel; the reply is hex, status word included. */
    public synchronized com.a.a.b.a a(com.a.a.c.a ch, byte[] apdu) {
        com.a.a.b.a result = new com.a.a.b.a();
        if (session == null || ch != channel) {
            result.a = false;
            result.b = -1;
            result.c = "no open " + ch + " channel";
            setError(result.c);
            return result;
        }
        result.a = true;
        result.b = 0;
        result.c = HexFormat.of().withUpperCase().formatHex(session.process(apdu));
        return result;
    }

    /** Closes the channel. */
    public synchronized void h() {
        session = null;
        channel = null;
    }
}
