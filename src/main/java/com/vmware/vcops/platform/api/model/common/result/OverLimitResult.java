package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.common.LDUID;

import java.util.HashMap;
import java.util.Map;

/**
 * Whether each LDU has reached its resource limit.
 */
public class OverLimitResult extends PlatformResult {

    private static final long serialVersionUID = 3090172554219611833L;

    private final Map<LDUID, Boolean> overLimits = new HashMap<LDUID, Boolean>();

    public void addOverLimit(LDUID lduid, boolean overLimit) {
        overLimits.put(lduid, overLimit);
    }

    public Map<LDUID, Boolean> getOverLimits() {
        return overLimits;
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof OverLimitResult) {
            overLimits.putAll(((OverLimitResult) other).overLimits);
        }
        super.merge(other);
    }
}
