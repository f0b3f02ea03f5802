package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.dataobject.Threshold;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.HashMap;
import java.util.Map;

/**
 * Dynamic thresholds at the asked times: per resource internal id, per attribute id.
 */
public class DTThresholds extends PlatformResult {

    private static final long serialVersionUID = -4911398563512408823L;

    private final Map<Integer, Map<Integer, Threshold>> thresholds = new HashMap<Integer, Map<Integer, Threshold>>();

    public DTThresholds() {
    }

    public DTThresholds(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public void put(Integer resourceId, Map<Integer, Threshold> attrThresholds) {
        thresholds.put(resourceId, attrThresholds);
    }

    public Map<Integer, Threshold> get(Integer resourceId) {
        return thresholds.get(resourceId);
    }

    public Map<Integer, Map<Integer, Threshold>> getThresholds() {
        return thresholds;
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof DTThresholds) {
            thresholds.putAll(((DTThresholds) other).thresholds);
        }
        super.merge(other);
    }
}
