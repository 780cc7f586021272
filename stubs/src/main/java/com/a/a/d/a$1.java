// Stands in for the vendor SIM library's card detection (com.a.a.d.a$1).
package com.a.a.d;

/** Finds the channel types on which the applet aidHex can be selected, then opens fft.g. */
public class a$1 implements Runnable {
    private final a fft;
    private final String aidHex;

    public a$1(a fft, String aidHex) {
        this.fft = fft;
        this.aidHex = aidHex;
    }

    @Override
    public void run() {
        SimulatedSim.detect(fft, aidHex);
    }
}
