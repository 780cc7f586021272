// Stands in for the vendor SIM library's channel type (com.a.a.c.a).
package com.a.a.c;

/** The ways to reach the SIM: the OMA secure element API or the UICC (SIM toolkit) route. */
public enum a {
    CHANNEL_OMA,
    CHANNEL_UICC
}
