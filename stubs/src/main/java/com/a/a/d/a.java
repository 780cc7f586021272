// Stands in for the vendor SIM library's manager (com.a.a.d.a).
package com.a.a.d;

import android.content.Context;
import android.os.ConditionVariable;

import java.util.ArrayList;

/**
 * The library's shared state: c the context, b the key manager, d whether a card with the applet
 * was found, e the channel types it was found on, f the detection task, g opened when detection ends.
 * (No anonymous classes here: a$1 and a$2 are top-level classes.)
 */
public class a {
    public static a a;

    public Context c;
    public i b;
    public boolean d;
    public ArrayList<com.a.a.c.a> e;
    public Runnable f;
    public ConditionVariable g;

    public a() {
        g = new ConditionVariable();
    }
}
