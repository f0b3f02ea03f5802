/*
 * Builds an in-memory snapshot of analytics inputs for a chosen set of resource ids: their cached
 * resource data, a map of resource-kind attributes keyed by adapter kind, resource kind and
 * attribute path, each resource's available metrics with last values, and, through async loaders
 * that share one thread pool, symptom definitions, properties, computed and super metrics, alarms
 * and alerts. Three constructors pick a mode (full resource caches, attribute caches only, or
 * property caches only), and the mode flags decide which loaders start and where
 * getAttributeDataList takes its metric ids from. loadCache must run before any getter: it fills
 * the resource list and attribute map, starts the loaders, then shuts the pool down and waits for
 * them. The getters then read local maps or pass through to a loader, asserting that loader was
 * created. Statistics keeps process-wide load counters that getAndReset swaps out in one step.
 */
package com.galvarex.alive.dbaccess;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.ResourceStatus;
import com.galvarex.alive.common.dataobject.events.AlertBase;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.alive.common.dt.dtobject.DTObject;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.common.util.CommonConstants.ResourceStateEnum;
import com.galvarex.alive.common.util.CustomLogLevel;
import com.galvarex.alive.dbaccess.loaderdata.LoaderMetricData;
import com.galvarex.alive.dbaccess.loaderdata.LoaderPropertyData;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.ComputedMetricDef;
import com.galvarex.analytics.datareceiver.MetricDataRetriever;
import com.vmware.statsplatform.persistence.alert.AlertData;
import com.vmware.statsplatform.persistence.alert.SymptomSetContributingAlarm;
import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.statsplatform.persistence.cache.ResourceCache;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttrGroup;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttribute;
import com.vmware.statsplatform.persistence.metadata.describe.IDerivedAttributeDataService;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.statsplatform.persistence.resource.ResourceProperty;
import com.vmware.vcops.analytics.policy.PolicyAttributePackageService;
import com.vmware.vcops.analytics.symptomdef.SymptomDefinitionInfo;
import com.vmware.vcops.controller.data.DataServiceContainer;
import com.vmware.vcops.platform.api.model.common.result.ResourceAttributeLastValueResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceMetricsResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceMetricsResult.ResourceMetrics;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.analytics.model.result.LoadedMetricIdsResult;
import com.vmware.vcops.platform.common.policy.PolicyAttributePackage;
import com.vmware.vcops.platform.common.policy.PolicyResourceKindKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * An instance is built, has loadCache called once, and is then only read; resourceList,
 * resourceKindAttributes and the loader fields stay null until loadCache runs.
 */
public class AnalyticsFastLoaderCache {
    private static final Logger logger = Logger.getLogger(AnalyticsFastLoaderCache.class);
    
    /**
     * Taken from the global analytics object at construction; several methods below fetch the same
     * container again from that global rather than using this field.
     */
    private final DataServiceContainer dataServiceContainer;    
    private final PolicyAttributePackageService policyAttributePackageService;
    
    /**
     * Resource id to ResourceInfo, filled by loadResource with only the requested ids that had
     * cached data and, unless allStates is set, at least one auto-startable state.
     */
    private Map<Integer, ResourceInfo> resourceList; 
    /**
     * Case-insensitive TreeMap keyed "adapterKind|resourceKind|group...|attribute", built once by
     * loadResourceKindAttributes and then only read.
     */
    private Map<String, ResourceKindAttribute> resourceKindAttributes;
    /**
     * Set only by the resource-id constructor, so getDtObjects returns null in the other two
     * modes.
     */
    private Map<Integer, Collection<DTObject>> dtObjectsByResource;
    /**
     * Memo for getMonitoredHealthAttributes per policy and resource kind; empty results are stored
     * too, so a key with nothing to return is not recomputed.
     */
    private Map<PolicyResourceKindKey, Collection<Integer>> monitoredHealthAttributes = Collections.synchronizedMap(new HashMap<PolicyResourceKindKey, Collection<Integer>>());
    /**
     * When false, loadResource drops resources with no auto-startable state and
     * getResourceStatuses skips adapters whose transient state is not auto-startable.
     */
    private boolean allStates;
    /**
     * Adapter kind key to the resource kinds used by loaded resources, filled by
     * loadAdapterKeyResKinds and passed to the computed and super metric loader.
     */
    private Map<String, Set<ResourceKind>> adapterKeyResKinds;
    /**
     * Keys are the requested resource ids. Values are null in full mode and attribute ids in
     * attribute-only mode; the whole map is null in property-only mode.
     * loadResourceAvailableMetrics may remove keys.
     */
    private final Map<Integer, Set<Integer>> resourceAttrToLoad;
    /**
     * Either supplied by the resource-id constructor or fetched in loadResourceAvailableMetrics;
     * only read by getAttributeDataList in full mode.
     */
    private Map<Integer, ResourceMetricsResult.ResourceMetrics> resourceAvailableMetrics;
    /**
     * Non-null only in property-only mode, which is exactly what isLoadingPropertyCachesOnly
     * tests.
     */
    private final Map<Integer, Set<LoaderPropertyData>> resourcesPropertiesToLoad;
    private final Set<ResourceStateEnum> autoStartableStates = CommonConstants.ResourceStateEnum.getAutoStartableStates();
    /**
     * Guarded by synchronizing on the map itself in getDerivedAttributes, since that method may be
     * reached from several threads.
     */
    private final Map<ResourceKindKey, Set<Integer>> daCache = new HashMap<>(); //Derived Attributes ONLY
    /**
     * One cached pool shared by every async loader, including the advanced-fields loader started
     * in loadResource; loadCache shuts it down, so all loader work has to be submitted before that
     * point.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();
    private ResourceAdvancedFieldsAsyncLoader resAdvancedFieldsLoader;
    private SymptomDefAndPropCacheAsyncLoader sympDefPropsLoader;
    private ComputedAndSuperMetricsAsyncLoader computedAndSMLoader;
    private ActiveAlarmsAsyncLoader activeAlarmsLoader;
    private ActiveAlertsAsyncLoader activeAlertsLoader;
    /**
     * True only for the attribute-only constructor; it makes getMetricsToLoad read attribute ids
     * from resourceAttrToLoad instead of the resource cache.
     */
    private final boolean isLoadAttributeCache;     // indicates that attribute cache is loaded
    
    /**
     * Full-mode constructor: each id maps to a null attribute set, and because
     * isLoadAttributeCache stays false the metric ids come from the resource cache instead.
     */
    public AnalyticsFastLoaderCache(
		    Collection<Integer> resourceIds,
		    boolean allStates,
		    Map<Integer, Collection<DTObject>> dtObjects,
            Map<Integer, ResourceMetrics> resourceAvailableMetrics) {
        this.dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
        this.policyAttributePackageService = AnalyticsEngine.getPolicyAttributePackageService();
        assert resourceIds != null;
        // The ids go into a new map owned by this instance, so the retainAll in
        // loadResourceAvailableMetrics never changes the caller's collection.
        final HashMap<Integer, Set<Integer>> resourceAttrToLoad = new HashMap<>(resourceIds.size());
        for(Integer resId : resourceIds){
            resourceAttrToLoad.put(resId, null);
        }
        this.resourceAttrToLoad = resourceAttrToLoad;
        // A non-null map here makes loadResourceAvailableMetrics skip its queries entirely.
        this.resourceAvailableMetrics = resourceAvailableMetrics;
        this.resourcesPropertiesToLoad = null;
        this.allStates = allStates;
        this.dtObjectsByResource = dtObjects;
        this.isLoadAttributeCache = false;
    }
    
    /**
     * AnalyticsFastLoaderCache constructor which loads resources attribute caches.
     * This constructor is intended for allocation of attribute caches ONLY.    
     * 
     * @param resourceAttrToLoad - map of resource ids to list of attributes which will be loaded
     * @param allStates - if set to true all resource states will be loaded,
     * otherwise only startable ones.
     */
    public AnalyticsFastLoaderCache(
            Map<Integer, Set<Integer>> resourceAttrToLoad,
            boolean allStates) {
        this.dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
        this.policyAttributePackageService = AnalyticsEngine.getPolicyAttributePackageService();
        this.allStates = allStates;
        assert resourceAttrToLoad != null;
        // The caller's map is kept as is; in this mode isLoadingResourceCaches is false, so its
        // keys are never trimmed, and resourceAvailableMetrics and dtObjectsByResource stay null.
        this.resourceAttrToLoad = resourceAttrToLoad;
        this.resourcesPropertiesToLoad = null;
        isLoadAttributeCache = true;
    }
    
    /**
     * AnalyticsFastLoaderCache constructor which loads resources ONLY properties caches.
     * This constructor is intended for allocation of resource property caches ONLY.    
     * 
     * @param allStates - if set to true all resource states will be loaded,
     * otherwise only startable ones.
     * @param resourcesPropertiesToLoad - map of resource ids to properties which will be loaded
     */
    public AnalyticsFastLoaderCache(
            boolean allStates,
            Map<Integer, Set<LoaderPropertyData>> resourcesPropertiesToLoad) {
        this.dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
        this.policyAttributePackageService = AnalyticsEngine.getPolicyAttributePackageService();
        this.allStates = allStates;
        // A null attribute map makes isLoadingResourceCaches false, and loadResource then takes
        // resource ids from the keys of resourcesPropertiesToLoad.
        this.resourceAttrToLoad = null;
        assert resourcesPropertiesToLoad != null;
        this.resourcesPropertiesToLoad = resourcesPropertiesToLoad;
        this.isLoadAttributeCache = false;
    }
    
    /**
     * main method to load entire cache
     * 
     * @throws InterruptedException
     */
    public void loadCache() throws InterruptedException {
        long timeBase = System.currentTimeMillis();
        logger.info("Loading Cache");
        long time = System.currentTimeMillis();
        // Order matters: loadResourceKindAttributes and every loader read resourceList, so
        // loadResource has to come first.
        loadResource();
        logger.info("loadResource took " + (System.currentTimeMillis() - time) + " ms.");
        time = System.currentTimeMillis();
        loadResourceKindAttributes();
        logger.info("loadResourceKindAttributes took " + (System.currentTimeMillis() - time) + " ms.");
        // Properties are loaded in full mode and in property-only mode, and skipped in
        // attribute-only mode.
        boolean loadProperties = isLoadingResourceCaches() || isLoadingPropertyCachesOnly();
        /*
         * Start loader in asynch mode to load symptom def caches and properties , kickoffs workers and isn't blocking
         */
        sympDefPropsLoader = new SymptomDefAndPropCacheAsyncLoader(resourceList, resourceKindAttributes, executorService, loadProperties);
        // startLoading submits work to the pool and returns at once; results are read later
        // through the getter methods.
        sympDefPropsLoader.startLoading();
        
        if(isLoadingResourceCaches()){
            // Computed and super metrics are only loaded in full mode, so getComputedMetrics and
            // getSuperMetrics only work on caches built from resource ids.
            computedAndSMLoader = new ComputedAndSuperMetricsAsyncLoader(resourceList, executorService, adapterKeyResKinds);
            computedAndSMLoader.startLoading();
            // Runs on the calling thread while the loaders work, and may drop keys from
            // resourceAttrToLoad that resourceList lacks.
            loadResourceAvailableMetrics(); //This might change the content of resourceAttrToLoad
        }
        activeAlarmsLoader = new ActiveAlarmsAsyncLoader(resourceList, executorService);
        activeAlarmsLoader.startLoading();
        // The alerts loader is handed the alarms loader; both start in every mode.
        activeAlertsLoader = new ActiveAlertsAsyncLoader(resourceList, executorService, activeAlarmsLoader);
        activeAlertsLoader.startLoading();
        
        logger.info("asynch loadCache took " + (System.currentTimeMillis() - timeBase) + " ms for " + resourceList.size() + " resources.");
        
        // shutdown stops new submissions, and awaitTermination blocks until every queued loader
        // task ends or one hour passes. On timeout the method only logs and returns normally, so
        // the caches may be incomplete.
        executorService.shutdown();
        boolean succesfullyShutDown = executorService.awaitTermination(1, TimeUnit.HOURS);
        if(!succesfullyShutDown){
            logger.error("resource cache load didn't finish within 1 hour.");
        }
        
        // This total includes the wait for the pool, unlike the asynch figure logged above.
        logger.info("loadCache took " + (System.currentTimeMillis() - timeBase) + " ms for " + resourceList.size() + " resources.");
    }
    
    private boolean isLoadingPropertyCachesOnly(){
        return resourcesPropertiesToLoad != null;
    }
    
    private boolean isLoadingAttributeCachesOnly(){
        return isLoadAttributeCache;
    }
    
    /**
     * Checks if instance will allocate resource caches.
     * All caches might be allocated, only attribute caches, or only property caches.
     * 
     * @return true, if resource cache load was requested
     */
    private boolean isLoadingResourceCaches(){
        // True only for the resource-id constructor: the attribute-only constructor sets
        // isLoadAttributeCache, and the property-only one leaves resourceAttrToLoad null.
        return resourceAttrToLoad != null && !isLoadAttributeCache;
    }
    
    public Map<MetricKey, ResourceProperty> getResourceProperty(UUID resUuid) {
        assert sympDefPropsLoader != null;
        // Only valid after loadCache has created the loader.
        return sympDefPropsLoader.getResourceProperty(resUuid);
    }
    
    public Set<LoaderPropertyData> getResourcesPropertiesToLoad(Integer resourceId){
        // Returns null outside property-only mode and for ids that were not requested.
        return this.resourcesPropertiesToLoad != null ? this.resourcesPropertiesToLoad.get(resourceId) : null;
    }
    
    /**
     * Gets key attributes for a resource
     * @param resourceKindId
     * @param resourceId
     * @return set of key attributes
     */
    public  Set<LoaderPropertyData> getResourceKeyAttributes(String resourceKindId, int resourceId) {
        assert sympDefPropsLoader != null;
        return sympDefPropsLoader.getResourceKeyAttributes(resourceKindId,resourceId);
    }
    
    /**
     * Keeps attribute keys that start with "System Attributes|" in any letter case and strips that
     * prefix; for example "system attributes|health" gives "health", while a nested "System
     * Attributes|a|b" gives "a|b". Keys no longer than the prefix are skipped.
     */
    private List<String> getSysAttributesWithoutGroups(Set<String> attributes){
        assert attributes != null;
        final String sysAttrPrefix = "System Attributes|";
        final List<String> result = new ArrayList<String>();
        for(String attribute : attributes){
            if(attribute.length() > sysAttrPrefix.length()){
                final String attrPrefix = attribute.substring(0, sysAttrPrefix.length());
                if(attrPrefix.compareToIgnoreCase(sysAttrPrefix) == 0){
                    final String name = attribute.substring(sysAttrPrefix.length());
                    if(!name.isEmpty()){
                        result.add(name);
                    }
                }
            }
        }
        return result;
    }
        
    /**
     * Loads resource->metrics map, using either static map passed through constructor or using queries to get active metrics.
     */
    private void loadResourceAvailableMetrics(){
        // Only queries when the constructor did not supply a metric map.
        if(resourceAvailableMetrics == null){
            // resourceList can be smaller than the request because loadResource drops ids with no
            // cached data or no startable state. retainAll on the key set removes those ids from
            // resourceAttrToLoad itself; for example 10 requested and 7 kept leaves 7 keys and
            // logs 10 and 7.
            if(resourceAttrToLoad.size() > resourceList.size()){
                final int total = resourceAttrToLoad.size();
                resourceAttrToLoad.keySet().retainAll(resourceList.keySet());
                logger.log(CustomLogLevel.information, "Passed " + total + " resources but only " + resourceAttrToLoad.size() + 
                        " are startable, dropping the rest so they won't be loaded.");
            }
            // resourceList keys are a subset of the request keys, so after trimming both sizes
            // match.
            assert(resourceAttrToLoad.size() == resourceList.size());
            
            if (resourceAttrToLoad.size() > 0) {
                // A separate copy of the ids, used for both the query and the check for missing
                // answers below.
                final HashSet<Integer> resIds = new HashSet<Integer>(resourceAttrToLoad.keySet());
                final LoadedMetricIdsResult result = AnalyticsMain.analytics.getAnalyticsClient().getLoadedMetricIds(resIds);
                // A failure is logged, but whatever the result does contain is still used below.
                if(result.anyFailure()){
                    logger.error(result.formatErrorMessage("AnalyticsClient.getLoadedMetricIds failed: "));
                }
                MetricDataRetriever dataRetriever = AnalyticsMain.analytics.getMetricDataRetriever();
                // With no usable answer, every id falls back to the metric data retriever.
                if(!result.isSucceeded() || result.getResourceToMetricIds() == null){
                    resourceAvailableMetrics = dataRetriever.getResourceActiveMetrics(resIds, true);
                }else{
                    this.resourceAvailableMetrics = result.getResourceToMetricIds();
                    /*
                     * Try to fill resource info which didn't receive a response in the current query 
                     * using query (not command execution) for available metrics.
                     */
                    if(this.resourceAvailableMetrics.size() < resIds.size()){
                        final Set<Integer> missing = new HashSet<Integer>();
                        for(Integer resId : resIds){
                            if(!this.resourceAvailableMetrics.containsKey(resId)){
                                missing.add(resId);
                            }
                        }
                        this.resourceAvailableMetrics.putAll(dataRetriever.getResourceActiveMetrics(missing, true));
                    }
                }
            }else{
                // An empty map rather than null, so later lookups simply find no metrics for a
                // resource.
                this.resourceAvailableMetrics = Collections.emptyMap();
            }
        }
    }
    
    private void loadResourceKindAttributes(){
        // Resource kinds come from the kinds of the resources already in resourceList, so this
        // needs loadResource to have run.
        loadAdapterKeyResKinds();
        //Resource kind attribute map: key = adapter kind + "|" + resource kind + "|" + attribute path, value = resource kind attribute
        resourceKindAttributes = new TreeMap<String, ResourceKindAttribute>(String.CASE_INSENSITIVE_ORDER); //Might grow to a very big size
        assert adapterKeyResKinds != null;
        for(Map.Entry<String, Set<ResourceKind>> entry : adapterKeyResKinds.entrySet()){
            final String adapterKindKey = entry.getKey();
            final Set<ResourceKind> resourceKinds = entry.getValue();
            for(ResourceKind resourceKind : resourceKinds){
                // The path prefix for this kind, for example "A|VM"; group and attribute keys are
                // appended to it with "|".
                final String resKndKey = adapterKindKey + "|" + resourceKind.getKey();
                List<ResourceKindAttrGroup> resKindAttrGroups = resourceKind.getResourceGroups();
                if(resKindAttrGroups != null && !resKindAttrGroups.isEmpty()){
                    // Group attributes are inserted before the kind's direct attributes, and since
                    // the first entry for a key wins, a group path that collides with a direct one
                    // keeps the group's attribute.
                    fillResKndAttrGroupAttributes(resKndKey, resKindAttrGroups);
                }
                List<ResourceKindAttribute> resKindAttributes = resourceKind.getResourceAttributes();
                if(resKindAttributes != null && !resKindAttributes.isEmpty()){
                    fillResKndAttributes(resKndKey, resKindAttributes);
                }
            }
        }
    }
    
    private void loadAdapterKeyResKinds(){
        final Map<String, Set<String>> adapterKeyResKndKeyMap = getAdapterKeyResKndKeyMap();
        assert adapterKeyResKndKeyMap != null;
        // Asks the describe data service for the resource kinds of each adapter kind used by the
        // loaded resources.
        adapterKeyResKinds = dataServiceContainer.getDescribeDataService().getResourceKinds(adapterKeyResKndKeyMap);
        // Checked only when assertions are on: one result per requested adapter kind is expected.
        assert adapterKeyResKinds != null && adapterKeyResKinds.size() == adapterKeyResKndKeyMap.size() : "some resources have adapter kind key which adapter does not exist in DB";
    }
    
    /**
     * 
     * <br> method: getAdapterKeyResKndKeyMap
     * <br> description: returns map with key represent adapter kind key and values - set of resource kind keys
     * of the loaded resources. Useful when trying to load all resource kinds
     * attributes for adapter kinds used by all resources.
     *   
     * @return map of adapter resource kinds keys
     */
    private Map<String, Set<String>> getAdapterKeyResKndKeyMap(){
        // Case-insensitive maps and sets, so adapter or resource kinds differing only in case
        // merge into one entry.
        final Map<String, Set<String>> adapterResourceKindMap = new TreeMap<String, Set<String>>(String.CASE_INSENSITIVE_ORDER);
        final Collection<ResourceInfo> resourceInfos = this.resourceList.values();
        for(ResourceInfo resourceInfo : resourceInfos){
            final ResourceKey resourceKey = resourceInfo.cachedData.getResourceKey();
            final String adapterKind = resourceKey.getAdapterKind();
            final String resourceKind = resourceKey.getResourceKind();
            Set<String> resourceKindKeys = adapterResourceKindMap.get(adapterKind);
            if(resourceKindKeys == null){
                resourceKindKeys = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                adapterResourceKindMap.put(adapterKind, resourceKindKeys);
            }
            // Many resources of the same kind add one entry, since the TreeSet keeps each kind
            // once.
            resourceKindKeys.add(resourceKind);
        }
        return adapterResourceKindMap;
    }
    
    /**
     * Fill resourceKindAttributes map with ResourceKindAttributes which compose provided ResourceKindAttrGroup.
     * 
     * @param pathToTheseGroups - path to Resource Kind Attribute Groups, e.g. Adapter Kind|Resource Kind|Resource Group 1
     * @param resKindAttrGroups - a list of Resource Kind Attribute Groups, e.g. [Resource Group 2, Resource Group 3]
     */
    private void fillResKndAttrGroupAttributes(String pathToTheseGroups, List<ResourceKindAttrGroup> resKindAttrGroups){
        assert pathToTheseGroups != null && !pathToTheseGroups.isEmpty();
        assert resKindAttrGroups != null && !resKindAttrGroups.isEmpty();
        for(ResourceKindAttrGroup resKindAttrGroup : resKindAttrGroups){
            // Each nesting level adds "|" plus the group key, for example "A|VM|CPU" and then
            // "A|VM|CPU|Core".
            final String thisGroupKey = pathToTheseGroups + "|" + resKindAttrGroup.getKey();
            List<ResourceKindAttrGroup> childGroups = resKindAttrGroup.getChildGroups();
            if(childGroups != null && !childGroups.isEmpty()){
                // Child groups are handled before this group's own attributes, so on a key
                // collision the deeper entry is kept.
                fillResKndAttrGroupAttributes(thisGroupKey, childGroups);
            }
            List<ResourceKindAttribute> childAttributes = resKindAttrGroup.getChildAttributes();
            if(childAttributes != null && !childAttributes.isEmpty()){
                fillResKndAttributes(thisGroupKey, childAttributes);
            }
        }
    }
    
    /**
     * <br> method: fillResKndAttributes
     * <br> description: fill resourceKindAttributes map using provided path and children attributes as follows
     *      <br> key = pathToTheseAttributes + "|" + attribute.getKey()
     *      <br> value = resourceKindAttribute
     *   
     * @param pathToTheseAttributes - prefix attribute path, e.g. "my resource kind path"
     * @param resKindAttributes - list of resource kind attributes associated with provided prefix attribute path, e.g. VM|CPU
     */
    private void fillResKndAttributes(String pathToTheseAttributes, List<ResourceKindAttribute> resKindAttributes){
        assert pathToTheseAttributes != null && !pathToTheseAttributes.isEmpty();
        for(ResourceKindAttribute resourceKindAttribute : resKindAttributes){
            assert resourceKindAttribute != null;
            final String thisAttributeKey = pathToTheseAttributes + "|" + resourceKindAttribute.getKey();
            // The first attribute stored under a key wins; later ones with the same key are only
            // logged.
            if(!resourceKindAttributes.containsKey(thisAttributeKey)){
                resourceKindAttributes.put(thisAttributeKey, resourceKindAttribute);
            }else{
                logger.warn("Duplicate ResourceKindAttribute: " + thisAttributeKey);
            }
        }
    }
    
    /**
     * loads resource cache data
     */
    private void loadResource() {
        IResourceDataCachingService localResourceDataCachingService = dataServiceContainer.getLocalResourceDataCachingService();
        ResourceCache resourceCache = localResourceDataCachingService.getResourceCache();
        // A local copy of the same auto-startable set that the field holds.
        final Set<ResourceStateEnum> autoStartableStates = CommonConstants.ResourceStateEnum.getAutoStartableStates();
        
        Set<Integer> resIds;
        // Property-only mode takes its ids from the property map; the other two modes use the
        // attribute map keys.
        if(resourcesPropertiesToLoad != null){
            resIds = resourcesPropertiesToLoad.keySet();
        }else{
            assert resourceAttrToLoad != null;
            resIds = this.resourceAttrToLoad.keySet();
        }
        
        // Sized for every requested id, though skipped ids can leave it smaller.
        this.resourceList = new HashMap<Integer, ResourceInfo>(resIds.size());
        for (Integer resId : resIds) {
            CachedResourceData cachedResData = resourceCache.getCachedResData(resId, false);
            
            // A resource with no cached data is left out, so getResource returns null for it
            // later.
            if (cachedResData == null) {
                // analytics needs resource information so it can't do anything with it
                continue;
            }
            
            // A resource is kept if any one of its states is auto-startable; for example states
            // {S1, S2} with only S2 auto-startable are kept, and a null or empty state set is
            // dropped.
            if (allStates == false) {
                EnumSet<ResourceStateEnum> states = cachedResData.getStates();
                if (states == null || states.isEmpty()) {
                    continue;
                }
                boolean contains = false;
                for(ResourceStateEnum state : states) {
                    if (autoStartableStates.contains(state)) {
                        contains = true;
                        break;
                    }
                }

                if (contains == false) {
                    continue;
                }
            }
            this.resourceList.put(resId, new ResourceInfo(cachedResData));
        }
        
        // The advanced-fields loader starts only in full or attribute-only mode and only when at
        // least one resource was kept; otherwise it stays null and ResourceInfo.isDtEnabled fails
        // its assertion.
        if(!this.resourceList.isEmpty()){
            if(this.isLoadingResourceCaches() || this.isLoadingAttributeCachesOnly()){
                resAdvancedFieldsLoader = new ResourceAdvancedFieldsAsyncLoader(this.resourceList, executorService);
                resAdvancedFieldsLoader.startLoading();
            }
        }
    }
      
    /*
     * Callback for how to deal with the completed problem alerts once they've been retrieved
     */
    public static void constructProblemAlertSet(AnalyticsFastLoaderCache cache, Set<AlertBase> set, AlertData ad) {
        // Converts the stored alert data to an AlertBase; missing contributing alarms are only
        // logged, and the alert is still added to the set.
        AlertBase customAlert = AlertData.alertFromAlertData(ad);
        
        // Warn when contributing alarms are missing
        List<SymptomSetContributingAlarm> symptomSetContributingAlarms = ad.getSymptomSetContributingAlarms();
        if ((symptomSetContributingAlarms == null) || (symptomSetContributingAlarms.size() == 0)) {
            logger.warn("Alarms are missing for Alert by ID " + ad.getId());
        }
        
        set.add(customAlert);
    }
    
    public static void constructAttributeToAlertMap(AnalyticsFastLoaderCache cache, Map<Integer, AlertBase> map, AlertData ad) {
        AlertBase customAlert = AlertData.alertFromAlertData(ad);
        Integer attrKeyId = ad.getAttributeKeyID();        
        
        // An alert without an attribute key id cannot be keyed in the map, so it is logged and
        // skipped.
        if (attrKeyId == null) {
            logger.error("Failed to load attributre level alert " + ad.getId() + ". Attribute key id is missing");
            return;
        }
        
        List<SymptomSetContributingAlarm> symptomSetContributingAlarms = ad.getSymptomSetContributingAlarms();
        if ((symptomSetContributingAlarms == null) || (symptomSetContributingAlarms.size() == 0)) {
            logger.warn("Alarms are missing for Alert by ID " + ad.getId());
        }
        
        // Keyed by attribute id, so a later alert for the same attribute replaces an earlier one.
        map.put(attrKeyId, customAlert);
    }
    public ResourceInfo getResource(Integer resourceId) {
        assert resourceId != null;
        // Returns null for ids that loadResource dropped or that were never requested.
        return this.resourceList.get(resourceId);
    }
    
    public ResourceKindAttribute getResourceKindAttribute(String rkAttrKeyId){
        // Case-insensitive lookup; keys have the "adapterKind|resourceKind|path" form that
        // getAttributeKindId builds.
        return resourceKindAttributes.get(rkAttrKeyId);
    }
    
    public Collection<ResourceInfo> getAllResources() {
        // A view of the map's values rather than a snapshot.
        return this.resourceList.values();
    }
    
    /**
     * Resolves the metrics to load for one resource: take its metric ids, remove derived
     * attributes, find its policy and that policy's attribute package, map the ids to metric keys,
     * and keep only keys whose attribute is in the package. Each failing step returns null.
     */
    public Collection<LoaderMetricData> getAttributeDataList(Integer resourceId) {
        assert resourceId != null;
        ResourceInfo resource = getResource(resourceId);
        if (resource == null) {
            logger.warn("Resource is not in startable state: " + resourceId);
            return null;
        }
        
        // The integer id from the cached data is what the metric sources are keyed by.
        int resId = resource.cachedData.getIntId();
        
        // Attribute-only mode returns the constructor's ids for this resource; the other modes ask
        // the resource cache.
        Set<Integer> metricKeyIds = getMetricsToLoad(resId);
        ResourceKindKey rkk = null;
        if(metricKeyIds != null){
            ResourceKey resourceKey = resource.cachedData.getResourceKey();
            rkk = new ResourceKindKey(resourceKey.getAdapterKind(), resourceKey.getResourceKind());
            // Derived attributes for the resource kind are removed; for example ids {1, 2, 3} with
            // derived {2} leave {1, 3}.
            final Set<Integer> derivedAttributes = getDerivedAttributes(rkk);
            if(derivedAttributes != null && !derivedAttributes.isEmpty()){
                metricKeyIds.removeAll(derivedAttributes);
            }
        }
        // No ids at all, or only derived ones, gives null rather than an empty collection.
        if (metricKeyIds == null || metricKeyIds.isEmpty()) {
            return null;
        }
        
        // The policy service is fetched again from the engine rather than from the field of the
        // same name.
        final PolicyAttributePackageService policyAttributePackageService = AnalyticsEngine.getPolicyAttributePackageService();
        final UUID uuid = resource.cachedData.getUuid();
        final UUID resourcePolicyId = policyAttributePackageService.getResourcePolicyId(uuid);
        
        if (resourcePolicyId == null) {
            logger.error("policy id is null for resource id = " + uuid);
            return null;
        }
        
        assert rkk != null;
        // The policy's attribute package is looked up by policy id together with resource kind, so
        // the same kind under another policy can have a different package.
        final PolicyResourceKindKey prkk = new PolicyResourceKindKey(resourcePolicyId, rkk);
        final PolicyAttributePackage attributePackage = policyAttributePackageService.getPolicyAttributePackage(prkk);
        
        if (attributePackage == null) {
            logger.error("Cannot find policy attribute package by key = " + prkk);
            return null;
        }
        
        DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
        IMetricKeyDataService metricKeyDataService = dataServiceContainer.getMetricKeyDataService();
        // If only some ids resolve, removeAll leaves just the unresolved ids for the log message
        // and the method goes on with the resolved ones; for example ids {1, 3} with only 1 found
        // logs 3.
        Map<Integer, MetricKey> metricIdToKeyMap = metricKeyDataService.getMetricIdToKeyMap(metricKeyIds);
        if (metricIdToKeyMap == null || metricIdToKeyMap.isEmpty()) {
            logger.error("resource metric keys are not found, resource id = " + resId + ", metric ids = " + metricKeyIds);
            return null;
        } else if (!(metricIdToKeyMap.keySet().containsAll(metricKeyIds))) {
            metricKeyIds.removeAll(metricIdToKeyMap.keySet());
            logger.error("resource metric keys are not found, resource id = " + resId + ", metric ids = " + metricKeyIds);
        }
        
        Collection<LoaderMetricData> result = Collections.emptyList();
        // Full mode walks the metrics reported as available for the resource and keeps those whose
        // key resolved above and whose attribute the package contains, so a derived or unknown
        // metric id is dropped here.
        if(isLoadingResourceCaches()){
            assert resourceAvailableMetrics != null;
            // Looked up by the same Integer id the map was filled with; a resource with no entry
            // or zero metrics yields an empty list.
            ResourceMetrics resourceMetrics = resourceAvailableMetrics.get(resourceId);
            if(resourceMetrics != null && resourceMetrics.size() > 0){
                result = new ArrayList<>(resourceMetrics.size());
                int[] metricIds = resourceMetrics.getMetricIds();
                long[] times = resourceMetrics.getTimes();
                double[] values = resourceMetrics.getValues();
                // metricIds, times and values are parallel arrays, so index i gives the last time
                // and value of metricIds[i].
                for (int i = 0; i < metricIds.length; i++) {
                    Integer metricId = metricIds[i];
                    MetricKey metricKey = metricIdToKeyMap.get(metricId);
                    if (metricKey != null) {
                        if (attributePackage.contains(metricKey.getAttribute())) {
                            // When the result carries no times or values, entries are added
                            // without a last value.
                            if (times != null && values != null) {
                                result.add(new LoaderMetricData(metricId, metricKey, new ResourceAttributeLastValueResult.TimeValue(times[i], values[i])));
                            } else {
                                result.add(new LoaderMetricData(metricId, metricKey, null));
                            }
                        }
                    }
                }
            }
        }else{
            // The other modes have no metric values, so each resolved key allowed by the package
            // yields an entry with a null last value.
            result = new ArrayList<LoaderMetricData>(metricIdToKeyMap.size());
            for (Map.Entry<Integer, MetricKey> entry : metricIdToKeyMap.entrySet()) {
                Integer metricId = entry.getKey();
                MetricKey metricKey = entry.getValue();
                if (attributePackage.contains(metricKey.getAttribute())) {
                    result.add(new LoaderMetricData(metricId, metricKey, null));
                }
            }
        }

        return result;
    }  
    
    private Set<Integer> getMetricsToLoad(final Integer resourceId){
        assert resourceId != null;
        Set<Integer> metricKeyIds;
        IResourceDataCachingService localResourceDataCachingService = dataServiceContainer.getLocalResourceDataCachingService();
        ResourceCache resourceCache = localResourceDataCachingService.getResourceCache();
        // Chooses between the constructor's per-resource attribute ids and the resource cache's
        // metric list for the resource.
        if(this.isLoadAttributeCache){
            metricKeyIds = this.resourceAttrToLoad.get(resourceId);
        }else{
            metricKeyIds = resourceCache.getMetrics(resourceId);
        }
        return metricKeyIds;
    }
    
    /**
     * Returns the set of derived attributes associated with the passed ResKind,
     * caching it per resource kind key.
     * 
     * @param rkk - resource kind key
     * 
     * @return set of derived attributes associated with the specified resource kind
     */
    public Set<Integer> getDerivedAttributes(ResourceKindKey rkk){
        assert rkk != null;
        final IDerivedAttributeDataService daService = dataServiceContainer.getDerivedAttributeDataService();
        Set<Integer> derivedAttributes;
        // The lookup and the fetch happen under one lock, so two threads asking for the same kind
        // trigger only one fetch.
        synchronized (daCache) {
            derivedAttributes = daCache.get(rkk);
            if(derivedAttributes == null){
                derivedAttributes = daService.retrieveDerivedAttributes(rkk.adapterKind, rkk.resourceKind);
                if(derivedAttributes == null){
                    // A null answer is cached as an empty set, so that kind is not fetched again.
                    derivedAttributes = Collections.emptySet();
                }
                daCache.put(rkk, derivedAttributes);
            }
        }
        return derivedAttributes;
    }
    
    
    /**
     * gets the related resource UUIDs
     * @param resourceId
     * @param children - true for child resources, false for parent resources
     * @return set of related resource UUIDs, or null if there are none
     */
    public Set<UUID> getRelativeResourceUuids(Integer resourceId, boolean children) {
        assert resourceId != null;
        ResourceInfo resource = getResource(resourceId);
        // The id must belong to a loaded resource; this is checked only by the assertion.
        assert resource != null;
        DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
        IResourceDataCachingService localResourceDataCachingService = dataServiceContainer.getLocalResourceDataCachingService();
        ResourceCache resourceCache = localResourceDataCachingService.getResourceCache();
        List<XDBDocumentID> relateveResDocIds;
        // children true follows the "CHILD" relation forward to child resources; false follows it
        // in reverse to parents.
        if (children == true) {
            relateveResDocIds = resourceCache.getRelatedDocuments(resource.cachedData, "CHILD", true, false);
        } else {
            relateveResDocIds = resourceCache.getInverseRelatedDocuments(resource.cachedData, "CHILD", true, false);
        }
        Set<UUID> result = null;
        // Returns null, not an empty set, when there are no related documents.
        if (null != relateveResDocIds && !relateveResDocIds.isEmpty()) {
            result = new HashSet<UUID>(relateveResDocIds.size());
            for (XDBDocumentID relateveResDocId : relateveResDocIds) {
                String uuidStr = relateveResDocId.getUUID();
                // UUID.fromString throws IllegalArgumentException if a document's UUID string is
                // malformed.
                UUID uuid = UUID.fromString(uuidStr);
                result.add(uuid);                
            }
        }
        return result;
    }
    
    /**
     * gets resource statuses
     * @param resourceId
     * @return collection of resource statuses, or null if the resource is not monitored by any adapter
     */
    public Collection<ResourceStatus> getResourceStatuses(Integer resourceId) {
        assert resourceId != null;
        ResourceInfo resource = getResource(resourceId);
        assert resource != null;
        DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
        IResourceDataCachingService localResourceDataCachingService = dataServiceContainer.getLocalResourceDataCachingService();
        ResourceCache resourceCache = localResourceDataCachingService.getResourceCache();
        Collection<ResourceStatus> result = null;
        Set<Integer> monitoredByAdapterIds = resource.cachedData.getMonitoredByAdapterIds();
        // One status per monitoring adapter is produced, skipping adapters whose transient state
        // is filtered out or whose cached data or key is missing; if every adapter is skipped the
        // result is an empty list, not null.
        if (monitoredByAdapterIds != null && !monitoredByAdapterIds.isEmpty()) {
            result = new ArrayList<ResourceStatus>(monitoredByAdapterIds.size());
            for (Integer monitoredByAdapterId : monitoredByAdapterIds) {
                ResourceStateEnum transientState = resource.cachedData.getTransientState(monitoredByAdapterId);
                if (!loadStatusForState(transientState))
                    continue;
                
                CachedResourceData cachedAdapterData = resourceCache.getResourceDataFromResourceIntID(monitoredByAdapterId, false);
                if (null != cachedAdapterData) {
                    ResourceKey aiResKey = cachedAdapterData.getResourceKey();
                    if (null != aiResKey) {
                        // The status is labelled with the adapter instance's resource name taken
                        // from its own cached key.
                        ResourceStatus status = new ResourceStatus(resourceId, monitoredByAdapterId, aiResKey.getResourceName());
                        result.add(status);
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * determines if the resource status should be queried
     * @param state
     * @return true if all states are loaded or the state is auto-startable
     */
    private boolean loadStatusForState(ResourceStateEnum state) {
        // With allStates set every state passes; otherwise only auto-startable states do.
        return allStates || autoStartableStates.contains(state);
    }    
    
    /**
     * Gets Detected Technologies that were passed when the cache was created.
     * Only the constructor taking resource ids sets them, otherwise this 
     * method will always return null.
     * 
     * @param resourceId - resource ID
     * @return set of Detected Technology objects
     */
    public Collection<DTObject> getDtObjects(Integer resourceId){
        // Only the resource-id constructor supplies this map; otherwise the answer is null.
        if(dtObjectsByResource != null){
            return dtObjectsByResource.get(resourceId);
        }else{
            return null;
        }
    }
    
    /**
     * Gets System Metrics for resource's Resource Kind
     * 
     * @param resourceId - resource UUID
     * @param resourceKey - resource key
     * @return set of resource's Resource Kind attribute IDs
     */
    public Collection<Integer> getMonitoredHealthAttributes(UUID resourceId, ResourceKey resourceKey){
        // No policy for the resource gives an empty list, and that answer is not memoized.
        final UUID policyId = this.policyAttributePackageService.getResourcePolicyId(resourceId);
        if(policyId == null){
            return Collections.emptyList();
        }
        final ResourceKindKey resourceKindKey = new ResourceKindKey(resourceKey.getAdapterKind(), resourceKey.getResourceKind());
        final PolicyResourceKindKey key = new PolicyResourceKindKey(policyId, resourceKindKey);
        // Memoized per policy and resource kind; a hit is returned as an unmodifiable view.
        Collection<Integer> attributes = this.monitoredHealthAttributes.get(key);
        if(attributes != null){
            return Collections.unmodifiableCollection(attributes);
        }
        // A missing package is memoized as an empty list, so later calls return early from the
        // memo.
        final PolicyAttributePackage attributePackage = this.policyAttributePackageService.getPolicyAttributePackage(policyId, resourceKindKey);
        if(attributePackage == null){
            Collection<Integer> emptyList = Collections.emptyList();
            this.monitoredHealthAttributes.put(key, emptyList);
            return emptyList;
        }
        // Intersects the package's system attribute names (prefix removed) with the engine's
        // name-to-id cache. For example package keys {"System Attributes|health", "CPU|usage"}
        // give ["health"]; with cache {health=5, risk=7} the result is [5].
        final List<String> pkgAttrKeysCopy = this.getSysAttributesWithoutGroups(attributePackage.getAttributeKeys());
        // The engine cache is copied first so that the retainAll below trims only the copy.
        final Map<String, Integer> sysAttrKeyIdCacheCopy = new HashMap<>(AnalyticsEngine.getSysAttributesKeyIdCache());
        pkgAttrKeysCopy.retainAll(sysAttrKeyIdCacheCopy.keySet());
        sysAttrKeyIdCacheCopy.keySet().retainAll(pkgAttrKeysCopy);
        // A values view of the trimmed copy, which is also what gets memoized.
        final Collection<Integer> sysMetricIds = sysAttrKeyIdCacheCopy.values();
        if(sysMetricIds.isEmpty()){
            Collection<Integer> emptyList = Collections.emptyList();
            this.monitoredHealthAttributes.put(key, emptyList);
            return emptyList;
        }else{
            this.monitoredHealthAttributes.put(key, sysMetricIds);
            return sysMetricIds;
        }
    }
    
    /**
     * Gets Computed Metrics collection associated with the provided resource
     * @param resourceId - resource ID
     * @return Computed Metric Defintion collection
     */
    public Collection<ComputedMetricDef> getComputedMetrics(Integer resourceId){
        // This loader exists only in full mode, so call this only on a cache built from resource
        // ids.
        assert this.computedAndSMLoader != null;
        return this.computedAndSMLoader.getComputedMetrics(resourceId);
    }
    
    /**
     * Gets Super Metrics collection associated with the provided resource kind of the specified resource
     * @param resourceUuid - resource UUID
     * @param resourceKey - resource key
     * @return Super Metric Defintion collection
     */
    public Collection<ComputedMetricDef> getSuperMetrics(UUID resourceUuid, ResourceKey resourceKey){
        assert this.computedAndSMLoader != null;
        return this.computedAndSMLoader.getSuperMetrics(resourceUuid, resourceKey);
    }
    
    // Builds the "Adapter Kind|Resource Kind|attribute" key
    public String getAttributeKindId(ResourceData resource, String attrKey){
        // For example adapter kind "A", resource kind "VM" and key "CPU|usage" give
        // "A|VM|CPU|usage", the same form used as keys in resourceKindAttributes.
        String attrKindId = resource.getResourceKey().getAdapterKind() + "|" + resource.getResourceKey().getResourceKind();
        attrKindId += "|";
        attrKindId += attrKey;
        return attrKindId;        
    }
    
    public ValueEvent getValueEvent(int resourceId, int attributeId, int eventClass){
        // Returns the first local event of the requested class for this metric, or null if there
        // are no events or none match.
        Collection<ValueEvent> events = this.getValueEventsForMetricId(resourceId, attributeId);
        if (events != null) {
            for (ValueEvent event : events) {
                if (event.isLocal() && event.getEventClass() == eventClass) {
                    return event;
                }
            }
        }
        return null;
    }
    
    public ValueEvent getPropertyValueEvent(int resourceId, MetricKey propMetricKey, int eventClass){
        assert this.activeAlarmsLoader != null;
        // Alarm-based getters need the alarms loader, which loadCache creates in every mode.
        return this.activeAlarmsLoader.getPropertyValueEvent(resourceId, propMetricKey, eventClass);
    }
    
    /**
     * Gets collection of property events and classify them by MetricKeys.
     * 
     * @param resourceId - resource id
     * @return map with MetricKey keys and Collection of PropertyValueEvents values
     */
    public Map<MetricKey,Set<ValueEvent>> getAllPropertyValueEvents(int resourceId){
        assert this.activeAlarmsLoader != null;
        return activeAlarmsLoader.getAllPropertyValueEvents(resourceId);
    }
    
    public  Collection<ValueEvent> getValueEventsForMetricId(int resourceId, int attrKeyId) {
        assert this.activeAlarmsLoader != null;
        return this.activeAlarmsLoader.getValueEventsForMetricId(resourceId, attrKeyId);
    }
    
    public  Collection<ValueEvent> getCompositeValueEventsForResource(int resourceId) {
        assert this.activeAlarmsLoader != null;
        return this.activeAlarmsLoader.getCompositeValueEventsForResource(resourceId);
    }
    
    public  Collection<ValueEvent> getPopulationValueEventsForResource(int resourceId) {
        assert this.activeAlarmsLoader != null;
        return this.activeAlarmsLoader.getPopulationValueEventsForResource(resourceId);
    }
    
    public  Map<String, Set<ValueEvent>> getComparisonSymptomAlarmsByResource(int resourceId) {
        assert this.activeAlarmsLoader != null;
        return this.activeAlarmsLoader.getComparisonSymptomAlarmsByResource(resourceId);
    }
    
    public  Collection<EventBase> getEventsForResource(Integer resourceId) {
        assert this.activeAlarmsLoader != null;
        return this.activeAlarmsLoader.getEventsForResource(resourceId);
    }
    
    public  AlertBase getActiveAlertForResourceByType(Integer resourceId, String key){
        // Alert getters delegate to the alerts loader, which loadCache creates in every mode.
        assert this.activeAlertsLoader != null;
        return this.activeAlertsLoader.getActiveAlertForResourceByType(resourceId, key);
    }
    
    public  Map<EventBase, AlertBase> getActiveOneToOneAlertsForResource(Integer resourceId, String key){
        assert this.activeAlertsLoader != null;
        return this.activeAlertsLoader.getActiveOneToOneAlertsForResource(resourceId, key);
    }
    
    public  Set<AlertBase> getActiveProblemAlertsForResource(int resourceId, String key) {
        assert this.activeAlertsLoader != null;
        return this.activeAlertsLoader.getActiveProblemAlertsForResource(resourceId, key);
    }
    
    public  Map<Integer, AlertBase> getActiveAttributeAlertsForResource(Integer resourceId, String key) {
        assert this.activeAlertsLoader != null;
        return this.activeAlertsLoader.getActiveAttributeAlertsForResource(resourceId, key);
    }
    
    public SymptomDefinitionInfo getSymptomDefinitionFromCache(String symptomId){
        assert sympDefPropsLoader != null;
        return sympDefPropsLoader.getSymptomDefinitionFromCache(symptomId);
    }
    
    /**
     * Non-static inner class, so each ResourceInfo can reach its cache's advanced-fields loader.
     */
    public class ResourceInfo {
        public CachedResourceData cachedData;
        
        public ResourceInfo(CachedResourceData cachedData) {
            this.cachedData = cachedData;
        }
        
        /**
         * Reads a per-resource flag from the advanced-fields loader by integer id; that loader
         * exists only in full or attribute-only mode with at least one resource.
         */
        public Boolean isDtEnabled(){
            assert AnalyticsFastLoaderCache.this.resAdvancedFieldsLoader != null;
            return AnalyticsFastLoaderCache.this.resAdvancedFieldsLoader.isDtEnabled(cachedData.getIntId());
        }
    }
    
    /**
     * 
     * <br> class: Statistics
     * <br> description: 
     * <p>Tracks statistics on object counts</p>
     */
    public static class Statistics {
        /**
         * The current counting window, replaced by getAndReset; every static method here is
         * synchronized on the class, so increments and the swap never interleave.
         */
        private static Statistics inst = new Statistics();
        
        /**
         * Public counters meant to be read from the instance that getAndReset returns.
         */
        public int numberOfLoadedResourceCaches = 0;
        public int numberOfReloadedResourceCaches = 0;
        public int numberOfRemovedResourceCaches = 0;
        public int numberOfLoadedAttributeCaches = 0;
        public int numberOfReloadedAttributeCaches = 0;
        public int numberOfRemovedAttributeCaches = 0;
        public int numberOfLoadedPropertyCaches = 0;
        public int numberOfReloadedPropertyCaches = 0;
        public int numberOfRemovedPropertyCaches = 0;
        
        /**
         * Hands back the counters gathered so far and starts a fresh window at zero.
         */
        public synchronized static Statistics getAndReset() {
            Statistics result = inst;
            inst = new Statistics();
            return result;
        }
        
        /**
         * isReload picks the reloaded counter instead of the loaded one; the same pattern is used
         * for the attribute and property counters below.
         */
        public synchronized static void incrementNumberOfLoadedResourceCaches(int count, boolean isReload) {
            if(isReload){
                inst.numberOfReloadedResourceCaches += count;
            }else{
                inst.numberOfLoadedResourceCaches += count;
            }
        }
        
        public synchronized static void incrementNumberOfRemovedResourceCaches(int count) {
            inst.numberOfRemovedResourceCaches += count;
        }
        
        public synchronized static void incrementNumberOfLoadedAttributeCaches(int count, boolean isReload) {
            if(isReload){
                inst.numberOfReloadedAttributeCaches += count;
            }else{
                inst.numberOfLoadedAttributeCaches += count;
            }
        }
        
        public synchronized static void incrementNumberOfRemovedAttributeCaches(int count) {
            inst.numberOfRemovedAttributeCaches += count;
        }
        
        public synchronized static void incrementNumberOfLoadedPropertyCaches(int count, boolean isReload) {
            if(isReload){
                inst.numberOfReloadedPropertyCaches += count;
            }else{
                inst.numberOfLoadedPropertyCaches += count;
            }
        }
        
        public synchronized static void incrementNumberOfRemovedPropertyCaches(int count) {
            inst.numberOfRemovedPropertyCaches += count;
        }
        
    }
}
