/*
 * Lists two file systems inside the medium, each with an index (0 or 1) and an identifier (0x0101
 * or 0x0103). Enum constants are shared single instances, so the setters change these values
 * everywhere.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.internal;

//介质内部的文件系统
public enum FileSystem {
    TEID_FS_101(0, 0x0101),
    TEID_FS_103(1, 0x0103);

    private int index;
    private int value;

    FileSystem(int i, int v) {
        setIndex(i);
        setValue(v);
    }

    public final int getIndex() {
        return index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final int getValue() {
        return value;
    }

    public final void setValue(int value) {
        this.value = value;
    }

}
