package cn.telvotec.mobile.opensdk.core.stdeid.internal;

import java.util.ArrayList;

/** Read buffer for a user data file: how many bytes to read, and the bytes read. */
public class UserDataBuffer {
    public int length;
    public ArrayList<Byte> data = new ArrayList<Byte>();
}
