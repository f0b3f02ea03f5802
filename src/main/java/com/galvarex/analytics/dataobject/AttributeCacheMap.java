/*
 * Holds attribute caches keyed by attribute id in a ConcurrentHashMap and implements Geode's Delta
 * so that changes can be serialized instead of the whole map. Per-cache changes are found through
 * each AttributeCache's modified flag. Whole additions and removals are recorded in
 * addedRemovedAttributes, but only when the shard redundancy level is above zero. toDelta drains
 * that record and writes flag-prefixed entries; fromDelta on another copy replays them in the same
 * order. removeExpiredAttributeCaches drops stale caches and records their removal for the next
 * delta.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.dbaccess.AnalyticsFastLoaderCache;
import com.vmware.vcops.platform.common.AttributeKey;
import com.vmware.vcops.platform.gemfire.GemfireProperties;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.geode.DataSerializer;
import org.apache.geode.Delta;
import org.apache.geode.InvalidDeltaException;
import org.apache.log4j.Logger;

public class AttributeCacheMap implements Delta, Serializable {

    private static final long serialVersionUID = 2989117486164721925L;

    private static final Logger logger = Logger.getLogger(AttributeCacheMap.class);
    
    /**
     * Live caches keyed by AttributeCache.getAttributeId(); adding a cache with an existing id
     * replaces the old entry.
     */
    private Map<Integer, AttributeCache> mapAttrId2AttrCache;
    /**
     * Pending whole-cache changes since the last toDelta: true means added and false means
     * removed, and a later event for the same id overwrites an earlier one. Null when nothing is
     * pending; it is read and replaced only under synchronized (this).
     */
    private Map<Integer, Boolean> addedRemovedAttributes;
    
    public AttributeCacheMap() {
        mapAttrId2AttrCache = new ConcurrentHashMap<>();
        addedRemovedAttributes = null;
    }
    
    /**
     * Adds and removes are tracked only when the loaded shard redundancy level is above zero;
     * otherwise toDelta sends only caches that report modified.
     */
    private boolean isHaEnabled() {
        return GemfireProperties.getLoadedProperties().getShardRedundancyLevel() > 0;
    }
    
    /**
     * Null ids are ignored. The map is created lazily, so an instance with nothing pending carries
     * no tracking map.
     */
    private void attributeCacheAddedOrDeleted(Integer attrId, boolean added) {
        if (attrId == null ||  !isHaEnabled()) {
            return;
        }
        
        synchronized (this) {
            if (addedRemovedAttributes == null) {
                addedRemovedAttributes = new HashMap<Integer, Boolean>();
            }
            addedRemovedAttributes.put(attrId, added);
        }
    }
    
    /**
     * The addition is recorded even when it replaces an existing cache, so the next delta ships
     * this cache whole under flag 1.
     */
    public void add(AttributeCache attributeCache) {
        Integer attrId = attributeCache.getAttributeId();
        mapAttrId2AttrCache.put(attrId, attributeCache);
        attributeCacheAddedOrDeleted(attrId, true);
    }
    
    public void addAll(Collection<AttributeCache> attributeCaches) {
        for (AttributeCache attributeCache : attributeCaches) add(attributeCache);
    }
    
    public AttributeCache get(Integer attributeId) {
        return attributeId != null ? mapAttrId2AttrCache.get(attributeId) : null;
    }
    
    /**
     * Resolves the metric key to an attribute id through AnalyticsEngine; if that lookup yields
     * null, the result is null.
     */
    public AttributeCache get(MetricKey metricKey) {
        return get(AnalyticsEngine.getAttributeIdByName(metricKey));
    }
    
    /**
     * Returns null when the attribute key maps to no metric keys. Otherwise it returns a new list
     * of the matching caches loaded here, which is empty when none of them is loaded.
     */
    public Collection<AttributeCache> get(AttributeKey attributeKey) {
        Set<MetricKey> metricKeys = AnalyticsEngine.getMetricKeysByAttribute(attributeKey);
        if (metricKeys != null && !metricKeys.isEmpty()) {
            List<AttributeCache> result = new ArrayList<>(metricKeys.size());
            for (MetricKey metricKey : metricKeys) {
                AttributeCache attributeCache = get(AnalyticsEngine.getAttributeIdByName(metricKey));
                if (attributeCache != null) result.add(attributeCache);
            }
            return result;
        } else
            return null;
    }
    
    /**
     * Live view of the map's values, not a copy.
     */
    public Collection<AttributeCache> values() {
        return mapAttrId2AttrCache.values();
    }
    
    public int size() {
        return mapAttrId2AttrCache.size();
    }
    
    /**
     * Only per-cache modified flags are checked; pending adds and removes in
     * addedRemovedAttributes are not looked at here.
     */
    @Override
    public boolean hasDelta() {
        for (AttributeCache attributeCache : mapAttrId2AttrCache.values()) {
            if (attributeCache.isModified()) 
                return true;
        }
        return false;
    }
    
    public int getDeltaCount() {
        int result = 0;
        for (AttributeCache attributeCache : mapAttrId2AttrCache.values()) {
            if (attributeCache.isModified()) 
                result += 1;
        }
        return result;
    }
    
    /**
     * Takes the pending map and clears the field in one synchronized step, so changes recorded
     * while toDelta writes go into a fresh map for the next delta. Never returns null.
     */
    private Map<Integer, Boolean> resetAddedRemovedAttributes() {
        Map<Integer, Boolean> result;
        synchronized (this) {
            result = addedRemovedAttributes;
            addedRemovedAttributes = null;
        }
        return result != null ? result : Collections.<Integer, Boolean>emptyMap();
    }
    
    // Entry flags: 0 = delta of an existing cache, 1 = whole added cache, 2 = id of a removed cache
    @Override
    public void toDelta(DataOutput out) throws IOException {
        Map<Integer, Boolean> addedRemovedAttrs = resetAddedRemovedAttributes();
        try {
            // The write list holds every modified cache, then each pending added id whose cache is
            // still present. An added id whose cache is gone, or a removed id whose cache is back,
            // is neither written nor dropped from the drained map.
            List<AttributeCache> modifiedAttributes = new ArrayList<>();
            for (AttributeCache attributeCache : mapAttrId2AttrCache.values()) {
                if (attributeCache.isModified()) modifiedAttributes.add(attributeCache);
            }
            
            List<Integer> removedAttributes = new ArrayList<>();
            for (Map.Entry<Integer, Boolean> e : addedRemovedAttrs.entrySet()) {
                AttributeCache attrCache = mapAttrId2AttrCache.get(e.getKey());
                if (attrCache != null && e.getValue().booleanValue())
                    modifiedAttributes.add(attrCache);
                else if (attrCache == null && !e.getValue().booleanValue())
                    removedAttributes.add(e.getKey());
            }
            
            // The count goes first so that fromDelta knows how many flag-prefixed entries follow.
            out.writeInt(modifiedAttributes.size() + removedAttributes.size());
            
            int resId = -1;
            long startTime = System.currentTimeMillis();
            
            for (AttributeCache attributeCache : modifiedAttributes) { 
                resId = attributeCache.resourceId; 
                Integer attributeId = attributeCache.getAttributeId();
                // A cache with no pending flag goes as a delta of its own changes. A pending added
                // cache goes whole, because fromDelta's flag 0 path needs an existing cache on the
                // reading side.
                Boolean addRemoveFlag = addedRemovedAttrs.get(attributeId);
                if (addRemoveFlag == null) {
                    out.writeInt(0);
                    DataSerializer.writeObject(attributeId, out);
                    attributeCache.toDelta(out);
                }
                else {
                    assert addRemoveFlag;
                    out.writeInt(1);
                    DataSerializer.writeObject(attributeCache, out);
                    // Dropping each written id means that, on failure, only entries not yet
                    // written are put back.
                    addedRemovedAttrs.remove(attributeId);
                }
                attributeCache.clearGemFireDeltaStatusFlag(); 
            }
            
            for (Integer attrId : removedAttributes) {
                out.writeInt(2);
                DataSerializer.writeObject(attrId, out);
                addedRemovedAttrs.remove(attrId);
            }
            
            if(logger.isDebugEnabled()) 
                logger.debug("Time taken to write the object: " + (System.currentTimeMillis() - startTime) + "ms, attributes size: " + modifiedAttributes.size() + ", resId: " + resId);
        } catch (Throwable t) {
            // Failures are logged and swallowed, not thrown. Unwritten pending entries are merged
            // back, and entries recorded after the drain are put on top, so they take precedence.
            if(!addedRemovedAttrs.isEmpty()) {
                synchronized (this) {
                    if (addedRemovedAttributes != null)
                        addedRemovedAttrs.putAll(addedRemovedAttributes);
                    addedRemovedAttributes = addedRemovedAttrs;
                }
            }
            logger.fatal("toDelta failed: " + t.getMessage(), t);
        }
    }
    
    @Override
    public void fromDelta(DataInput in) throws IOException, InvalidDeltaException {
        int resId = -1;
        try {
            // A flag 0 entry for an id not loaded here throws InvalidDeltaException and stops
            // processing; entries read before it stay applied.
            int size = in.readInt();
            long startTime = System.currentTimeMillis();
            
            for (int i = 0; i < size; ++i) {
                int addRemoveFlag = in.readInt();
                if (addRemoveFlag == 0) {
                    Integer attrId = DataSerializer.readObject(in);
                    AttributeCache existingAttrCache = mapAttrId2AttrCache.get(attrId);
                    if (existingAttrCache == null) {
                        String msg = "Did not find attribute cache for metricId: " + attrId + " resId: " + resId + " while performing fromDelta. So fromDelta not applied.";
                        logger.warn(msg);
                        throw new InvalidDeltaException(msg);
                    }
                    
                    resId = existingAttrCache.resourceId;
                    // The int after the id is read here and passed, together with the stream, to
                    // the cache's own fromDelta.
                    int status = in.readInt();
                    existingAttrCache.fromDelta(in, status);
                    mapAttrId2AttrCache.put(existingAttrCache.getAttributeId(), existingAttrCache);
                } else  if (addRemoveFlag == 1) {
                    AttributeCache attributeCache = DataSerializer.readObject(in);
                    resId = attributeCache.resourceId;
                    // A deserialized cache gets fixSymptomConditions before it becomes visible in
                    // the map.
                    attributeCache.fixSymptomConditions();
                    mapAttrId2AttrCache.put(attributeCache.getAttributeId(), attributeCache);
                } else {
                    assert addRemoveFlag == 2;
                    Integer attrId = DataSerializer.readObject(in);
                    // Removing an id that is not present changes nothing.
                    mapAttrId2AttrCache.remove(attrId);
                }
            }
            if(logger.isDebugEnabled()) 
                logger.debug("Time taken to read the object: " + (System.currentTimeMillis() - startTime) + "ms, attributes size: " + size + ", resId: " + resId);
        } catch(InvalidDeltaException ex)  {
            // InvalidDeltaException is rethrown unchanged. Any other Throwable is wrapped, so
            // callers see only InvalidDeltaException, carrying the resId of the last entry that
            // named a cache, or -1.
            throw ex;
        } catch(Throwable t)  {
            throw new InvalidDeltaException("fromDelta failed for resId: " + resId + ", message: " + t.getMessage(), t);
        }
    }
    
    /**
     * Counts returned by removeExpiredAttributeCaches when at least one cache was removed.
     */
    public static class RemovedAttributeCachesResult {
        public final int removedAttributeCachesCount;
        public final int canceledActiveAlarmsCount;
        public RemovedAttributeCachesResult(int removedAttributeCachesCount, int canceledActiveAlarmsCount) {
            this.removedAttributeCachesCount = removedAttributeCachesCount;
            this.canceledActiveAlarmsCount = canceledActiveAlarmsCount;
        }
    }
    
    /**
     * A cache expires when its last timestamp is nonzero and more than expTime older than the
     * current millisecond time. For example, now 10000, last 4000 and expTime 5000 give 6000 >
     * 5000, so the cache is removed; a last timestamp of 0 never expires.
     */
    public RemovedAttributeCachesResult removeExpiredAttributeCaches(ResourceCache resourceCache, long expTime) {
        assert (resourceCache != null);
        
        int removedAttributeCachesCount = 0;
        int canceledActiveAlarmsCount = 0;
        
        long currTime = System.currentTimeMillis();
        Iterator<AttributeCache> it = mapAttrId2AttrCache.values().iterator(); 
        while (it.hasNext()) {
            AttributeCache attrCache = it.next();
            if (attrCache.getLastTimestamp() != 0 && currTime - attrCache.getLastTimestamp() > expTime) {
                try {
                    canceledActiveAlarmsCount += attrCache.cancelAlarms(resourceCache.getLastTimestamp());
                } catch(Exception e){
                    logger.error("Could not cancel alarms of resource " + resourceCache.getResourceId() + " for metric " + attrCache.getMetricKey() + ", message: " + e.getMessage(), e);
                }
                // Reached even when alarm cancellation throws, so the cache is still removed and
                // recorded as a removal for the next delta.
                it.remove();
                removedAttributeCachesCount += 1;
                attributeCacheAddedOrDeleted(attrCache.getAttributeId(), false);
            }
        }
        
        // Returns null, without touching the statistics, when nothing expired.
        if (removedAttributeCachesCount > 0) {
            AnalyticsFastLoaderCache.Statistics.incrementNumberOfRemovedAttributeCaches(removedAttributeCachesCount);
            return new RemovedAttributeCachesResult(removedAttributeCachesCount, canceledActiveAlarmsCount);
        } else
            return null;
    }
    
    /**
     * Read-only view of the map's key set that reflects later adds and removes.
     */
    public Set<Integer> getLoadedMetricIds() {
        return Collections.unmodifiableSet(mapAttrId2AttrCache.keySet());
    }
}
