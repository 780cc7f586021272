package cn.telvotec.mobile.opensdk.core.stdeid.internal;

/** User data files of the eID application; FileLayout gives each one's file id. */
public enum UserDataFileID {
    TEID_USER_DATA_FILE_1
}
