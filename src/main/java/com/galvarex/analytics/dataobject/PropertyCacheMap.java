/*
 * Keeps the property caches of one resource in two tiers: a replicated map of symptom-based
 * caches, and a transient, synchronized LRU of caches loaded on demand from HIS. Lookups try the
 * symptom-based map first, then the LRU, then optionally HIS. Properties that HIS did not return
 * go into a blacklist, so later lookups skip the query unless the caller forces it. add() marks
 * keys as new, so toDelta sends whole caches for them and only per-cache deltas for modified ones;
 * fromDelta reads the same format on the receiving side. Only resourceId and
 * symptomBasedProperties survive Java serialization, and the LRU is rebuilt empty.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.ResourcePropertyValue.PropertyValue;
import com.galvarex.alive.dbaccess.AnalyticsFastLoaderCache;
import com.galvarex.analytics.AnalyticsConfiguration;
import com.galvarex.analytics.AnalyticsMain;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.his.HisPersistenceConverter;
import com.vmware.statsplatform.persistence.his.IHisShardClient;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.ResourceProperty;
import com.vmware.statsplatform.persistence.resource.ResourcePropertyType;
import com.vmware.vcops.platform.common.AttributeKey;
import com.vmware.vcops.platform.common.MetricKeyReferences;
import com.vmware.vcops.controller.data.DataServiceContainer;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.geode.DataSerializer;
import org.apache.geode.Delta;
import org.apache.geode.InvalidDeltaException;
import org.apache.log4j.Logger;

/**
 * Implements the Geode Delta contract, so only changed symptom-based caches are sent after the
 * first full copy.
 */
public class PropertyCacheMap implements Delta, Serializable {
    private static final long serialVersionUID = 2989117486164721925L;

    private static final Logger logger = Logger.getLogger(PropertyCacheMap.class);

    private final int resourceId;
    /**
     * The only cache map that is serialized and carried in deltas. No method here removes entries
     * from it, so its caches are never evicted.
     */
    private Map<MetricKey, PropertyCache> symptomBasedProperties = new ConcurrentHashMap<MetricKey, PropertyCache>();
    /**
     * Keys added since the last toDelta. It is guarded by this instance's lock and stays null
     * while nothing is pending.
     */
    private transient Set<MetricKey> newSymptomBasedPropertyCaches = null;

    //LRU cache starts here
    private static int maxCacheSize = 100;
    /**
     * Transient, so it is null after deserialization until readObject rebuilds it. The
     * synchronizedMap wrapper makes single calls atomic, but iterating its views needs the map's
     * own lock, as getStatistics takes.
     */
    private transient Map<MetricKey, PropertyCache> lruCache = null;
    /**
     * Null until the first key is blacklisted. It is read and written only under this instance's
     * lock.
     */
    private transient Set<MetricKey> propertyBlackList;  //Properties which did not have data in HIS. So no need to query HIS again and again.
    //LRU cache finish here

    public PropertyCacheMap(int resId) {
        this.resourceId = resId;
        this.symptomBasedProperties = new ConcurrentHashMap<MetricKey, PropertyCache>();

        // maxCacheSize is static, so each new instance overwrites the size used by every instance,
        // including the budgets in the bulk get methods and the LRU that readObject rebuilds.
        AnalyticsConfiguration config = AnalyticsMain.analytics.getAnalyticsConfiguration();
        maxCacheSize = config.getLruPropertyCacheSize();
        lruCache = Collections.synchronizedMap(new LRUPropertyCache(maxCacheSize, resourceId));
    }

    /**
     * Adds a symptom based property cache and marks it as new for the next delta.
     */
    public void add(PropertyCache propertyCache) {
        // The key goes into the symptom-based tier, is queued as new for the next delta, and is
        // dropped from the LRU, so the same property is not held in both tiers through this path.
        symptomBasedProperties.put(propertyCache.getMetricKey(), propertyCache);
        addNewSymptomBasedPropertyCaches(propertyCache.getMetricKey());
        lruCache.remove(propertyCache.getMetricKey());  //remove from lru cache if it was already there
    }

    /**
     * Null keys are ignored, and the pending set is created lazily.
     */
    private void addNewSymptomBasedPropertyCaches(MetricKey attribute) {
        if (attribute == null) {
            return;
        }
        synchronized (this) {
            if (newSymptomBasedPropertyCaches == null) {
                newSymptomBasedPropertyCaches = new HashSet<MetricKey>();
            }
            newSymptomBasedPropertyCaches.add(attribute);
        }
    }

    /**
     * The set is swapped out under the lock, so an add() racing with toDelta lands in a fresh set
     * for the next delta. When nothing is pending it returns the immutable empty set, and toDelta
     * only removes from the set after checking it is non-empty.
     */
    private Set<MetricKey> getAndClearNewSymptomBasedPropertyCaches() {
        Set<MetricKey> newProps = null;
        synchronized (this) {
            newProps = newSymptomBasedPropertyCaches;
            newSymptomBasedPropertyCaches = null;
        }
        if (newProps == null) {
            return Collections.emptySet();
        }
        return newProps;
    }

    public void addToLRU(PropertyCache propertyCache) {
        // The previous value returned by put tells the statistics whether this load replaced an
        // existing LRU entry.
        PropertyCache exist = lruCache.put(propertyCache.getMetricKey(), propertyCache);
        AnalyticsFastLoaderCache.Statistics.incrementNumberOfLoadedPropertyCaches(1, exist != null);
        //Also remove it from blacklist if it exists there
        removeFromPropertyBlackList(propertyCache.getMetricKey());
    }

    /**
     * Returns the live set, not a copy, and returns null if nothing was ever blacklisted.
     */
    public synchronized Set<MetricKey> getPropertyBlackList() {
        return this.propertyBlackList;
    }

    public synchronized void clearPropertyBlackList() {
        if (propertyBlackList != null) {
            propertyBlackList.clear();
        }
    }

    /**
     * Creates the set on first use and adds every given key. Existing keys are left as they are.
     */
    private synchronized void addToPropertyBlackList(Collection<MetricKey>properties) {
        if (propertyBlackList == null) {
            propertyBlackList = new HashSet<>();
        }
        propertyBlackList.addAll(properties);
    }

    private synchronized void removeFromPropertyBlackList(MetricKey property) {
        if (propertyBlackList == null) {
            return;
        }
        if (propertyBlackList.remove(property)) {
            logger.info("Property:" + property + "removed from black list for resourceId:" + resourceId);
        }
    }

    /**
     * Checks both tiers and falls back to HIS on a miss. When goToHisAlways is true, a blacklisted
     * key is queried anyway.
     */
    public PropertyCache get(MetricKey metricKey, long lastTimestamp, boolean goToHisAlways) {
        PropertyCache cache = getInternal(metricKey, true, lastTimestamp, goToHisAlways);
        if (logger.isDebugEnabled()) {
            logger.debug(lruCache.toString());
        }
        return cache;
    }

    /**
     * Checks both tiers only and never reaches HIS, so lastTimestamp has no effect on this path.
     */
    public PropertyCache get(MetricKey metricKey, long lastTimestamp) {
        PropertyCache cache = getInternal(metricKey, false, lastTimestamp, false);
        if (logger.isDebugEnabled()) {
            logger.debug(lruCache.toString());
        }
        return cache;
    }

    /**
     * Checks both tiers only. update() uses it so that incoming values touch caches already held
     * and trigger no HIS load.
     */
    PropertyCache getFromCacheOnly(MetricKey metricKey) {
        return getInternal(metricKey, false, 0L, false);
    }

    /**
     * Lookup order is the symptom-based map, then the LRU, then HIS only if getFromHIS is set. A
     * HIS result is always kept in the LRU on this path.
     */
    private PropertyCache getInternal(MetricKey metricKey, boolean getFromHIS, long rcTimestamp, boolean goToHisAlways) {
        PropertyCache cache = symptomBasedProperties.get(metricKey);
        if (cache != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Got property cache from symptomBasedProperties. resourceId: " + resourceId + " property:" + metricKey.toString());
            }
            return cache;  //found in cache
        }
        cache = lruCache.get(metricKey);
        if (cache != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Got property cache from LRUcache. resourceId: " + resourceId + " property:" + metricKey.toString());
            }
            return cache;
        }

        //Will read from HIS and add to lru.
        if (getFromHIS) {
            if (logger.isDebugEnabled()) {
                logger.debug("Getting property cache from HIS to lru. resourceId: " + resourceId + " property:" + metricKey.toString());
            }
            return getPropertyCacheFromHIS(metricKey, rcTimestamp, true, goToHisAlways);
        }

        return null;
    }

    public PropertyCache getSymptomBasedPropertyCache(MetricKey property) {
        return symptomBasedProperties.get(property);
    }

    /**
     * Example: a blacklisted key with goToHisAlways false returns null at once, with no service
     * lookup and no HIS call.
     */
    private PropertyCache getPropertyCacheFromHIS(MetricKey metricKey, long timestamp, boolean keepInLru, boolean goToHisAlways) {
        synchronized (this) {
            if (!goToHisAlways && propertyBlackList != null && propertyBlackList.contains(metricKey)) {
                return null; //HIS did not know about property before. So don't query again.
            }
        }
        // If the resource has no document id, the method returns null without blacklisting the
        // key, so the next lookup tries again.
        IResourceDataCachingService resDataService = (IResourceDataCachingService)SpringService.getInstance().getBean(SpringService.Beans.DataService.LOCAL_CACHING);
        XDBDocumentID resourceDocId = resDataService.getIdByIntegerId(resourceId);
        if (resourceDocId == null) {
            logger.error("Resource doc id is null for resId while getting property cache from HIS. resId:" + resourceId);
            return null;
        }

        PropertyCache cache = null;
        // Fetches every property of the resource from HIS and keeps only the one whose metric key
        // matches.
        cache = createPropertyCache(resourceId, metricKey, timestamp);

        if (cache != null) {
            removeFromPropertyBlackList(cache.getMetricKey());
            if (keepInLru) {
                addToLRU(cache);
            }
        } else {
            StringBuilder blackListMsg = new StringBuilder();
            if (keepInLru) {  //Only blacklist when the result would have been kept in the LRU.
                addToPropertyBlackList(Collections.singleton(metricKey));
                blackListMsg.append(" --- adding to black list, creating HIS filter ");
            }
            if (logger.isDebugEnabled()) {
                logger.debug("HIS did not know about property:" + metricKey + " isProperty:" + metricKey.isProperty() + " for resourceId:" + resourceId + blackListMsg.toString());
            }
        }

        return cache;
    }

    /**
     * Updates the cached properties with the given new values.
     */
    public boolean update(Map<MetricKey, PropertyValue> properties) {
        // Null or empty input returns false without touching any cache.
        if (properties == null || properties.isEmpty()) {
            return false;
        }
        boolean isModified = false;
        Entry<MetricKey, PropertyValue> entry = null;
        for (Iterator<Entry<MetricKey, PropertyValue>> itr = properties.entrySet().iterator(); itr.hasNext();) {
            entry = itr.next();
            MetricKey metricKey = entry.getKey();
            // Properties with no cache in either tier are skipped silently. HIS is not consulted
            // here.
            PropertyCache propCache = getFromCacheOnly(metricKey);
            if (propCache != null) {
                PropertyValue propVal = entry.getValue();
                // The kind of value used comes from the cache class. A value of the wrong kind
                // logs a warning, leaves the cache unchanged and does not set isModified.
                if (propCache instanceof NumericPropertyCache) {
                    if (propVal.value != null) {
                        ((NumericPropertyCache) propCache).update(propVal.timestamp, propVal.value);
                        isModified = true;
                    } else {
                        logger.warn("Property cache = " + metricKey + " for resource id = " + resourceId
                                + " is defined as numeric property but received proprty change with numeric value = " + propVal.value
                                + " and string value = " + propVal.stringValue);
                    }
                } else {
                    // This check only runs when JVM assertions are enabled. Otherwise any
                    // non-numeric cache takes the string branch.
                    assert (propCache instanceof StringPropertyCache);
                    if (propVal.stringValue != null) {
                        propCache.update(propVal.timestamp, propVal.stringValue);
                        isModified = true;
                    } else {
                        logger.warn("Property cache = " + metricKey + " for resource id = " + resourceId
                                + " is defined as string property but received proprty change with string value = " + propVal.stringValue
                                + " and numeric value = " + propVal.value);
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Property cache = " + metricKey + " for resource id = " + resourceId + " updated with value : " + propVal);
                }
            }
        }
        // True when at least one cache accepted a value.
        return isModified;
    }

    /**
     * Returns the property caches in the given set of symptomBased attributes and properties.
     */
    public Map<MetricKey, PropertyCache> get(Set<AttributeKey> attrKeys, Set<MetricKey>propertyKeys, long timestamp) {

        // gotoLRU stays true unless a request is larger than maxCacheSize. When false, results are
        // not stored in the LRU and misses are not blacklisted.
        boolean gotoLRU = true;
        // Returns null, not an empty map, when both key sets are null or empty.
        if ((attrKeys == null || attrKeys.isEmpty()) && (propertyKeys == null || propertyKeys.isEmpty())) {
            return null;
        }

        Map<MetricKey, PropertyCache> cachesToReturn = new HashMap<MetricKey, PropertyCache>();
        Set<MetricKey> toFetchFromDb = null;
        int lruCacheHits = 0;

        // The property-key branch runs only when attrKeys is empty. When attrKeys is given,
        // propertyKeys is never read, and the HIS pass below matches on attribute keys alone.
        boolean symptomBasedNotFound = (gotoLRU && (attrKeys == null || attrKeys.isEmpty()));
        if (symptomBasedNotFound) {
            assert (propertyKeys != null && !propertyKeys.isEmpty());
            // Example: with maxCacheSize 100 and 150 property keys, all 150 go to toFetchFromDb,
            // neither tier is checked, the results are not kept in the LRU, and the misses are not
            // blacklisted.
            if (propertyKeys.size() > maxCacheSize) {
                gotoLRU = false; //No point going to LRU. All would have to be fetched from db
                if (toFetchFromDb == null) {
                    toFetchFromDb = new HashSet<MetricKey>();
                }
                toFetchFromDb.addAll(propertyKeys);
            }
            if (gotoLRU) {
                for (MetricKey metricKey : propertyKeys) {
                    PropertyCache cache =  symptomBasedProperties.get(metricKey);
                    if (cache != null) {
                        cachesToReturn.put(metricKey, cache);  //found in cache
                    } else {
                        cache = lruCache.get(metricKey);
                        if (cache != null) {
                            lruCacheHits++;
                            cachesToReturn.put(metricKey, cache);  //found in cache
                        } else { //will get from HIS
                            // Blacklisted keys are not queued for HIS, so they are simply absent
                            // from the result map.
                            synchronized (this) {
                                if (propertyBlackList == null || !propertyBlackList.contains(metricKey)) {
                                    if (toFetchFromDb == null) {
                                        toFetchFromDb = new HashSet<MetricKey>();
                                    }
                                    toFetchFromDb.add(metricKey);
                                }
                            }
                        }
                    }
                }
            }
        }

        if ((toFetchFromDb != null && !toFetchFromDb.isEmpty()) || (attrKeys != null && !attrKeys.isEmpty())) { //will get from HIS
            // A large attribute-key set disables LRU storage in the same way a large property-key
            // set does above.
            if (attrKeys != null && attrKeys.size() > maxCacheSize) {
                gotoLRU = false; //Will fill up the cache;
            }
            // Budget for new LRU entries. Example: maxCacheSize 100 with 30 LRU hits leaves room
            // for 70 loaded caches; from the 71st on, caches are returned but not stored. The
            // counter keeps falling below zero, but keepInLru stays false once it has reached
            // zero.
            int numPropToCache = maxCacheSize - lruCacheHits;
            boolean keepInLru = gotoLRU;
            IResourceDataCachingService resDataService = (IResourceDataCachingService)SpringService.getInstance().getBean(SpringService.Beans.DataService.LOCAL_CACHING);
            XDBDocumentID resourceDocId = resDataService.getIdByIntegerId(resourceId);
            if (resourceDocId == null) {
                logger.error("Resource doc id is null for resId while getting property cache from HIS. resId:" + resourceId);
                return null;
            }

            // A single HIS call returns every property of the resource, and the loop filters them
            // against the requested keys.
            IHisShardClient hisDataClient = AnalyticsMain.analytics.getDataServiceContainer().getHisShardClient();
            Collection<ResourceProperty> props = HisPersistenceConverter.getForIdAndConvert(resourceId,
                    hisDataClient.retrieveResourcePropertiesByIntIDs(Collections.singleton(resourceId)));
            if (props != null && !props.isEmpty()) {
                for (ResourceProperty prop : props) {
                    String propertyName = prop.getPropertyName();
                    MetricKey propMetricKey = MetricKeyReferences.getMetricKey(propertyName);
                    boolean satisfiesAttrKeysCriteria = false;
                    if (attrKeys != null && !attrKeys.isEmpty()) {
                        AttributeKey propAttrKey = new AttributeKey(propMetricKey);
                        satisfiesAttrKeysCriteria = attrKeys.contains(propAttrKey);
                    }
                    // Removing matched keys from toFetchFromDb leaves behind only the keys HIS did
                    // not return. An attribute-key match is accepted whether or not its key was
                    // queued.
                    if (!satisfiesAttrKeysCriteria && (toFetchFromDb == null || !toFetchFromDb.remove(propMetricKey))) {
                        continue;
                    }
                    if (numPropToCache == 0) {
                        if (keepInLru) {
                            logger.warn("Returning property cache but not keeping them in LRU as LRU max is reached. maxCacheSize:" + maxCacheSize + ", lruCacheHits" + lruCacheHits +", current lru size:" + lruCache.size());
                        }
                        keepInLru = false;
                    }
                    PropertyCache propCache = createPropertyCache(prop, timestamp);
                    cachesToReturn.put(propMetricKey, propCache);
                    if (keepInLru) {
                        addToLRU(propCache);
                    }
                    numPropToCache--;
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug(lruCache.toString());
            }
        }

        // The keys still left over are the ones HIS lacked. They are blacklisted only on the LRU
        // path.
        if (gotoLRU && toFetchFromDb != null && !toFetchFromDb.isEmpty()) {
            //All the properties not found will be in toFetchFromDb;
            addToPropertyBlackList(toFetchFromDb);
        }
        if (!gotoLRU) {
            logger.info("Property caches get called for a large set of properties; serviced from HIS, and not from cache. "
                    + "attrKey.size :" + (attrKeys == null ? 0 : attrKeys.size()) + " propertyKeys.size: " + (propertyKeys == null ? 0 : propertyKeys.size()));
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Property cache map of resource: " + resourceId + " blacklist:" + propertyBlackList + ", toFetchFromDb:" + toFetchFromDb);
        }
        return cachesToReturn;
    }

    /**
     * Unlike the attribute-based get, this method checks no blacklist, because every miss is
     * fetched with goToHisAlways set to true.
     */
    public Collection<PropertyCache> get(Set<MetricKey> properties, long timestamp) {
        List<PropertyCache> cachesToReturn = new ArrayList<PropertyCache>();
        List<MetricKey> notInLru = new ArrayList<MetricKey>();
        int symptomBasedHits = 0, lruCacheHits = 0;
        for (MetricKey metricKey : properties) {
            PropertyCache cache =  symptomBasedProperties.get(metricKey);
            if (cache != null) {
                symptomBasedHits++;
                cachesToReturn.add(cache);  //found in cache
            } else {
                cache = lruCache.get(metricKey);
                if (cache != null) {
                    lruCacheHits++;
                    cachesToReturn.add(cache);  //found in cache
                } else { //will get from HIS
                    notInLru.add(metricKey);
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("get(Set<prop>):: ResourceId:" + resourceId + ", Total properties queried:" + properties.size() + ", SymptomBased hits:" + symptomBasedHits + ", LruCacheHits:" + lruCacheHits + ", NotInLru size:" + notInLru.size() + ", Max lru cache size:" + maxCacheSize + ", Current lru cache size:" +lruCache.size());
        }
        // Same budget as in the attribute-based get, but it is reduced only for misses that HIS
        // actually returns. A null result uses no space.
        int numPropToCache = maxCacheSize - lruCacheHits;
        boolean keepInLru = true;
        for (MetricKey metricKey : notInLru) {
            if (numPropToCache == 0) {
                if (keepInLru) {
                    logger.warn("Returning property cache but not keeping them in LRU as LRU max is reached. maxCacheSize:" + maxCacheSize + ", lruCacheHits" + lruCacheHits +", current lru size:" + lruCache.size());
                }
                keepInLru = false;
            }
            // Each miss makes its own service lookup and its own full HIS retrieval for the
            // resource. Once the budget reaches zero, keepInLru is false, so a HIS miss is no
            // longer blacklisted either.
            PropertyCache cache = getPropertyCacheFromHIS(metricKey, timestamp, keepInLru, true);
            if (cache != null) {
                cachesToReturn.add(cache);
                numPropToCache--;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug(lruCache.toString());
        }
        return cachesToReturn;
    }

    private PropertyCache createPropertyCache(int resourceId, MetricKey metricKey, long timestamp) {
        // Builds a new DataServiceContainer on every call, while the attribute-based get uses the
        // container held by AnalyticsMain.
        IHisShardClient hisDataClient = new DataServiceContainer().getHisShardClient();
        Collection<ResourceProperty> props = HisPersistenceConverter.getForIdAndConvert(resourceId,
                hisDataClient.retrieveResourcePropertiesByIntIDs(Collections.singleton(resourceId)));
        // Returns null both when HIS returns nothing and when no property matches the key.
        if (props == null) {
            return null;
        }
        for (ResourceProperty prop : props) {
            MetricKey propMetricKey = MetricKeyReferences.getMetricKey(prop.getPropertyName());
            if (propMetricKey.equals(metricKey)) {
                return createPropertyCache(prop, timestamp);
            }
        }
        return null;
    }

    private PropertyCache createPropertyCache(ResourceProperty prop, long timestamp) {
        assert (prop != null);
        PropertyCache propertyCache = null;
        MetricKey propMetricKey = MetricKeyReferences.getMetricKey(prop.getPropertyName());

        // Only the NUMBER type gives a numeric cache, and every other type is stored as a string
        // cache.
        if (prop.getPropertyType() == ResourcePropertyType.NUMBER) {
            propertyCache = new NumericPropertyCache(resourceId, propMetricKey);
        } else {
            propertyCache = new StringPropertyCache(resourceId, propMetricKey);
        }
        // The cache is seeded with the value from HIS at the caller's timestamp, not at a time
        // read from HIS.
        propertyCache.update(timestamp, prop.getPropertyValue());

        return propertyCache;
    }
    /**
     * Returns live views of the concurrent map, which change as caches are added.
     */
    public Collection<PropertyCache> getSymptomBasedProperties() {
        return symptomBasedProperties.values();
    }
    public Set<MetricKey> getSymptomBasedPropertyNames() {
        return symptomBasedProperties.keySet();
    }

    /**
     * Returns the key view of the synchronized LRU, so a caller that iterates it must hold the
     * map's lock.
     */
    public Set<MetricKey> getPropertiesInLru() {
        return this.lruCache.keySet();
    }
    /**
     * Adds the sizes of both tiers without checking for keys present in both.
     */
    public int size() {
        return symptomBasedProperties.size() + lruCache.size();
    }
    /**
     * Serialization failures are logged and swallowed here. readObject, by contrast, rethrows.
     */
    private void writeObject(ObjectOutputStream out) {
        try {
            out.defaultWriteObject();
        } catch (Throwable t) {
            logger.fatal("writeObject failed: " + t.getMessage(), t);
        }
    }

    /**
     * Recreates the lruCache as a synchronized LRUPropertyCache using
     * maxCacheSize and resourceId, and rebuilds symptomBasedProperties
     * as a new concurrent hash map keyed by each cache's metric key.
     *
     * @param in The {@link ObjectInputStream} to read from.
     */
    private void readObject(ObjectInputStream in) {
        try {
            in.defaultReadObject();
            // lruCache is always null here because it is transient. It is rebuilt with the current
            // static maxCacheSize, while the blacklist and the pending set stay null until first
            // use.
            if (lruCache == null) {
                lruCache = Collections.synchronizedMap(new LRUPropertyCache(maxCacheSize, resourceId));
            }
            // Each entry is re-keyed by its cache's own metric key in a fresh concurrent map.
            Map<MetricKey, PropertyCache> symptomBasedPropertiesTmp = symptomBasedProperties;
            symptomBasedProperties = new ConcurrentHashMap<MetricKey, PropertyCache>();
            for (PropertyCache propertyCache : symptomBasedPropertiesTmp.values()) {
                symptomBasedProperties.put(propertyCache.getMetricKey(), propertyCache);
            }
        } catch (Throwable t) {
            // Failures are logged and rethrown, so a partly initialised instance is not handed
            // out.
            logger.fatal("readObject failed: " + t.getMessage(), t);
            throw new IllegalStateException("readObject failed: " + t.getMessage(), t);
        }
    }
    @Override
    public boolean hasDelta() {
        for (PropertyCache propertyCache : symptomBasedProperties.values()) {
            if (propertyCache.isModified()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the modified caches in the symptom-based tier, using the same test as hasDelta.
     */
    public int getDeltaCount(){
        int result = 0;
        for (PropertyCache propertyCache : symptomBasedProperties.values()) {
            if (propertyCache.isModified()) {
                ++result;
            }
        }
        return result;
    }

    @Override
    public void fromDelta(DataInput in) {
        int resId = -1;
        try {
            int size = in.readInt();
            long startTime = System.currentTimeMillis();
            for(int i = 0; i < size; i++) {
                if(in.readBoolean()) {
                    PropertyCache propertyCache = (PropertyCache)DataSerializer.readObject(in);
                    // resId is kept only for log and error messages and stays -1 until the first
                    // entry is read.
                    resId = propertyCache.resourceId;
                    // Whole caches get fixSymptomConditions before they are stored, and this
                    // replaces any cache already held under the same key.
                    propertyCache.fixSymptomConditions();
                    symptomBasedProperties.put(propertyCache.getMetricKey(), propertyCache);
                } else {
                    MetricKey propMetricKey = (MetricKey)DataSerializer.readObject(in);
                    PropertyCache existingPropCache = symptomBasedProperties.get(propMetricKey);
                    int status = in.readInt();
                    // A delta for a cache this side does not hold cannot be applied, so it is
                    // reported as InvalidDeltaException, which the catch below rethrows unchanged.
                    if (existingPropCache == null) {
                        logger.warn("fromDelta did not find property cache for property:" + propMetricKey + " resId: " + resId + " and primary node sent delta. fromDelta not applied.");
                        throw new InvalidDeltaException("fromDelta did not find property cache for property:" + propMetricKey + " resId: " + resId + " and primary node sent delta");
                    }
                    resId = existingPropCache.resourceId;
                    existingPropCache.fromDelta(in, status);
                    symptomBasedProperties.put(existingPropCache.getMetricKey(), existingPropCache);
                }
            }
            logger.debug("Time taken to read the object - " + (System.currentTimeMillis()  - startTime) + " Properties size - " + size + " resid:" + resId);
        } catch(InvalidDeltaException ex) {
            throw ex;
        } catch(Throwable t) {
            // Any other failure is wrapped in InvalidDeltaException with the resource id and the
            // cause.
            throw new InvalidDeltaException("fromDelta failed for resId:" + resId + " Message:" + t.getMessage(), t);
        }
    }

    @Override
    public void toDelta(DataOutput out) {
        // The pending set is taken before the try block, so the catch block can re-queue keys that
        // were not sent.
        Set<MetricKey> tempNewPropertyCaches = getAndClearNewSymptomBasedPropertyCaches();
        try {
            List<PropertyCache> modifiedProperties = new ArrayList<>(symptomBasedProperties.size());
            for (PropertyCache propertyCache : symptomBasedProperties.values()) {
                // An entry is sent when its cache is modified or its key is pending as new. The
                // count written next must match the entries that follow.
                if (propertyCache.isModified() || tempNewPropertyCaches.contains(propertyCache.getMetricKey())) {
                    modifiedProperties.add(propertyCache);
                }
            }
            out.writeInt(modifiedProperties.size());
            long startTime = System.currentTimeMillis();
            int resId = -1;
            for (PropertyCache propertyCache : modifiedProperties) {
                resId = propertyCache.resourceId;
                // For a new key the flag is cleared before the whole object is written, so the
                // copy is sent with no status set. For a delta the cache's toDelta writes first
                // and the flag is cleared after, because toDelta needs the status.
                if (!tempNewPropertyCaches.isEmpty() && tempNewPropertyCaches.contains(propertyCache.getMetricKey())) {
                    out.writeBoolean(true);
                    propertyCache.clearGemFireDeltaStatusFlag();
                    DataSerializer.writeObject(propertyCache, out);
                    // Removing each sent key leaves only the unsent ones for the catch block to
                    // re-queue.
                    tempNewPropertyCaches.remove(propertyCache.getMetricKey());
                } else {
                    out.writeBoolean(false);
                    DataSerializer.writeObject(propertyCache.getMetricKey(), out);
                    propertyCache.toDelta(out);
                    propertyCache.clearGemFireDeltaStatusFlag();
                }
            }
            logger.debug("Time taken to write the object - " + (System.currentTimeMillis()  - startTime) + " Properites size - " + modifiedProperties.size() + " resid:" + resId);
        } catch(Throwable t) {
            //Re-register the new property caches that were not sent so the next delta carries them.
            if (!tempNewPropertyCaches.isEmpty()) {
                // Failures are logged, not rethrown, and part of the output may already be
                // written.
                for (MetricKey key : tempNewPropertyCaches) {
                    addNewSymptomBasedPropertyCaches(key);
                }
            }

            logger.fatal("toDelta failed: " + t.getMessage(), t);
        }
    }

    /**
     * Counters for numeric and string caches in each tier, filled by getStatistics.
     */
    public static class Statistics {
        public int stringProperties = 0;
        public int numericProperties = 0;
        public int lruStringProperties = 0;
        public int lruNumericProperties = 0;
    }

    public Statistics getStatistics() {
        PropertyCacheMap.Statistics result = new PropertyCacheMap.Statistics();
        if (! this.symptomBasedProperties.isEmpty()) {
            Collection<PropertyCache> values = this.symptomBasedProperties.values();
            for (PropertyCache value : values) {
                if (value instanceof NumericPropertyCache) {
                    result.numericProperties++;
                } else {
                    result.stringProperties++;
                }
            }
        }
        // The lock on the synchronized map is held while its values view is iterated, so no LRU
        // change can interleave with the count.
        synchronized (this.lruCache) {
            if (! this.lruCache.isEmpty()) {
                Collection<PropertyCache> values = this.lruCache.values();
                for (PropertyCache value : values) {
                    if (value instanceof NumericPropertyCache) {
                        result.lruNumericProperties++;
                    } else {
                        result.lruStringProperties++;
                    }
                }
            }
        }
        return result;
    }
}
