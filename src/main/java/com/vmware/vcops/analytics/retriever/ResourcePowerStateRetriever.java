/*
 * Finds the power states of resources in the local analytics caches and returns a map from
 * resource UUID to power state, optionally restricted to a set of accepted states. For each
 * resource, the kind's power-state descriptor names a metric. That metric's last value is read
 * from a property cache, or else from an attribute cache, and the descriptor converts it to a
 * state. Descriptors are fetched once per resource kind through a cache that lives only for one
 * retrieve call.
 */
package com.vmware.vcops.analytics.retriever;

import com.galvarex.alive.common.PlatformConstants;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.AttributeCache;
import com.galvarex.analytics.dataobject.NumericPropertyCache;
import com.galvarex.analytics.dataobject.PropertyCache;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.vmware.statsplatform.persistence.metadata.PowerState;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.vcops.analytics.utils.ResourceCacheIterator;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.controller.data.DataServiceContainer;
import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.result.ResourcePowerStateResult;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class ResourcePowerStateRetriever extends RetrieverBase {
	private static final Logger logger = Logger.getLogger(ResourcePowerStateRetriever.class);
	
	private Collection<Integer> resourceIds; 
	/**
	 * Accepted states. Null accepts every state, including none found; an empty set combined with
	 * resource IDs accepts nothing.
	 */
	private Set<PlatformConstants.PowerStateEnum> powerStates;
	
	public ResourcePowerStateRetriever(Collection<Integer> resourceIds, Set<PlatformConstants.PowerStateEnum> powerStates) {
		this.resourceIds = resourceIds;
		this.powerStates = powerStates;
	}

	@Override
	protected PlatformResult retrieve(Object... args) {
		return retrieve();
	}
	
	public ResourcePowerStateResult retrieve() {
		String functionName = "retrieve";
		PlatformTracer tracer = newTracer("retrieve");
		Map<UUID, PlatformConstants.PowerStateEnum> resultMap = new HashMap<UUID, PlatformConstants.PowerStateEnum>();
		ResourcePowerStateResult result = new ResourcePowerStateResult(resultMap, tracer);
		try {
			// Returns the empty map early only when both inputs are null or empty; resource IDs
			// alone or states alone are enough to start the scan.
			if ((resourceIds == null || resourceIds.isEmpty()) && (powerStates == null || powerStates.isEmpty()) ) {
				logger.warn("both resourceIds and powerStates are null or empty.");
				return result;
			}
			ResourceCacheIterator resCacheIterator = new ResourceCacheIterator(resourceIds);
			ResourcePowerStateProvider powerStateProvider = new ResourcePowerStateProvider();
			ResourceCache resourceCache = null;
			// With no state filter, every resource is kept, including those whose state could not
			// be determined and is therefore null.
			boolean acceptAnyValue = powerStates == null;
			
			while ( (resourceCache = resCacheIterator.next()) != null) {
				PlatformConstants.PowerStateEnum resourcePowerState = powerStateProvider.getResourcePowerState(resourceCache);
				// apply filter
				boolean satisfiesFilter = acceptAnyValue || (resourcePowerState != null ? powerStates.contains(resourcePowerState) : powerStates.contains(PlatformConstants.PowerStateEnum.UNKNOWN) );
				// A resource with no determinable state is matched as UNKNOWN but stored with a
				// null value; for example, with powerStates = {UNKNOWN}, such a resource appears
				// in the map mapped to null.
				if (satisfiesFilter) {
					resultMap.put(resourceCache.getResourceUuid(), resourcePowerState);
				}
			}
		} catch (Exception e) {
			LocalizedMsg localizedMsg = LocalizedMsg._tr("%1 failed: %2", new Object[]{functionName, ExceptionUtils.getMessage(e)});
			// On failure the partial map is dropped and the error result reuses the same tracer.
			result = new ResourcePowerStateResult(new PlatformError(localizedMsg), tracer);
			logger.error(localizedMsg, e);
			return result;
		}
		finally {
			// Runs on every exit, including the early return and the error path, so the tracer
			// already handed to the result is always ended.
			tracer.end();
		}
		return result;
	}

	/**
	 * Resolves one resource's power state. Returns null when the kind has no power-state
	 * descriptor or the resource has neither a property nor an attribute under the descriptor's
	 * metric key.
	 */
	private static class ResourcePowerStateProvider {
		private final ResKndPowerStateLazyCache resKndPowerStateCache;
		
		public ResourcePowerStateProvider() {
			this.resKndPowerStateCache = new ResKndPowerStateLazyCache();
		}
		
		@SuppressWarnings("null")
		public PlatformConstants.PowerStateEnum getResourcePowerState(ResourceCache resourceCache) {
			assert resourceCache != null; 
			
			ResourceKindKey resourceKindKey = resourceCache.getResourceKindKey();
			assert resourceKindKey != null;
			PowerState resourceKindPowerState = this.resKndPowerStateCache.getPowerState(resourceKindKey);
			PlatformConstants.PowerStateEnum powerStateEnum = null;
			if (resourceKindPowerState != null) {
				MetricKey metricKey = resourceKindPowerState.getAlias();
				// The property cache is checked first; the attribute cache is consulted only when
				// no property exists under that key.
				PropertyCache propertyCache = resourceCache.getPropertyCache(metricKey);
				if (propertyCache != null) { // property metric
					if (propertyCache instanceof NumericPropertyCache) {
						Double propLastValue = propertyCache.getLastValue();
						powerStateEnum = resourceKindPowerState.getPowerStateEnum(propLastValue);
					}
					else { // string property
						String stringValue = propertyCache.getLastStrValue();
						powerStateEnum = resourceKindPowerState.getPowerStateEnum(stringValue);
					}
				} else { // attribute metric
					AttributeCache attributeCache = resourceCache.getAttributeCache(metricKey);
					if (attributeCache != null) {
						// The fresh value may be null; for numeric metrics it is passed to the
						// descriptor as it is.
						Double attrLastValue = attributeCache.getFreshValue(null);

						boolean isStringMetric = attributeCache.isString();
						if (!isStringMetric) {
							powerStateEnum = resourceKindPowerState.getPowerStateEnum(attrLastValue);
						}
						else { // string attribute metric
							// A string attribute holds its value as a Double that
							// AnalyticsEngine.getStringValue turns into text; a null value leaves
							// the state null.
							if (attrLastValue != null) {
								String stringValue = AnalyticsEngine.getStringValue(attrLastValue);
								powerStateEnum = resourceKindPowerState.getPowerStateEnum(stringValue);
							}
						}
					}
				}
			}
			
			return powerStateEnum;
		}
	}
	
	/**
	 * Memoizes describe-service lookups per resource kind for the lifetime of one provider, which
	 * is created anew for each retrieve call; the map is not synchronized.
	 */
	private static class ResKndPowerStateLazyCache {
		private final IAdapterKindDescribeDataService describeDataService;
		private final Map<ResourceKindKey, PowerState> resKndPowerStates;
		
		public ResKndPowerStateLazyCache() {
			DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
			this.describeDataService = dataServiceContainer.getDescribeDataService();
			this.resKndPowerStates = new HashMap<ResourceKindKey, PowerState>();
		}
		
		public PowerState getPowerState(ResourceKindKey resourceKindKey) {
			assert resourceKindKey != null;
			
			PowerState resourceKindPowerState = this.resKndPowerStates.get(resourceKindKey);
			// The containsKey check separates a cached null, meaning a kind without a descriptor,
			// from a miss, so kinds that lack a power state are queried only once.
			if (resourceKindPowerState == null && !this.resKndPowerStates.containsKey(resourceKindKey)) {
				resourceKindPowerState = this.describeDataService.getResourceKindPowerState(resourceKindKey);
				this.resKndPowerStates.put(resourceKindKey, resourceKindPowerState);
			}
			return resourceKindPowerState;
		}
	}
}
