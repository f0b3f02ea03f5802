/*
 * Stores root cause rows, each tied to its own resource, and ranks them for a set of resources
 * over a time range. Both ranking methods scan the region through inRange, group the matching
 * rows, sort the groups and cut the list at limit.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.rootcause.IRootCauseDataService;
import com.vmware.statsplatform.persistence.rootcause.RootCauseData;
import com.vmware.vcops.platform.api.model.alarm.ResourceRootCause;
import com.vmware.vcops.platform.api.model.alarm.SymptomAffectSize;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The root causes of the alerts in a persistence region.
 */
public class RootCauseDataService extends EmbeddedDataService<RootCauseData> implements IRootCauseDataService {

    static final String REGION = "ROOT_CAUSE_REGION";

    public RootCauseDataService() {
        super(REGION);
    }

    @Override
    protected XDBDocumentID resourceOf(RootCauseData row) {
        return row.getResourceID();
    }

    /** The root causes of the resources in the range, either end of which may be open (null). */
    private List<RootCauseData> inRange(final Set<Integer> resourceIds, final Long startTime, final Long endTime) {
        // A row passes when its resource is in the set and its time lies within both ends,
        // inclusive. resourceIds must not be null.
        return select(row -> row.getResourceID() != null && resourceIds.contains(row.getResourceID().getInternalId())
                && (startTime == null || row.getTimeUTC() >= startTime) && (endTime == null || row.getTimeUTC() <= endTime));
    }

    @Override
    public Collection<SymptomAffectSize> getTopNRootCauseMetric(Set<Integer> resourceIds, Long startTime, Long endTime, int limit) {
        // The linked map keeps groups in first-seen order, and that order holds among ties because
        // List.sort is stable.
        Map<String, SymptomAffectSize> sizes = new LinkedHashMap<String, SymptomAffectSize>();
        for (RootCauseData row : inRange(resourceIds, startTime, endTime)) {
            // Each row adds its affect size to its symptom's sum and 1 to its count; for example,
            // two rows for one symptom with sizes 4 and 6 merge to sum 10, count 2.
            sizes.merge(row.getSymptomId(), new SymptomAffectSize(row.getSymptomId(), row.getAffectSize(), 1),
                    (a, b) -> new SymptomAffectSize(a.getSymptomId(), a.getSum() + b.getSum(), a.getCount() + b.getCount()));
        }
        List<SymptomAffectSize> result = new ArrayList<SymptomAffectSize>(sizes.values());
        // Symptoms are ordered by sum divided by count, highest first: sum 9 over 1 row (9) comes
        // before sum 10 over 2 rows (5).
        result.sort((a, b) -> Double.compare(b.getSum() / b.getCount(), a.getSum() / a.getCount()));
        // A limit at or above the number of groups returns the whole list; a negative limit makes
        // subList throw.
        return result.size() > limit ? new ArrayList<SymptomAffectSize>(result.subList(0, limit)) : result;
    }

    @Override
    public List<ResourceRootCause> getTopNRootCauseResources(Set<Integer> resourceIds, Long startTime, Long endTime, int limit) {
        Map<Integer, Long> counts = new LinkedHashMap<Integer, Long>();
        for (RootCauseData row : inRange(resourceIds, startTime, endTime)) {
            // Counts rows per resource; inRange has already dropped rows without a resource id.
            counts.merge(row.getResourceID().getInternalId(), 1L, Long::sum);
        }
        List<ResourceRootCause> result = new ArrayList<ResourceRootCause>();
        for (Map.Entry<Integer, Long> entry : counts.entrySet()) {
            result.add(new ResourceRootCause(entry.getKey(), entry.getValue()));
        }
        // Resources with more root cause rows come first.
        result.sort((a, b) -> Long.compare(b.getRootCauseCount(), a.getRootCauseCount()));
        return result.size() > limit ? new ArrayList<ResourceRootCause>(result.subList(0, limit)) : result;
    }
}
