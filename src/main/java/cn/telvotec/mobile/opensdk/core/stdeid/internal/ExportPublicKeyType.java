/*
 * Three forms in which a public key can be exported.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.internal;

public enum ExportPublicKeyType {
    TEID_EXPORT_PUBLIC_KEY_ONLY_LENGTH,
    TEID_EXPORT_PUBLIC_KEY_TYPE_LENGTH,
    TEID_EXPORT_PUBLIC_KEY_RANDOM_HASH
}
