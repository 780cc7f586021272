// Stands in for the vendor SIM library's device state (com.a.a.e.b).
package com.a.a.e;

import com.a.a.c.d;

/** The phone's state as found by the last card detection. */
public class b {
    public static b o = new b();

    /** UICC support, set by card detection. */
    public d h = d.UICC_UNKNOWN;
}
