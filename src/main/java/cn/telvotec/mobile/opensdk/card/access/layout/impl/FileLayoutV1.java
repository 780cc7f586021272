package cn.telvotec.mobile.opensdk.card.access.layout.impl;

import cn.telvotec.mobile.opensdk.card.access.layout.FileLayout;

/** File system 0x0101: key table at 5000-5003, key files from 6000, user data from 5010. */
public class FileLayoutV1 extends FileLayout {
    public FileLayoutV1() {
        super(0x5000, 0x6000, 0x5010);
    }
}
