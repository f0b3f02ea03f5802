/*
 * Static helpers that gather what a stats provider needs. They build an identity for the provider
 * from the master SQL slice, or from the current process when that slice is not available. They
 * find started adapter-instance resources through the controller server, read identifier values
 * off resource keys, pair VC adapter and Python action adapter resources by VC URL, and pick the
 * set of metric keys to send. Other helpers move between VM, cluster and resource-key forms using
 * the relationship cache and the resource data caching service, and read a capability metric
 * through the platform interface. The class keeps no state besides its logger, so its calls need
 * no set order.
 */
package com.vmware.vcops.analytics.statsprovider.impl;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.controller.ControllerMain;
import com.galvarex.analytics.dataobject.RelationshipCache;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.sqldb.SQLDBSliceInfo;
import com.vmware.statsplatform.persistence.sqldb.SQLHAInfoCache;
import com.vmware.vcops.common.stats.ProviderDetails;
import com.vmware.vcops.common.stats.StatsProviderConstants;
import com.vmware.vcops.controller.ControllerServer;
import com.vmware.vcops.controller.data.utils.ResourceDataConversionUtil;
import com.vmware.vcops.platform.api.PlatformInterface;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.param.MetricValuesParam;
import com.vmware.vcops.platform.api.model.common.param.ResourceSearchParam;
import com.vmware.vcops.platform.api.model.common.result.MetricValuesResult;
import com.vmware.vcops.platform.api.model.common.result.Resources;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StatsProviderDataUtil
{
	private static final Log logger = LogFactory.getLog(StatsProviderDataUtil.class);
	
	/**
	 * Builds the provider id as "vrops-" plus the master slice's persistence name with the
	 * platform persistence prefix removed, and uses the master slice's host name as the
	 * description. When the HA info cache is null or the persistence name is null, it falls back
	 * to the current process instance id for both the id and the description.
	 */
	public static ProviderDetails getProviderDetails() {		
		SQLHAInfoCache cache = PersistenceService.getSQLHAInfoCache();
		
		if (cache != null) {
			SQLDBSliceInfo sliceInfo = cache.getMasterSQLDBSliceInfo();
			String persistenceName = sliceInfo.getGemfireName();
			
			if (persistenceName != null) {
				// replaceFirst treats the prefix as a regular expression and strips only its first
				// match; a name without the prefix passes through unchanged, so the id becomes
				// "vrops-" plus the whole name.
				String masterSliceUuid = persistenceName.replaceFirst(PlatformEnvironment.PERSISTENCE_PREFIX, "");
				String providerId = "vrops-" + masterSliceUuid;
				String providerDescription = sliceInfo.getHostName();
				
				return new ProviderDetails(providerId, providerDescription);				
			}
		}
		
		logger.warn("Unable to get master slice info. Use current slice info instead.");
		String providerSliceId = getProviderSliceId();
		
		return new ProviderDetails(providerSliceId, providerSliceId);
	}
	
	/**
	 * Gives the fallback id the same "vrops-" form as the master-slice id.
	 */
	private static String getProviderSliceId()
	{
		return "vrops-" + PlatformEnvironment.getProcessInstanceId();
	}
	
	/**
	 * Get the started adapter instance resources for one adapter kind
	 */
	public static Resources getAdapterResourceByAdapterKind(String adapterKind) {
		// Asks the controller only for adapter-instance resources of this kind that are in the
		// started state. Only the resource key field is fetched, and that is all the identifier
		// lookups in this class read.
		ControllerServer controllerServer = ControllerMain.controller.getControllerServer();
		ResourceSearchParam param = new ResourceSearchParam();
		param.addAdapterKinds(Collections.singleton(adapterKind));
		param.addResourceState(CommonConstants.ResourceStateEnum.RESOURCE_STATE_STARTED);
		param.addResourceType(CommonConstants.ResourceKindType.ADAPTER_INSTANCE);
		param.addFieldToFetch(ResourceSearchParam.SelectiveFieldsEnum.RESOURCE_KEY);
		return controllerServer.getResources(param);
	}
	
	/**
	 * Scans the resource key's identifiers in order and returns the value of the first one whose
	 * key matches exactly, with case counting. It returns null when none matches, which callers
	 * treat as "flag off" or "skip this resource".
	 */
	private static String getResourceIdentifierByKey(Resources.Resource resource, String key) {
		for (ResourceIdentifierConfig resourceConfig : resource.resourceKeyUuid.resourceKey.getIdentifiers()) {
			if (resourceConfig.getKey().equals(key)) {
				String value = resourceConfig.getValue();

				if (logger.isTraceEnabled()) {
					logger.trace(key + " = " + value + " for " + resource.resourceKeyUuid.resourceKey.getResourceName() + "'");
				}
				
				return value;
			}
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Couldn't find resource identifier " + key + " for " + resource.resourceKeyUuid.resourceKey.getResourceName());
		}
		
		return null;
	}
	
	/**
	 * Get the PDRS Stats Provider flag
	 */
	public static boolean getStatsProviderFlag(Resources.Resource resource) {		
		// Only the exact lowercase string "true" counts; a missing identifier, "TRUE" or any other
		// value gives false.
		String identifierValue = getResourceIdentifierByKey(resource, "PDRS_STATS_PROVIDER");
		
		if(identifierValue != null && identifierValue.equals("true")) {	
			return true;
		} else {
			return false;		
		}
	}
	
	/**
	 * Check the PDRS capable metric of the VC.
	 * 
	 * @return true if the PDRS capable metric of the VC is "true". Otherwise, false.
	 */
	public static boolean isPDRSCapable(UUID vcUuid, PlatformInterface platformInterface) {
		// Requests one metric for one resource. Each null layer of the result (the outer map, the
		// entry for this VC, its metric map, the metric value) ends in false, so a VC that reports
		// nothing counts as not capable.
		MetricValuesParam metricValuesParam = new MetricValuesParam();
		metricValuesParam.resourceUuids = Collections.singleton(vcUuid);
		metricValuesParam.metricKeys = Collections.singleton(StatsProviderConstants.PK_SUMMARY_PDRS_CAPABLE);
		MetricValuesResult result = platformInterface.getMetricValues(metricValuesParam);
		Map<UUID, MetricValuesResult.MetricValues> metricValuesMap = result.getMetricValues();
		
		if(metricValuesMap == null) {
			return false;
		}
		
		MetricValuesResult.MetricValues metricValues = metricValuesMap.get(vcUuid);
		
		if(metricValues == null) {
			return false;		
		}
		
		Map<MetricKey, MetricValuesResult.MetricValue> metricValueMap = metricValues.metricValues;
		
		if(metricValueMap == null) {
			return false;
		}
		
		MetricValuesResult.MetricValue metricValue = metricValueMap.get(StatsProviderConstants.PK_SUMMARY_PDRS_CAPABLE);
		
		// The literal is on the left, so a null string value also gives false instead of throwing.
		if(metricValue != null && "true".equals(metricValue.stringValue)) {	
			return true;
		} else {
			return false;		
		}		
	}
	
	/**
	 * A non-empty comma-separated list replaces the defaults entirely; for example "a,b" gives two
	 * parsed keys. Null or empty returns the shared default set itself, not a copy.
	 */
	public static Set<MetricKey> getMetricKeysToSend(String alternativeMetrics) {
		if(alternativeMetrics != null && !alternativeMetrics.isEmpty()) { // Dump the alternative metrics
			Set<MetricKey> metricKeys = new HashSet<MetricKey>();		
			// StringTokenizer skips empty tokens, so "a,,b" gives two keys and a trailing comma
			// adds nothing. Tokens are not trimmed, and repeated names collapse into one key in
			// the set.
			StringTokenizer st = new StringTokenizer(alternativeMetrics, ",");

			while (st.hasMoreTokens()) {
				String metricName = st.nextToken();
				MetricKey metricKey = MetricKey.parseMetricKey(metricName);				
				metricKeys.add(metricKey);
			}
			return metricKeys;
		} else { // Dump the default metrics
			return StatsProviderConstants.DEFAULT_METRIC_KEY_SET;	   
		}
	}
	/**
	 * Create a resource key uuid for each of the given VM uuids
	 */
	public static Collection<ResourceKeyUuid> createResourceKeyUuids(Set<UUID> vms)
	{
		// Sized up front to the input count; the output order follows the set's iteration order.
		Collection<ResourceKeyUuid> vmResKeyUuids = new ArrayList<ResourceKeyUuid>(vms.size());
		
		for(UUID vm : vms) {
			ResourceKeyUuid vmResKeyUuid = new ResourceKeyUuid(vm);
			vmResKeyUuids.add(vmResKeyUuid);
		}		
	   
	    return vmResKeyUuids;
	}	
	
	/**
	 * Gets the resourceUUIDs of all VM resources under the provided cluster resource UUID 
	 */
	public static Set<UUID> getChildVmUuids(RelationshipCache relationshipCache, UUID cluster) {
		// Asks the relationship cache for relatives of the VM resource kind under the cluster,
		// passing false and 10 through as given.
		Set<UUID> vms = relationshipCache.findResourceRelatives(cluster, VMConstants.VM_RESOURCE_KIND_KEY, false, Integer.valueOf(10));
		
		// Null and empty results both become a fresh, mutable empty set, so callers get a non-null
		// set either way.
		if(vms == null || vms.isEmpty()) {
			if(logger.isDebugEnabled()) {
				logger.debug("No vms found under cluster " + cluster);
			}
			return new HashSet<UUID>();
		}
		
		return vms;
	}
	
	/**
	 * Reads the cached data for the UUID and returns the first non-null adapter-instance id in the
	 * set's iteration order. When the id set is null or holds only nulls, it returns null. With
	 * several ids, which one comes back depends on the set's order.
	 */
	public static Integer getAdapterId(IResourceDataCachingService resourceDataCachingService, UUID uuid)
    {
		CachedResourceData candidateData = resourceDataCachingService.getResourceCache().getCachedResourceData(uuid, false);

	    Set<Integer> adapterIDs = candidateData.getAiIds();
	    
	    if(adapterIDs != null) {	    
		    for (Integer adapterId : adapterIDs) {
		    	if(adapterId == null) {
		    		continue;
		    	}
		    	return adapterId; // Just return if the adapter id not null. Return the first non-null one.
		     } 
	    }
	    
	    return null;
    }
	
	/**
	 * Keys both kinds of adapter resource by their VCURL identifier, so each VC URL maps to a pair
	 * holding its VC adapter and its Python action adapter. If either input is null or has no
	 * resources, the map is returned empty, so pairs are built only when both kinds exist.
	 * Resources without a VCURL are skipped with a warning. A URL found in only one list gives a
	 * pair with the other field left unset.
	 */
	public static Map<String, ResourcePair> createAdapterMap(Resources vcAdapterResources, Resources pythonAdapterResources) {			
		Map<String, ResourcePair> adapterMap = new HashMap<String, ResourcePair>();
		
		if(vcAdapterResources == null) {
			if(logger.isDebugEnabled()) {
				logger.debug("No VC resources available.");
			}
			return adapterMap;
		}
		
		List<Resources.Resource> vcAdapterResourceList = vcAdapterResources.getResources();
		
		if(vcAdapterResourceList == null || vcAdapterResourceList.isEmpty()) {
			if(logger.isDebugEnabled()) {
				logger.debug("No VC resources available.");
			}
			return adapterMap;
		}
		
		if(pythonAdapterResources == null) {
			if(logger.isDebugEnabled()) {
				logger.debug("No VC python action adapter resources available.");
			}
			return adapterMap;
		}
		
		List<Resources.Resource> pythonVcAdapterResourceList = pythonAdapterResources.getResources();
		
		if(pythonVcAdapterResourceList == null || pythonVcAdapterResourceList.isEmpty()) {
			if(logger.isDebugEnabled()) {
				logger.debug("No VC python action adapter resources available.");
			}
			return adapterMap;
		}
		
		for(Resources.Resource vcAdapterResource : vcAdapterResourceList) {
			String vcURL = getResourceIdentifierByKey(vcAdapterResource, "VCURL");
			
			if(vcURL == null) {
				logger.warn("Null vcURL. Skip this VC adapter resource.");
				continue;
			}
			
			// Gets or creates the pair, so the second loop fills the same pair that this loop made
			// for a matching URL. A later resource with the same URL overwrites the earlier one.
			ResourcePair adapterPair = adapterMap.get(vcURL);
			
			if(adapterPair == null) {
				adapterPair =  new ResourcePair();
				adapterMap.put(vcURL, adapterPair);
			}
			
			adapterPair.vcAdapterResource = vcAdapterResource;
		}
		
		for(Resources.Resource pythonVcAdapterResource : pythonVcAdapterResourceList) {
			String vcURL = getResourceIdentifierByKey(pythonVcAdapterResource, "VCURL");
			
			if(vcURL == null) {
				logger.warn("Null vcURL. Skip this Python adapter resource.");
				continue;
			}
			
			// Reuses a pair from the VC loop when the URL matches; otherwise it starts a pair
			// whose VC side stays unset.
			ResourcePair adapterPair = adapterMap.get(vcURL);
			
			if(adapterPair == null) {
				adapterPair =  new ResourcePair();
				adapterMap.put(vcURL, adapterPair);
			}			
					
			adapterPair.pythonAdapterResource = pythonVcAdapterResource;
		}
    	
    	return adapterMap;
    }
	
	

	/**
	 * Get the adapter-based resource key
	 * @return the ResourceKeyConf object
	 */
	public static ResourceKey getAdapterBasedResourceKeyByUuid(IResourceDataCachingService resourceDataCachingService, UUID uuid) {
		// Looks up the persistence-layer key for the UUID and converts it to the adapter-side
		// ResourceKey form.
		com.vmware.statsplatform.persistence.resource.ResourceKey resourceKey = resourceDataCachingService.getResourceKeyByUUID(uuid);		
		ResourceKey resourceKeyConf = ResourceDataConversionUtil.convertToResourceKeyConf(resourceKey);
		return resourceKeyConf;
	}
	
	/**
	 * Get the uuid from the resource key
	 * @return the uuid
	 */
	public static UUID getUUIDFromResourceKeyConfig(IResourceDataCachingService resourceDataCachingService, ResourceKey resourceKeyConfig) {
		// The reverse of getAdapterBasedResourceKeyByUuid: convert the key, look up its document
		// id, then parse that id's UUID string. Each missing step logs an error and returns null
		// rather than throwing, but UUID.fromString still throws on a malformed string.
		com.vmware.statsplatform.persistence.resource.ResourceKey resourceKey = ResourceDataConversionUtil.convertResourceKey(resourceKeyConfig);

		if(resourceKey == null) {
			logger.error("Converted resource key is null for cluster " + resourceKeyConfig);
			return null;
		}

		XDBDocumentID docId = resourceDataCachingService.getIdByResourceKey(resourceKey);

		if(docId == null) {
			logger.error("doc id is null for resource key " + resourceKey);
			return null;
		}			

		String uuid = docId.getUUID();

		if(uuid == null) {
			logger.error("UUID is null for resource key" + resourceKey);
			return null;
		}
		
		return UUID.fromString(uuid);
	}
}
