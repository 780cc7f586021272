package cn.telvotec.mobile.opensdk.card.access.layout;

import java.util.ArrayList;
import java.util.List;

import cn.telvotec.mobile.opensdk.core.stdeid.internal.UserDataFileID;

/**
 * Where the eID application keeps its key table and key files. The key table is four files: the
 * slot count (1 byte), the header (12 little-endian slot bitmaps), the used-slot mask (2 bytes)
 * and the container records (60 bytes a slot). Each algorithm has one certificate, private-key
 * and public-key file per slot, at {@code base + kind * 0x100 + slot}.
 */
public abstract class FileLayout {

    public static final int MAX_SLOTS = 8;

    public static class FileEntry {
        public final int fileId;

        FileEntry(int fileId) {
            this.fileId = fileId;
        }
    }

    /** -1 until the slot count file has been read. */
    public int slotCount = -1;

    public FileEntry slotCountFile;
    public FileEntry headerFile;
    public FileEntry infoFile;
    public FileEntry recordFile;

    public List<FileEntry> rsa1024CertFiles;
    public List<FileEntry> rsa1024PrivateKeyFiles;
    public List<FileEntry> rsa1024PublicKeyFiles;
    public List<FileEntry> rsa2048CertFiles;
    public List<FileEntry> rsa2048PrivateKeyFiles;
    public List<FileEntry> rsa2048PublicKeyFiles;
    public List<FileEntry> sm2CertFiles;
    public List<FileEntry> sm2PrivateKeyFiles;
    public List<FileEntry> sm2PublicKeyFiles;
    public List<FileEntry> rsa1280CertFiles;
    public List<FileEntry> rsa1280PrivateKeyFiles;
    public List<FileEntry> rsa1280PublicKeyFiles;

    private final int userDataBase;

    protected FileLayout(int tableBase, int keyBase, int userDataBase) {
        slotCountFile = new FileEntry(tableBase);
        headerFile = new FileEntry(tableBase + 1);
        infoFile = new FileEntry(tableBase + 2);
        recordFile = new FileEntry(tableBase + 3);
        rsa1024CertFiles = files(keyBase, 0);
        rsa1024PrivateKeyFiles = files(keyBase, 1);
        rsa1024PublicKeyFiles = files(keyBase, 2);
        rsa2048CertFiles = files(keyBase, 3);
        rsa2048PrivateKeyFiles = files(keyBase, 4);
        rsa2048PublicKeyFiles = files(keyBase, 5);
        sm2CertFiles = files(keyBase, 6);
        sm2PrivateKeyFiles = files(keyBase, 7);
        sm2PublicKeyFiles = files(keyBase, 8);
        rsa1280CertFiles = files(keyBase, 9);
        rsa1280PrivateKeyFiles = files(keyBase, 10);
        rsa1280PublicKeyFiles = files(keyBase, 11);
        this.userDataBase = userDataBase;
    }

    private static List<FileEntry> files(int keyBase, int kind) {
        List<FileEntry> list = new ArrayList<FileEntry>();
        for (int slot = 0; slot < MAX_SLOTS; slot++) {
            list.add(new FileEntry(keyBase + kind * 0x100 + slot));
        }
        return list;
    }

    /** The file of a user data id; 0 when there is none. */
    public int getUserDataFileId(UserDataFileID id) {
        return id == null ? 0 : userDataBase + id.ordinal();
    }
}
