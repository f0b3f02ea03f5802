/*
 * Sends historical inventory calls to the shard that owns each resource through a sharding
 * function executor. Each remote function is named by an interface's simple name, a dot and the
 * method name. Single-resource calls are routed by the resource's internal id. Batch calls split
 * the ids by shard with byShard and merge the per-shard answers into one map. Resource uuids
 * become internal ids through the local caching service, and history moves between shards as a map
 * of property key to periods, read from or written to the local historical data bean.
 */
package com.vmware.statsplatform.persistence.his;

import static com.vmware.vcops.platform.common.sharding.ShardingGemfireFunctionExecutor.onShard;
import static com.vmware.vcops.platform.common.sharding.ShardingGemfireFunctionExecutor.value;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.sharding.ShardingGemfireFunctionExecutor;

import org.apache.geode.cache.CacheFactory;
import org.apache.geode.internal.cache.GemFireCacheImpl;

/**
 * Reaches the historical inventory of the shards through their {@link IHisShardServer} and
 * {@link IHisShardSupportServer}.
 */
public class HisShardClient implements IHisShardClient {

    /**
     * A prefix plus the method name forms the remote function name, for example
     * "IHisShardServer.removeResourceData".
     */
    private static final String SERVER = IHisShardServer.class.getSimpleName() + ".";
    private static final String SUPPORT = IHisShardSupportServer.class.getSimpleName() + ".";

    private final ShardingGemfireFunctionExecutor sharding = ShardingGemfireFunctionExecutor.getGemfireFunctionExecutor();

    /**
     * The caching bean is fetched from Spring on every call rather than held in a field.
     */
    private static IResourceDataCachingService caching() {
        return SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING, IResourceDataCachingService.class);
    }

    @Override
    public HisPropertiesResult retrieveHistoricalResourceProperties(String resourceUuid, Set<String> keys,
            Set<String> keyPrefixes, Date from, Date to) {
        XDBDocumentID id = caching().getIdByUUID(resourceUuid);
        String call = SERVER + "retrieveHistoricalResourceProperties";
        // A uuid unknown to the cache gives a null routing id, and the call is still sent with it.
        return value(sharding.executeForResourceOnServer(call, id == null ? null : id.getInternalId(),
                new Object[] {resourceUuid, keys, keyPrefixes, from, to}), call);
    }

    @Override
    public Map<Integer, HisPropertiesResult> retrieveResourcePropertiesByIntIDs(Set<Integer> resourceIds) {
        if (((GemFireCacheImpl) CacheFactory.getAnyInstance()).isClient()) {
            // a client cache (a tool) reads the node's regions through its proxies
            return ((IHistoricalDataService) localSupport()).retrieveResourcePropertiesByIntIDs(resourceIds);
        }
        Map<Integer, HisPropertiesResult> result = new HashMap<Integer, HisPropertiesResult>();
        String call = SERVER + "retrieveResourcePropertiesByIntIDs";
        for (Map.Entry<String, Set<Integer>> shard : sharding.byShard(resourceIds).entrySet()) {
            // Each shard receives only the ids that byShard assigned to it, and its answer is
            // merged into the result.
            Map<Integer, HisPropertiesResult> part = value(onShard(shard.getKey(), call, shard.getValue()), call);
            result.putAll(part);
        }
        return result;
    }

    @Override
    public Map<UUID, HisPropertiesResult> retrieveResourcePropertiesByUUIDs(Collection<UUID> resourceUuids) {
        // The HashSet removes duplicate uuids. Uuids with no internal id in the cache are missing
        // from ids, so they are never requested and never appear in the result.
        Map<UUID, Integer> ids = caching().getUuidIntIds(new HashSet<UUID>(resourceUuids));
        // This inverse map lets the ids be routed by byShard and then turned back into uuids,
        // because the remote call takes uuids.
        Map<Integer, UUID> uuids = new HashMap<Integer, UUID>();
        for (Map.Entry<UUID, Integer> id : ids.entrySet()) {
            uuids.put(id.getValue(), id.getKey());
        }
        Map<UUID, HisPropertiesResult> result = new HashMap<UUID, HisPropertiesResult>();
        String call = SERVER + "retrieveResourcePropertiesByUUIDs";
        for (Map.Entry<String, Set<Integer>> shard : sharding.byShard(uuids.keySet()).entrySet()) {
            Set<UUID> part = new HashSet<UUID>();
            for (Integer id : shard.getValue()) {
                part.add(uuids.get(id));
            }
            Map<UUID, HisPropertiesResult> answer = value(onShard(shard.getKey(), call, part), call);
            result.putAll(answer);
        }
        return result;
    }

    @Override
    public void synchronizeResource(int resourceId, String sourceShard, String destShard) {
        // When destShard is given, this shard's history is pushed there. Otherwise the history is
        // pulled from sourceShard and stored here, replacing whatever history this shard had for
        // the resource.
        if (destShard != null) {
            copyResource(resourceId, destShard);
            return;
        }
        String call = SUPPORT + "getResourceHistory";
        Map<String, List<HisPropertiesResult.PropertyPeriod>> history = value(onShard(sourceShard, call, resourceId), call);
        localSupport().putResourceHistory(resourceId, history);
    }

    @Override
    public void copyResource(Integer resourceId, String destShard) {
        String call = SUPPORT + "putResourceHistory";
        // Sends the whole local history of the resource, which is an empty map when there is none,
        // and writes it on destShard.
        value(onShard(destShard, call, resourceId, localSupport().getResourceHistory(resourceId)), call);
    }

    private static IHisShardSupportDataService localSupport() {
        // The bean is looked up on each call, and the cast requires it to implement the support
        // interface.
        return (IHisShardSupportDataService) SpringService.getInstance().getBean(SpringService.Beans.DataService.HISTORICAL);
    }

    @Override
    public void removeResourceData(Integer resourceId, Date before) {
        String call = SERVER + "removeResourceData";
        // The call is routed by the resource id itself; before is passed through unchanged.
        value(sharding.executeForResourceOnServer(call, resourceId, new Object[] {resourceId, before}), call);
    }

    @Override
    public void removeChildFromParents(Integer resourceId) {
        String call = SERVER + "removeChildFromParents";
        value(sharding.executeForResourceOnServer(call, resourceId, new Object[] {resourceId}), call);
    }
}
