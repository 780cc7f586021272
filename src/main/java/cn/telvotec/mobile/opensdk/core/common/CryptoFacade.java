package cn.telvotec.mobile.opensdk.core.common;

public class CryptoFacade {
    /**
     * 由密钥字节及其按位取反的字节拼接，产生16字节的密钥
     * @param key
     * @return
     */
    public static byte[] buildKey(String key) {


        // The output is filled only when the decoded key is exactly 8 bytes; a longer key throws
        // ArrayIndexOutOfBoundsException. Example: byte 0x0F at i also puts 0xF0 at i+8.
        byte[] prikey = HexCodec.decodeKey(key);
        byte[] output = new byte[16];
        for (int i = 0; i < prikey.length; i++) {
            output[i] = prikey[i];
            output[i + prikey.length] = (byte) ~prikey[i];
        }
        return output;
    }

    /**
     * 用 buildKey 生成的密钥加密 rawKey，得到工作密钥
     * @param key
     * @param rawKey 密钥
     * @return
     */
    public static byte[] encryptBytes(String key , String rawKey) {

        // The working key is derived again on every call from key and rawKey.
        byte[] base =  CryptoFacade.buildKey(key);

        return Aes.encrypt(base , HexCodec.decodeKey(rawKey));
    }
    /**
     * 解密
     * @param value
     * @param key
     * @param rawKey 密钥
     * @return 结果为空时返回 null
     */
    public static String decryptToString(String value , String key , String rawKey) {

        // value is hex-decoded; an empty decrypt result gives null.
        byte[] res = Aes.decrypt(HexCodec.decode(value) , CryptoFacade.encryptBytes(key , rawKey));

        String result = null;
        if (!ByteConverter.isEmpty(res)) {
            result = ByteConverter.newString(res);
        }
        return result;
    }

    /**
     * 验签
     * @param data
     * @param cipher
     * @param key
     * @param rawKey
     * @return
     */
    public static boolean verifyBytes(String data , String cipher , String key , String rawKey) {

        // data is taken as raw string bytes, while cipher is hex-decoded.
        return Aes.verify(HexCodec.decode(cipher) , ByteConverter.getBytes(data) , CryptoFacade.encryptBytes(key , rawKey));
    }

    /**
     * 加密
     * @param value
     * @param key
     * @param rawKey
     * @return 结果为空时返回 null
     */
    public static String encryptToHex(String value , String key , String rawKey) {

        byte[] res = Aes.encryptData(HexCodec.decode(value) , CryptoFacade.encryptBytes(key , rawKey));

        String result = null;
        if (!ByteConverter.isEmpty(res)) {
            result = ByteConverter.toHex(res);
        }
        return result;
    }

    /**
     * 签名
     * @param value
     * @param key
     * @param rawKey
     * @return 结果为空时返回 null
     */
    public static String signToString(String value , String key , String rawKey) {

        byte[] res = Aes.sign(ByteConverter.getBytes(value) , CryptoFacade.encryptBytes(key , rawKey));

        String result = null;
        if (!ByteConverter.isEmpty(res)) {
            // The signature is returned as hex, and an empty result gives null.
            result = ByteConverter.toHex(res);
        }
        return result;
    }


    public static void main(String[] args) {
    }
}
