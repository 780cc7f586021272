package cn.telvotec.mobile.opensdk.card.access.layout.impl;

import cn.telvotec.mobile.opensdk.card.access.layout.FileLayout;

/** File system 0x0103: key table at 5100-5103, key files from 7000, user data from 5110. */
public class FileLayoutV2 extends FileLayout {
    public FileLayoutV2() {
        super(0x5100, 0x7000, 0x5110);
    }
}
