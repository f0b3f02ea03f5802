/*
 * Holds, per resource UUID, a map of string-keyed AttributeCache entries, and merges in the maps
 * of other results of this type.
 */
package com.vmware.vcops.analytics.api.model.result;

import com.galvarex.analytics.dataobject.AttributeCache;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.Map;
import java.util.UUID;

public class VcResourcesResult extends PlatformResult {

    private static final long serialVersionUID = -662502148576932102L;

    public Map<UUID, Map<String, AttributeCache>> vcResources;

    public VcResourcesResult(Map<UUID, Map<String, AttributeCache>> vcResources) {
        this.vcResources = vcResources;
    }

    public VcResourcesResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    @Override
    public void merge(PlatformResult obj) {
        // Other result types are ignored entirely, including the base-class merge.
        if (obj instanceof VcResourcesResult) {
            VcResourcesResult result = (VcResourcesResult) obj;
            Map<UUID, Map<String, AttributeCache>> vcResources = result.vcResources;
            if (vcResources != null) {
                // With no map of its own, this result takes the other's map object itself.
                // Otherwise putAll lets the incoming inner map replace this one's for a duplicate
                // UUID, without combining the inner maps.
                if (this.vcResources == null) {
                    this.vcResources = vcResources;
                } else {
                    this.vcResources.putAll(vcResources);
                }
            }
            super.merge(obj);
        }
    }
}
