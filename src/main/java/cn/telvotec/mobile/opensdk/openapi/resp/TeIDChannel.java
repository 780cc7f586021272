/*
 * Names five concrete channels; unlike TeIDChannelSelectPolicy it has no CH_NONE or CH_AUTO.
 */
package cn.telvotec.mobile.opensdk.openapi.resp;

/* eID签名所用的通道 */
public enum TeIDChannel {
	CH_NFC,
	CH_SMS,
	CH_OMA,
	CH_ESE,
	CH_UICC
}
