/*
 * Loads, for each cached resource, the DT_ENABLED advanced field and serves it by resource integer
 * id. doLoad inverts resourceInfos into a UUID-to-id map and requests the field for all UUIDs in
 * one call. It stores the flags in resourceDtStatus, which isDtEnabled reads after
 * assertCacheLoaded.
 */
package com.galvarex.alive.dbaccess;

import com.galvarex.alive.dbaccess.AnalyticsFastLoaderCache.ResourceInfo;
import com.galvarex.analytics.AnalyticsMain;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService.AdvancedFieldEnumInternal;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.vcops.controller.data.DataServiceContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;

class ResourceAdvancedFieldsAsyncLoader extends CacheAsyncLoaderBase {
	private static final Logger logger = Logger.getLogger(ResourceAdvancedFieldsAsyncLoader.class);

	/**
	 * Filled only by loadResourceDtStatuses; presized to the number of cached resources.
	 */
	private final Map<Integer, Boolean> resourceDtStatus;

	public ResourceAdvancedFieldsAsyncLoader(Map<Integer, ResourceInfo> resourceInfos, ExecutorService executorService) {
		super(resourceInfos, executorService);
		resourceDtStatus = new HashMap<Integer, Boolean>(resourceInfos.size());
	}

	@Override
	protected void doLoad() {
		loadResourceDtStatuses();
	}

	private void loadResourceDtStatuses() {
		logger.info("loadResourceDtStatuses started");
		final Map<UUID, Integer> resourceIdUuids = getResourceUuidToIdMap();
		final Set<AdvancedFieldEnumInternal> advancedFields = Collections.singleton(AdvancedFieldEnumInternal.DT_ENABLED);
		final DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
		final IResourceDataService resourceDataService = dataServiceContainer.getResourceDataService();
		// The UUIDs are fixed in a list so that results can be matched to requests by index below.
		List<UUID> resUuids = new ArrayList<UUID>(resourceIdUuids.keySet());

		long time = System.currentTimeMillis();
		List<ResourceData> resourceAdvancedData = resourceDataService.getResourceAdvancedFields(resUuids, advancedFields);
		logger.debug("resourceDataService.getResourceAdvancedFields took " + (System.currentTimeMillis() - time) + " ms.");

		time = System.currentTimeMillis();
		// The i-th result is paired with the i-th requested UUID, so this relies on results
		// arriving in request order. If fewer results come back, the remaining resources get no
		// entry.
		for (int i = 0; i < resourceAdvancedData.size(); i++) {
			ResourceData resData = resourceAdvancedData.get(i);
			UUID resUuid = resUuids.get(i);
			Integer internalId = resourceIdUuids.get(resUuid);
			resourceDtStatus.put(internalId, resData.isDtEnabled());
		}

		logger.debug("resourceDtStatuses initialization loop took " + (System.currentTimeMillis() - time) + " ms.");
		logger.info("loadResourceDtStatuses finished");
	}

	private Map<UUID, Integer> getResourceUuidToIdMap() {
		// Inverts resourceInfos from integer id to UUID; if two resources shared a UUID, the one
		// seen later in iteration would win.
		Map<UUID, Integer> result = new HashMap<UUID, Integer>(resourceInfos.size());
		for(Map.Entry<Integer, ResourceInfo> resourceInfoEntry : resourceInfos.entrySet()) {
			ResourceInfo resInfo = resourceInfoEntry.getValue();
			UUID uuid = resInfo.cachedData.getUuid();
			result.put(uuid, resourceInfoEntry.getKey());
		}
		return result;
	}

	public Boolean isDtEnabled(Integer resourceId) {
		assert resourceId != null;
		assertCacheLoaded();
		// Null is returned for a resource without a loaded entry, so callers must check before
		// unboxing.
		return resourceDtStatus.get(resourceId);
	}
}
