// Stands in for the vendor SIM library's second card detection (com.a.a.d.a$2).
package com.a.a.d;

/** The second attempt (over the SIM's ADN route): looks for the eID applet, then opens fft.g. */
public class a$2 implements Runnable {
    private final a fft;

    public a$2(a fft) {
        this.fft = fft;
    }

    @Override
    public void run() {
        SimulatedSim.detect(fft, SimulatedSim.AID);
    }
}
