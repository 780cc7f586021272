// Stands in for the vendor SIM library's transfer modes (com.a.a.d.h).
package com.a.a.d;

/** m: the eID transfer mode is on; p: the SIM's ADN route can be opened. The simulated phone has neither. */
public class h {
    public static boolean m = false;
    public static boolean p = false;
}
