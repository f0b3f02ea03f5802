/*
 * Base for services whose rows live in one persistence region keyed by UUID text. A subclass names
 * the region in its constructor and says, through resourceOf, which resource a row belongs to. The
 * base then offers lookup by id, filtered scans, filtered deletes and per-resource truncation. The
 * region is fetched by name on every call rather than held.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.alarm.IEmbeddedAbstractDataService;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.sharding.ShardingGemfireFunctionExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.geode.cache.Region;

/**
 * Rows of one kind in a persistence region, by the UUID of their id; each row belongs to a
 * resource.
 */
public abstract class EmbeddedDataService<T> implements IEmbeddedAbstractDataService {

    private final String regionName;

    protected EmbeddedDataService(String regionName) {
        this.regionName = regionName;
    }

    protected Region<String, T> region() {
        return PersistenceService.getRegion(regionName);
    }

    /** The resource the row belongs to. */
    protected abstract XDBDocumentID resourceOf(T row);

    /**
     * False when either side is null, so rows without a resource never match; equals is used
     * because Integer identity is not reliable outside the small cached range.
     */
    protected static boolean isOf(XDBDocumentID resource, Integer resourceId) {
        return resource != null && resourceId != null && resourceId.equals(resource.getInternalId());
    }

    protected T get(XDBDocumentID id) {
        return id == null ? null : region().get(id.getUUID());
    }

    protected List<T> select(Predicate<T> filter) {
        List<T> result = new ArrayList<T>();
        for (T row : region().values()) {
            if (filter.test(row)) {
                result.add(row);
            }
        }
        return result;
    }

    /** Deletes the rows that pass the filter; returns how many. */
    protected int delete(Predicate<T> filter) {
        // Keys are collected first and removed in one removeAll after the loop, so the region is
        // not changed while its entry set is iterated.
        List<String> keys = new ArrayList<String>();
        for (Map.Entry<String, T> entry : region().entrySet()) {
            if (filter.test(entry.getValue())) {
                keys.add(entry.getKey());
            }
        }
        region().removeAll(keys);
        return keys.size();
    }

    @Override
    public int truncateByResource(final Integer resourceId) {
        // Returns 0 without scanning when mayDelete of the sharding executor refuses this region
        // and resource.
        return ShardingGemfireFunctionExecutor.getGemfireFunctionExecutor().mayDelete(region(), resourceId)
                ? delete(row -> isOf(resourceOf(row), resourceId)) : 0;
    }

    /**
     * Clears every row in the region, whatever its resource.
     */
    public void truncate() {
        region().clear();
    }
}
