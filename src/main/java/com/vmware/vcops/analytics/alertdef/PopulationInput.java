/*
 * Serializable input record for population evaluation of one identifier. It holds a resource-cache
 * timestamp, symptom references, correlation info, the related resource ids and an optional
 * symptom operator. Arguments are validated in the constructor, and the class then exposes them
 * read-only.
 */
package com.vmware.vcops.analytics.alertdef;

import java.io.Serializable;
import java.util.Set;

public class PopulationInput implements Serializable {
    private static final long serialVersionUID = 1L;
    private int identifier;
    private long resCacheTs;
    private Set<SymptomRefWrapper> symptomIds;
    private AlertEvaluationPlanUtil.CorrelationInfo corrInfo;
    private Set<Integer> relatedResources;
    /**
     * Boxed type, so it may be null; the constructor does not check it.
     */
    private Integer symptomOp;


    public PopulationInput(int identifier, long resCacheTs, Set<SymptomRefWrapper> symptomIds, AlertEvaluationPlanUtil.CorrelationInfo corrInfo,
            Set<Integer> relatedResources, Integer symptomOp) {
        // The identifier must be positive, corrInfo non-null and relatedResources non-empty,
        // otherwise IllegalArgumentException is thrown; for example, identifier 0 is rejected.
        // symptomIds, symptomOp and resCacheTs are not checked.
        if(identifier <= 0 || corrInfo == null || relatedResources == null || relatedResources.isEmpty()) {
            throw new IllegalArgumentException("Illegal argument in population input. identifier:" + identifier + " corrInfo:" + corrInfo
                    + " relatedResources:" + relatedResources);
        }
        this.identifier = identifier;
        // The sets are kept by reference, not copied, so later changes to the caller's sets show
        // through the getters.
        this.symptomIds = symptomIds;
        this.corrInfo = corrInfo;
        this.relatedResources = relatedResources;
        this.symptomOp = symptomOp;
        this.resCacheTs = resCacheTs;
    }

    public int getIdentifier() {
        return identifier;
    }

    public AlertEvaluationPlanUtil.CorrelationInfo getCorrInfo() {
        return corrInfo;
    }

    public Set<Integer> getRelatedResources() {
        return relatedResources;
    }

    public Integer getSymptomOp() {
        return symptomOp;
    }

    public long getResCacheTs() {
        return resCacheTs;
    }

    public Set<SymptomRefWrapper> getSymptomIds() {
        return symptomIds;
    }

}
