/*
 * Groups negative integer error codes into nested holder classes, each with its own block of
 * values, so the digit after the minus sign tells the group: -1xxxxx for Invok, -2xxxxx for
 * ReadCardError, -3xxxxx for System, -4xxxxx for PinPad and -5xxxxx for EMV. The values are
 * compile-time static final constants that callers compare returned codes against, and no class
 * here holds state.
 */
package com.sunmi.pay.hardware.aidl.bean;

public class AidlErrorCode {

    /**
     * Values count down from -100001, so a new entry here would take -100003 to stay inside this
     * group's block.
     */
    public static class Invok {
        public static final int ERROR_REPEAT_INVOK = -100001;
        public static final int ERROR_WAIT_UPDATE = -100002;
    }

    public static class System {
        public static final int ERROR_UPDATE = -300001;
        public static final int ERROR_VERIFY = -300002;
    }

    /**
     * Numbered consecutively from -400001 to -400023, so the next free value is -400024; reusing a
     * number would make two constants indistinguishable when a code is compared.
     */
    public static class PinPad {
        public static final int ERROR_LENGTH = -400001;
        public static final int ERROR_CHECK_VALUE = -400002;
        public static final int ERROR_SAVE_FAIL = -400003;
        public static final int ERROR_MAC = -400004;
        public static final int ERROR_ENCRYPT = -400005;
        public static final int ERROR_BAD_ARRAY_LENGTH = -400006;
        public static final int ERROR_MAC_TYPE = -400007;
        public static final int ERROR_PAN_LENGTH = -400008;
        public static final int ERROR_PIN_LENGTH = -400009;
        public static final int ERROR_PARAMS = -400010;
        public static final int ERROR_RETURN_PINBLOCK = -400011;
        public static final int ERROR_CHECKVALUE_LENGTH = -400012;
        public static final int ERROR_THREAD_EXCEPTION = -400013;
        public static final int ERROR_KEYBOARD_EXCEPTION = -400014;
        public static final int ERROR_KEY_INDEX = -400015;
        public static final int ERROR_PINPAD_TYPE = -400016;
        public static final int ERROR_DECRYPT = -400017;  //解密失败
        public static final int ERROR_KEY_LENGTH = -400018;//密钥长度错误
        public static final int GEN_RANDOM_KEY_FAIL = -400019;//生成随机失败
        public static final int ERROR_INDEX_NO_KEY = -400020;// 索引没有密钥
        public static final int ERROR_SAVE_PK_FAIL = -400021;  //保存公钥失败
        public static final int VERIFY_ERROR = -400022;//校验失败
        public static final int GET_SMSTATUS_ERROR = -400023;
    }

    /**
     * ERROR_THREAD_EXCEPTION and ERROR_KEYBOARD_EXCEPTION also exist in PinPad with -4xxxxx
     * values, so references must name the enclosing class to get the intended number, for example
     * -500009 rather than -400013.
     */
    public static class EMV {
        public static final int PARAM_ERROR = -500001;//param类型错误
        public static final int PRE_ERROR = -500002;
        public static final int TRANS_FAIL = -500003;
        public static final int KERNEL_EXCEPTION = -500004;
        public static final int PAN_ERROR = -500005;
        public static final int PINPAD_CALLBACK_ERROR = -500006;
        public static final int KERNEL_MSG_NULL = -500007;
        public static final int NOT_AUTHOR = -500008;//交易未授权, 不能进行该操作
        public static final int ERROR_THREAD_EXCEPTION = -500009;
        public static final int ERROR_KEYBOARD_EXCEPTION = -500010;
        public static final int ERROR_EMV_NOT_END = -500011;
        public static final int TRANS_UNSUPPORT = -500012;//交易不支持
        public static final int CONFIRM_CARD_ERROE = -500013;//二次认证错误
    }

    /**
     * Declared last but numbered in the -2xxxxx block, since each value is written out and does
     * not depend on declaration order.
     */
    public static class ReadCardError {
        public static final int ERROR_READ_FAIL = -200001;
        /** unknown card type */
        public static final int ERROR_UNKONWN_CARD_TYPE = -200002;
        /** for NFC */
        public static final int ERROR_READ_FAIL_NFC = -200003;
        /** for IC */
        public static final int ERROR_READ_FAIL_IC = -200004;
    }
}
