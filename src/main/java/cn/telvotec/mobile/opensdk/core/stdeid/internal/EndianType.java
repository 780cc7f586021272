/*
 * A byte order choice: little-endian or big-endian, and nothing else.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.internal;

public enum EndianType {
    TEID_LITTLE_ENDIAN,
    TEID_BIG_ENDIAN
}
