/*
 * Three channel choices for the SIM eID channel layer, declared in the order AUTO, OMA, UICC.
 */
package org.eid.sim.channel;

/* SIM eID通道层的通道选择策略；null与CH_AUTO相同 */
public enum SIMeIDChannelSelectPolicy {
	CH_AUTO,
	CH_OMA,
	CH_UICC
}
