/*
 * Carries a fault score per resource UUID, together with the set of resources visited while
 * computing those scores, and folds partial results of the same type into this one.
 */
package com.vmware.vcops.analytics.api.model.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CalculateFaultsResult extends PlatformResult {

    private static final long serialVersionUID = -662502148576932102L;
    
    public Map<UUID,Double> map;
    
    public Set<UUID> traversedResources;
    
    public CalculateFaultsResult (Map<UUID,Double> m, Set<UUID> traversedResources){
        this.map= m ;
        this.traversedResources = traversedResources;
    }
    
    public CalculateFaultsResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    @Override
    public void merge(PlatformResult obj) {
        // Results of any other type are ignored entirely, including the base-class merge.
        if (obj instanceof CalculateFaultsResult) {
            CalculateFaultsResult result = (CalculateFaultsResult) obj;
            Map<UUID,Double> m = result.map;
            if (m != null) {
                // With no map of its own, this result takes the other result's map object itself,
                // so later merges into this result also change that map.
                if (map == null) {
                    map = m;
                } else {
                    // For a UUID present in both maps, the incoming score overwrites the existing
                    // one.
                    this.map.putAll(m);
                }
            }
            
            Set<UUID> td = result.traversedResources;
            if (td != null) {
                // Same rule for the traversed set: the other result's set is adopted as is, or
                // else it is unioned in.
                if (this.traversedResources == null) {
                    this.traversedResources = td;
                } else {
                    this.traversedResources.addAll(td);
                }
            }
            super.merge(obj);
        }
    }
}
