/*
 * Records a true or false over-limit flag per LDU in the inherited entries map, which
 * getOverLimits returns live.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.common.LDUID;

import java.util.Map;

/**
 * Whether each LDU has reached its resource limit.
 */
public class OverLimitResult extends KeyedResult<LDUID, Boolean> {

    private static final long serialVersionUID = 3090172554219611833L;

    /**
     * A repeated LDU overwrites its earlier flag.
     */
    public void addOverLimit(LDUID lduid, boolean overLimit) {
        entries.put(lduid, overLimit);
    }

    public Map<LDUID, Boolean> getOverLimits() {
        return entries;
    }
}
