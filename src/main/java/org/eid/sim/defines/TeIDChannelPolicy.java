/*
 * A three-value policy whose ordinals run 0, 1, 2 in the order AUTO, OMA, UICC.
 */
package org.eid.sim.defines;

/* SIM eID通道选择策略：自动（优先OMA）、OMA、UICC */
public enum TeIDChannelPolicy {
	CH_AUTO,
	CH_OMA,
	CH_UICC
}
