// Stands in for the vendor SIM library's transmit result (com.a.a.b.a).
package com.a.a.b;

/** The result of one transmit: a = sent, b = code, c = the reply as hex with its status word, or the error text. */
public class a {
    public boolean a;
    public int b;
    public String c;
}
