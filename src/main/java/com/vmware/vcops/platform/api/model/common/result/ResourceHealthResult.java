package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;

import java.util.HashMap;
import java.util.Map;

/**
 * The current health of resources, by internal id.
 */
public class ResourceHealthResult extends PlatformResult {

    private static final long serialVersionUID = -4151326650891377210L;

    private final Map<Integer, Double> healths = new HashMap<Integer, Double>();

    public Map<Integer, Double> getHealths() {
        return healths;
    }

    public void setResourceHelths(Map<Integer, Double> resourceHealths) {
        healths.clear();
        healths.putAll(resourceHealths);
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof ResourceHealthResult) {
            healths.putAll(((ResourceHealthResult) other).healths);
        }
        super.merge(other);
    }
}
