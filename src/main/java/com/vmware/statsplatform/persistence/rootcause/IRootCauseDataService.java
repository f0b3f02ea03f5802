package com.vmware.statsplatform.persistence.rootcause;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import com.vmware.statsplatform.persistence.alarm.IEmbeddedAbstractDataService;
import com.vmware.vcops.platform.api.model.alarm.ResourceRootCause;
import com.vmware.vcops.platform.api.model.alarm.SymptomAffectSize;

/**
 * The root causes of the alerts, kept with their resources. A null start or end time leaves the
 * range open on that side.
 */
public interface IRootCauseDataService extends IEmbeddedAbstractDataService {

    /**
     * Per symptom, the sum and count of the affect sizes of the root causes of the resources in the
     * time range: the limit symptoms of the largest average.
     */
    Collection<SymptomAffectSize> getTopNRootCauseMetric(Set<Integer> resourceIds, Long startTime, Long endTime, int limit);

    /** The resources with the most root causes in the time range, most first, at most limit of them. */
    List<ResourceRootCause> getTopNRootCauseResources(Set<Integer> resourceIds, Long startTime, Long endTime, int limit);
}
