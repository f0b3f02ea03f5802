/*
 * Carries the cached description of one resource, from its ids and kind to its monitoring interval
 * and metric definitions, as one serializable value. All fields are public, final and set once by
 * the constructors, which check nothing. The shorter constructor delegates to the full one with a
 * null subtype.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.ResourceStatus;
import com.galvarex.alive.common.util.CommonConstants;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;

public class ResourceCacheParam implements Serializable {
    
    private static final long serialVersionUID = -6525908368691397524L;
    
    public final int resourceId;
    public final UUID resourceUuid;
    public final String resourceName;
    public final ResourceKindKey resourceKindKey;
    public final CommonConstants.ResourceKindType resourceKindType;
    public final CommonConstants.ResourceKindSubtype resourceKindSubtype;
    public final int monitoringInterval;
    public final boolean containerResource;
    /**
     * The constructor keeps the given collections themselves, not copies, so changes made through
     * other references to them show here. final fixes only the reference.
     */
    public final Collection<ResourceStatus> adapterInstances;
    public final Collection<ComputedMetricDef> superMetrics;
    public final Collection<ComputedMetricDef> computedMetrics;
    public final Set<Integer> monitoringHealthAttributes;
    
    public ResourceCacheParam(int resourceId, UUID resourceUuid, String resourceName,
            ResourceKindKey resourceKindKey, CommonConstants.ResourceKindType resourceKindType, 
            CommonConstants.ResourceKindSubtype resKindSubType,
            int monitoringInterval,
            boolean containerResource, Collection<ResourceStatus> adapterInstances,
            Collection<ComputedMetricDef> superMetrics, 
            Collection<ComputedMetricDef> computedMetrics,
            Set<Integer> monitoringHealthAttributes) {
        // No argument is checked; nulls and empty collections are stored exactly as given.
        this.resourceId = resourceId;
        this.resourceUuid = resourceUuid;
        this.resourceName = resourceName;
        this.resourceKindKey = resourceKindKey;
        this.resourceKindType = resourceKindType;
        this.resourceKindSubtype = resKindSubType;
        this.monitoringInterval = monitoringInterval;
        this.containerResource = containerResource;
        this.adapterInstances = adapterInstances;
        this.monitoringHealthAttributes = monitoringHealthAttributes;
        
        this.superMetrics = superMetrics;
        this.computedMetrics = computedMetrics;
    }
    
    /**
     * For callers without a kind subtype; resourceKindSubtype ends up null.
     */
    public ResourceCacheParam(int resourceId, UUID resourceUuid, String resourceName,
            ResourceKindKey resourceKindKey, CommonConstants.ResourceKindType resourceKindType, int monitoringInterval,
            boolean containerResource, Collection<ResourceStatus> adapterInstances,
            Collection<ComputedMetricDef> superMetrics, 
            Collection<ComputedMetricDef> computedMetrics,
            Set<Integer> monitoringHealthAttributes) {
        this(resourceId, resourceUuid, resourceName, resourceKindKey, resourceKindType, null, monitoringInterval, 
             containerResource, adapterInstances, superMetrics, computedMetrics, monitoringHealthAttributes);
    }
    
}
