/*
 * Builds in-memory lookup tables for a fixed set of resources: the symptom definitions assigned to
 * them and, optionally, their property values. doLoad runs loadSymptomDefinitionMap first, because
 * the property pass reads resourceToSymptomIdMap and symptomDefinitionMap to decide which
 * properties each resource's symptoms need. The property pass runs only when both the analytics
 * configuration flag and the constructor's loadProperties flag are true. Results are kept in maps
 * keyed by UUID, integer resource id and symptom id. The instance getters assert that the cache
 * has been loaded before they read those maps.
 */
package com.galvarex.alive.dbaccess;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.ResourcePropertyValue;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.dbaccess.loaderdata.LoaderPropertyData;
import com.galvarex.analytics.AnalyticsConfiguration;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.NumericPropertyCache;
import com.vmware.statsplatform.persistence.his.HisPersistenceConverter;
import com.vmware.statsplatform.persistence.his.IHisShardClient;
import com.vmware.statsplatform.persistence.metadata.PowerState;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttribute;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.statsplatform.persistence.resource.ResourceProperty;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentPartitionedCache;
import com.vmware.vcops.analytics.symptomdef.SymptomDefinitionCache;
import com.vmware.vcops.analytics.symptomdef.SymptomDefinitionInfo;
import com.vmware.vcops.controller.data.DataServiceContainer;
import com.vmware.vcops.platform.common.MetricKeyReferences;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;

/**
 * Loads a cache of maps for the following caches for the set of application resources:
 * (1) symptom definition map - this is a subsection of symptom def for relevant assignments
 * (2) monitored property values - properties/key attributes and their values needed for the local symptoms
 */
public class SymptomDefAndPropCacheAsyncLoader extends CacheAsyncLoaderBase {
    private static final Logger logger = Logger.getLogger(SymptomDefAndPropCacheAsyncLoader.class);

    /**
     * Looked up with keys made of the adapter kind, resource kind and attribute joined by '|'; the
     * constructor asserts it is non-null.
     */
    private final Map<String, ResourceKindAttribute> resourceKindAttributes;
    /**
     * The caller's switch for the property pass; it is ANDed with the configuration flag, so it
     * cannot force the pass on by itself.
     */
    private final boolean loadProperties;

    /** Properties referenced by the assigned symptoms, per resource UUID */
    private final Map<UUID, Map<MetricKey, ResourceProperty>> resPropertyValueMap = new HashMap<UUID, Map<MetricKey, ResourceProperty>>();

    /**
     * Key-attribute and power-state values per integer resource id, stored only for resources
     * where at least one such property matched.
     */
    private final Map<Integer, ResourcePropertyValue> keyPropertyValues = new HashMap<Integer, ResourcePropertyValue>();
    /**
     * Stores the set returned by the assignment cache for each resource; resources with no
     * assignment get no entry.
     */
    private final Map<Integer, Set<String>> resourceToSymptomIdMap = new HashMap<Integer, Set<String>>();	// Map Resources to assigned Symptom IDs
    /**
     * Holds only definitions whose id is assigned to at least one loaded resource and is found in
     * the definition cache.
     */
    private final Map<String, SymptomDefinitionInfo> symptomDefinitionMap = new HashMap<String, SymptomDefinitionInfo>();

    /**
     * resourceKindAttributes is kept by reference.
     */
    public SymptomDefAndPropCacheAsyncLoader(Map<Integer, AnalyticsFastLoaderCache.ResourceInfo> resourceInfos, Map<String, ResourceKindAttribute> resourceKindAttributes,
            ExecutorService executorService, boolean loadProperties) {
        super(resourceInfos, executorService);
        assert(resourceKindAttributes != null);
        this.resourceKindAttributes = resourceKindAttributes;
        this.loadProperties = loadProperties;
    }

    @Override
    protected void doLoad() {
        loadSymptomDefAndPropCaches();
    }

    private void loadSymptomDefAndPropCaches() {
        loadSymptomDefinitionMap();
        AnalyticsConfiguration anConfig = AnalyticsMain.analytics.getAnalyticsConfiguration();
        boolean loadPropertyCachesEnabled = anConfig.isLoadPropertyCachesEnabled();
        // If either flag is false, keyPropertyValues and resPropertyValueMap stay empty, so
        // getResourceProperty returns null for every UUID.
        if(loadPropertyCachesEnabled && loadProperties) {
            loadMonitoredPropertyValues();
        }
    }

    /**
     * Loads a map of symptom definition by ID
     */
    private void loadSymptomDefinitionMap() {
        logger.info("loadSymptomDefinitionMap started");

        // The union of ids across all resources, so each shared definition is fetched only once.
        Set<String> symptomIdsAll = new HashSet<String>();
        long time = System.currentTimeMillis();
        // Create a local in-memory Map of Resource IDs and Symptom IDs
        for(Integer resIntId: resourceInfos.keySet()) {
            // Get the array of symptoms IDs for this resource
            Set<String> symptomIds = AlertSymptomAssignmentPartitionedCache.getInstance().getSymptomIDs(resIntId);
            // Resources with no assignments are skipped here, which is why later lookups in
            // resourceToSymptomIdMap can return null.
            if(symptomIds == null) {
                continue;
            }
            // A set of all symptom IDs
            symptomIdsAll.addAll(symptomIds);
            // Map the symptomIds for this resource ID
            resourceToSymptomIdMap.put(resIntId, symptomIds);
        }
        logger.debug("loadSymptomDefinitionMap ids took " + (System.currentTimeMillis()-time) + " ms.");

        time = System.currentTimeMillis();
        // Make the map for symptom definitions
        for (String symptomId: symptomIdsAll) {
            SymptomDefinitionInfo symDef = SymptomDefinitionCache.getInstance().getSymptomDefinitionInfo(symptomId);
            // Ids with no definition in the cache are dropped, so getSymptomDefinitionFromCache
            // returns null for them.
            if(symDef == null) {
                continue;
            }
            symptomDefinitionMap.put(symptomId, symDef);
        }
        logger.debug("loadSymptomDefinitionMap defInfo took " + (System.currentTimeMillis()-time) + " ms.");
        logger.info("loadSymptomDefinitionMap finished");
    }

    /**
     * Loads a map of monitored properties for each resource
     */
    private void loadMonitoredPropertyValues() {
        logger.info("loadMonitoredPropertyValues started");
        // One pass collects every UUID for the bulk property fetch and the distinct
        // adapter/resource kind pairs, so the power-state lookup runs once per kind rather than
        // once per resource.
        final List<UUID> resIds = new ArrayList<UUID>(resourceInfos.size());
        final Set<ResourceKindKey> resKndKeys = new HashSet<ResourceKindKey>();

        for (AnalyticsFastLoaderCache.ResourceInfo resource : resourceInfos.values())  {
            ResourceKindKey resKndKey = new ResourceKindKey(resource.cachedData.getAdapterKind(), resource.cachedData.getResourceKind());
            resKndKeys.add(resKndKey);
            resIds.add(resource.cachedData.getUuid());
        }
        long time = System.currentTimeMillis();
        DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
        IAdapterKindDescribeDataService describeDataService = dataServiceContainer.getDescribeDataService();
        Map<ResourceKindKey, MetricKey> resKndKeyPowerStateAttrs = new HashMap<ResourceKindKey, MetricKey>(resKndKeys.size());
        for (ResourceKindKey resKndKey : resKndKeys) {
            PowerState resourceKindPowerState = describeDataService.getResourceKindPowerState(resKndKey);
            // Kinds without a power state are left out of the map, so their resources get a null
            // alias and only key attributes qualify below.
            if (resourceKindPowerState != null) {
                resKndKeyPowerStateAttrs.put(resKndKey, resourceKindPowerState.getAlias());
            }
        }
        logger.debug("loadMonitoredPropertyValues:powerStates took " + (System.currentTimeMillis()-time) + " ms.");

        time = System.currentTimeMillis();
        IHisShardClient hisDataClient = AnalyticsMain.analytics.getDataServiceContainer().getHisShardClient();
        // A single bulk request fetches the properties of all resources, converted to a map from
        // UUID to property collection.
        Map<UUID, Collection<ResourceProperty>> valMap = HisPersistenceConverter.convert(
                hisDataClient.retrieveResourcePropertiesByUUIDs(resIds));
        logger.debug("loadMonitoredPropertyValues:retrieveResourcePropertiesByUUIDs took " + (System.currentTimeMillis()-time) + " ms.");

        time = System.currentTimeMillis();
        Integer resIntId;
        UUID resUuid;
        for (AnalyticsFastLoaderCache.ResourceInfo resInfo : resourceInfos.values()) {
            resIntId = resInfo.cachedData.getIntId();
            resUuid = resInfo.cachedData.getUuid();
            ResourceKindKey resKndKey = new ResourceKindKey(resInfo.cachedData.getAdapterKind(), resInfo.cachedData.getResourceKind());
            MetricKey powerStateAttrAlias = resKndKeyPowerStateAttrs.get(resKndKey);
            Collection<ResourceProperty> resourceProperties = valMap.get(resUuid);

            // Resources with no stored properties add entries to neither output map.
            if(resourceProperties == null || resourceProperties.isEmpty()) {
                continue;
            }

            // Create a set of properties and key attributes
            Set<String> symptomIds = resourceToSymptomIdMap.get(resIntId);
            Set<LoaderPropertyData> propertyListwithSymptomDef = new HashSet<LoaderPropertyData>();
            // Resources without symptom assignments have no entry in the map
            if(symptomIds != null) {
                for(String symptomId: symptomIds) {
                    SymptomDefinitionInfo sympDef = symptomDefinitionMap.get(symptomId);
                    // Symptom ids whose definition was dropped earlier contribute no properties.
                    if(sympDef != null) {
                        propertyListwithSymptomDef.addAll(sympDef.getRuleProperties());
                    }
                }
            }
            // Reduces the rule properties to their metric keys so each stored property can be
            // matched by key.
            Set<MetricKey> propNames = new HashSet<MetricKey>();
            for(LoaderPropertyData propData: propertyListwithSymptomDef) {
                propNames.add(propData.getProperty());
            }
            ResourceKey resourceKey = resInfo.cachedData.getResourceKey();
            // For adapter kind A, resource kind K and attribute x, the lookup key below becomes
            // "A|K|x".
            String resourceKindAttrPrefix = resourceKey.getAdapterKind() + "|" + resourceKey.getResourceKind() + "|";
            ResourcePropertyValue resourcePropertyValue = new ResourcePropertyValue();
            HashMap<MetricKey, ResourceProperty> filteredVals = new HashMap<MetricKey, ResourceProperty>();
            for (ResourceProperty property : resourceProperties) {
                String propertyValue = property.getPropertyValue();
                MetricKey metricKey = MetricKeyReferences.getMetricKey(property.getPropertyName());
                metricKey.setProperty(true);
                // let's find out whether metricKey attribute is keyAttribute or Property
                String propertyKey = resourceKindAttrPrefix + metricKey.getAttribute();
                ResourceKindAttribute resourceKindAttribute = resourceKindAttributes.get(propertyKey);
                // A value is kept as key-property data only if the attribute is described for this
                // kind and is either a key attribute or this kind's power-state alias. STRING
                // types keep the raw text, and all other types go through stringValueToNumber;
                // both are stored with timestamp 0.
                if (resourceKindAttribute != null
                        && (resourceKindAttribute.isKeyAttribute() || metricKey.equals(powerStateAttrAlias))) {
                    CommonConstants.DataType dataType = resourceKindAttribute.getDataType();
                    if (dataType == CommonConstants.DataType.STRING) {
                        resourcePropertyValue.addPropertyValue(resIntId, metricKey, 0L, propertyValue);
                    } else {
                        Double value = stringValueToNumber(resourceKey.getAdapterKind(), metricKey, propertyValue);
                        resourcePropertyValue.addPropertyValue(resIntId, metricKey, 0L, value);
                    }
                }

                // This check is independent of the key-attribute check, so a property referenced
                // by one of this resource's symptom rules can land in both maps.
                if(propNames.contains(metricKey)) {
                    filteredVals.put(metricKey, property);
                }
            }

            // Empty results are not stored, so lookups return null rather than an empty value or
            // map.
            if(!resourcePropertyValue.isEmpty()) {
                keyPropertyValues.put(resIntId, resourcePropertyValue);
            }

            if(!filteredVals.isEmpty()) {
                resPropertyValueMap.put(resUuid, filteredVals);
            }
        }
        logger.debug("loadMonitoredPropertyValues:iteration by resources took " + (System.currentTimeMillis()-time) + " ms.");
        logger.info("loadMonitoredPropertyValues finished");
    }

    /**
     * Convert special values of unlimited to numbers
     * Special values of unlimited: -1
     */
    public static Double stringValueToNumber(String adapterKind, MetricKey metricKey, String stringValue) {
        // Returns null for a null string and for any unparsable string outside the special case.
        // For example, "2.5" gives 2.5, while "Unlimited" gives -1.0 only when the metric is in
        // NumericPropertyCache.limitedMetrics and the adapter kind equals VMWARE, ignoring case.
        Double value = null;
        try {
            if (stringValue != null) {
                value = Double.parseDouble(stringValue);
            }
        } catch (NumberFormatException e) {
            if ("Unlimited".equals(stringValue)
                    && NumericPropertyCache.limitedMetrics.contains(metricKey)
                    && "VMWARE".equalsIgnoreCase(adapterKind)) {
                value = -1.0;
            }
        }
        return value;
    }

    /**
     * @return the symptom-relevant properties of the resource with the given UUID
     */
    public Map<MetricKey, ResourceProperty> getResourceProperty(UUID resUuid) {
        // Returns null if the property pass did not run, the resource had no stored properties, or
        // none of its properties are referenced by its symptoms.
        assert(resUuid != null);
        assertCacheLoaded();

        return resPropertyValueMap.get(resUuid);
    }

    /**
     * Converts one resource's cached key-property values into LoaderPropertyData, each carrying
     * its last value as text. An attribute is found only when resourceKindId + "|" + attribute
     * matches a key built during loading from the adapter and resource kind. Returns an empty set
     * when nothing was cached.
     */
    public Set<LoaderPropertyData> getResourceKeyAttributes(String resourceKindId, int resourceId) {
        Set<LoaderPropertyData> loaderPropertyDataSet = new HashSet<LoaderPropertyData>();
        ResourcePropertyValue resourcePropertyValue = getKeyPropertyValue(resourceId);
        if (resourcePropertyValue != null) {
            Map<Integer,Map<MetricKey, ResourcePropertyValue.PropertyValue>> propertyValuesMap = resourcePropertyValue.getPropertyValues();
            if(resourcePropertyValue != null) {
                // Values were stored under the resource's integer id inside ResourcePropertyValue,
                // so the same id is used to read them here.
                Map<MetricKey, ResourcePropertyValue.PropertyValue> map = propertyValuesMap.get(resourceId);
                if(map == null){
                    return Collections.emptySet();
                }
                String resourceKindIdPrefix = resourceKindId + "|";
                for (Map.Entry<MetricKey, ResourcePropertyValue.PropertyValue> e : map.entrySet()) {
                    MetricKey metricKey = e.getKey();
                    String propertyKey = resourceKindIdPrefix + metricKey.getAttribute();
                    ResourceKindAttribute resourceKindAttribute = resourceKindAttributes.get(propertyKey);
                    // Attributes not described in resourceKindAttributes are skipped.
                    if (resourceKindAttribute != null) {
                        ResourcePropertyValue.PropertyValue propertyValue = e.getValue();
                        LoaderPropertyData.PropertyCacheType valueType;
                        String lastValue;
                        CommonConstants.DataType dataType = resourceKindAttribute.getDataType();
                        if (dataType == CommonConstants.DataType.STRING) {
                            valueType = LoaderPropertyData.PropertyCacheType.STRING;
                            lastValue = propertyValue.stringValue;
                            assert(propertyValue.value == null) : "Numeric value should be null";
                        } else {
                            valueType = LoaderPropertyData.PropertyCacheType.NUMERIC;
                            // String.valueOf turns a null number into the text "null".
                            lastValue = String.valueOf(propertyValue.value);
                            assert(propertyValue.stringValue == null) : "String value should be null";
                        }
                        LoaderPropertyData loaderPropertyData = new LoaderPropertyData(metricKey, valueType);
                        loaderPropertyData.setLastValue(lastValue);
                        loaderPropertyDataSet.add(loaderPropertyData);
                    }
                }
            }
        }
        return loaderPropertyDataSet;
    }

    /**
     * Shared by getResourceKeyAttributes, which gets its loaded-cache check through this call.
     */
    private ResourcePropertyValue getKeyPropertyValue(Integer resourceId) {
        assert(resourceId != null);
        assertCacheLoaded();
        return keyPropertyValues.get(resourceId);
    }

    /** @return SymptomDefinition definition from local cache */
    public SymptomDefinitionInfo getSymptomDefinitionFromCache(String symptomId) {
        assert(symptomId != null);
        assertCacheLoaded();
        // Returns null for ids never assigned to a loaded resource or missing from the definition
        // cache.
        return symptomDefinitionMap.get(symptomId);
    }
}
