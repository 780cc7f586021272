// Stands in for the vendor SIM library's UICC state (com.a.a.c.d).
package com.a.a.c;

/** Whether the phone can reach the SIM over UICC: not yet known, not supported, supported. */
public enum d {
    UICC_UNKNOWN,
    UICC_NOT_SUPPORT,
    UICC_SUPPORT
}
