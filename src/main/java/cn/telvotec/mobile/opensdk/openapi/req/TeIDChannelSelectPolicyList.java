/*
 * Collects channel policies in insertion order, keeping duplicates and nulls.
 */
package cn.telvotec.mobile.opensdk.openapi.req;

import java.util.ArrayList;
import java.util.List;

public class TeIDChannelSelectPolicyList {
    private final List<TeIDChannelSelectPolicy> policies = new ArrayList<TeIDChannelSelectPolicy>();

    /**
     * Returning this lets calls be chained.
     */
    public TeIDChannelSelectPolicyList add(TeIDChannelSelectPolicy policy) {
        policies.add(policy);
        return this;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<TeIDChannelSelectPolicy> getPolicies() {
        return policies;
    }
}
