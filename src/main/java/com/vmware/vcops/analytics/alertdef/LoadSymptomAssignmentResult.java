/*
 * Platform result carrying per-resource symptom assignment info and the ids of resources that
 * failed to load. Partial results from several sources are combined through merge, which folds the
 * other map in entry by entry via the cache's static merge helper and unions the failed-resource
 * sets.
 */
package com.vmware.vcops.analytics.alertdef;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LoadSymptomAssignmentResult extends PlatformResult {

    private static final long serialVersionUID = 750472531021047077L;
    private Map<Integer, AlertSymptomAssignmentUtil.SymptomAssignmentInfo> resSympMap = new HashMap<Integer, AlertSymptomAssignmentUtil.SymptomAssignmentInfo>();
    private Set<Integer> failedToLoadResources = new HashSet<Integer>();

    /**
     * Copies both inputs into its own collections, so a null argument simply leaves that
     * collection empty.
     */
    public LoadSymptomAssignmentResult(Set<Integer> failedLoadResources,
            Map<Integer, AlertSymptomAssignmentUtil.SymptomAssignmentInfo> resSympMap,
            PlatformTracer parentTracer) {
        super(parentTracer);
        if(failedLoadResources != null) {
            failedToLoadResources.addAll(failedLoadResources);
        }
        if(resSympMap != null) {
            this.resSympMap.putAll(resSympMap);
        }
    }

    /**
     * Create a PlatformResult which indicates an error condition.
     * 
     * @param errMsg An error message describing the error
     */
    public LoadSymptomAssignmentResult(String errMsg, PlatformTracer parentTracer) {
      // Error form: both collections stay empty.
      super(errMsg, parentTracer);
    }
    
    /**
     * Returns the live internal set, not a copy; changes made by callers affect this result.
     */
    public Set<Integer> getFailedToLoadResources() {
        return failedToLoadResources;
    }

    public Map<Integer, AlertSymptomAssignmentUtil.SymptomAssignmentInfo> getResourceToSymptomMap() {
        return resSympMap;
    }

    @Override
    public void merge(PlatformResult obj) {
        // Results of any other type are ignored entirely, including the superclass merge.
        if(obj instanceof LoadSymptomAssignmentResult) {
            LoadSymptomAssignmentResult result = (LoadSymptomAssignmentResult)obj;
            Map<Integer, AlertSymptomAssignmentUtil.SymptomAssignmentInfo> otherMap = result.getResourceToSymptomMap();
            if(otherMap != null) {
                for(Integer resId: otherMap.keySet()) {
                    // Each resource's info is combined by the cache helper, so how two entries for
                    // the same resource are joined is decided there.
                    AlertSymptomAssignmentPartitionedCache.mergeSymptomAssignmentInfoToMap(resId, this.resSympMap, otherMap.get(resId));
                }
            }

            Set<Integer> failedRes = result.getFailedToLoadResources();
            this.failedToLoadResources.addAll(failedRes);
            // The base result is merged last, after the assignment map and failed set have been
            // combined.
            super.merge(obj);
        }
    }
}
