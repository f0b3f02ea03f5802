package com.vmware.statsplatform.persistence.sharding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.vmware.vcops.platform.api.model.alarm.ResourceRootCause;
import com.vmware.vcops.platform.api.model.alarm.SymptomAffectSize;

import com.vmware.statsplatform.persistence.rootcause.RootCauseData;
import com.vmware.statsplatform.persistence.rootcause.IRootCauseDataService;

/**
 * The root causes of all shards, each call going to the shards of the resources it is about.
 */
public class RootCauseShardingClient extends EmbeddedShardingClient<RootCauseData> implements IRootCauseDataService {

    /** The root causes support of a shard ({@link RootCauseShardingSupportServer}) as the other members call it. */
    public interface RootCauseShardingSupport extends EmbeddedShardingSupportServerInterface {
    }

    public RootCauseShardingClient() {
        super(RootCauseShardServerInterface.class, RootCauseShardingSupport.class);
    }

    /** Per symptom, the sum and count of the sizes of its root causes over the resources, from their shards. */
    public Collection<SymptomAffectSize> getTopNRootCauseMetric(Set<Integer> resourceIds, Long startTime, Long endTime, int limit) {
        Map<String, SymptomAffectSize> sizes = new LinkedHashMap<String, SymptomAffectSize>();
        for (Map.Entry<String, Set<Integer>> shard : byShard(resourceIds).entrySet()) {
            Collection<SymptomAffectSize> part = onShardServer(shard.getKey(), "getTopNRootCauseMetric", shard.getValue(), startTime,
                    endTime, limit);
            for (SymptomAffectSize size : part == null ? new ArrayList<SymptomAffectSize>() : part) {
                SymptomAffectSize known = sizes.get(size.getSymptomId());
                sizes.put(size.getSymptomId(), known == null ? size
                        : new SymptomAffectSize(size.getSymptomId(), known.getSum() + size.getSum(), known.getCount() + size.getCount()));
            }
        }
        return sizes.values();
    }

    /** The resources with the most root causes, most first, at most limit of them. */
    public List<ResourceRootCause> getTopNRootCauseResources(Set<Integer> resourceIds, Long startTime, Long endTime, int limit) {
        List<ResourceRootCause> all = new ArrayList<ResourceRootCause>();
        for (Map.Entry<String, Set<Integer>> shard : byShard(resourceIds).entrySet()) {
            List<ResourceRootCause> part = onShardServer(shard.getKey(), "getTopNRootCauseResources", shard.getValue(), startTime,
                    endTime, limit);
            if (part != null) {
                all.addAll(part);
            }
        }
        Collections.sort(all, new Comparator<ResourceRootCause>() {
            @Override
            public int compare(ResourceRootCause a, ResourceRootCause b) {
                return Long.compare(b.getRootCauseCount(), a.getRootCauseCount());
            }
        });
        return all.size() > limit ? new ArrayList<ResourceRootCause>(all.subList(0, limit)) : all;
    }
}
