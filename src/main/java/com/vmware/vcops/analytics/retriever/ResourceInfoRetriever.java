/*
 * Builds summaries of active resources (counts by kind and badge state, resource UUID lists and
 * top-N alert counts) in one of two ways: by resolving a resource set from filters and passing it
 * to the internal analytics client, or by scanning local resource caches directly. getResourceInfo
 * narrows its input to UUIDs through the relationship cache and the user's access check before
 * delegating. getResourceInfoForResources does the per-resource filtering and counting itself.
 * Each public method starts a tracer, attaches child tracers, and turns any exception into an
 * error result carrying a localized message and the ended tracer.
 */
package com.vmware.vcops.analytics.retriever;

import com.galvarex.alive.common.dataobject.events.AlertBase;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.RelationshipCache;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.galvarex.analytics.vm.BadgeAttributeCache;
import com.galvarex.analytics.vm.BadgeResourceCache;
import com.vmware.statsplatform.persistence.util.UserSessionUtils;
import com.vmware.vcops.alerts.badges.Badge;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettings;
import com.vmware.vcops.analytics.api.AnalyticsInternalClient;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.param.ActiveResourceInfoParam;
import com.vmware.vcops.platform.api.model.common.result.ActiveResourceInfoResult;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ResourceInfoRetriever {
	/**
	 * Tracer names are dot-joined from the home LDU id, the analytics resource name, the runtime
	 * simple class name and funcName.
	 */
	protected PlatformTracer newTracer(String funcName) {
		return new PlatformTracer(
			AnalyticsMain.analytics.getHomeLDUId() + "." + 
			PlatformEnvironment.getAnalyticsResourceName() + "." +
			getClass().getSimpleName() + "." + funcName
			);
	}
	
	public ActiveResourceInfoResult getResourceInfo(ActiveResourceInfoParam param) {
		PlatformTracer parentTracer = newTracer("getResourceInfo");
		
		ActiveResourceInfoParam.ActiveResourceInfoRequest activeResourceInfoRequest = param.getRequest();
		
		// Default empty result, returned when no resources resolve, so callers still get back the
		// requested top-N limit and sort order.
		ActiveResourceInfoResult result = new ActiveResourceInfoResult(activeResourceInfoRequest.getTopNResByAlertCountLimit(),
				activeResourceInfoRequest.isTopNSortAcceding());
		
		try {
			ActiveResourceInfoParam.ActiveResourceFilter activeResourceFilter = param.getFilter();
			
			Set<UUID> resUuids = activeResourceFilter.getResourceFilter();
			Set<UUID> ancestorFilter = activeResourceFilter.getAncestorFilter();
			Set<ResourceKindKey> resourceKindFilter = activeResourceFilter.getResourceKindFilter();
    	
			// An explicit resource filter wins and is used as given, skipping both the ancestor
			// and kind lookups and the access check below.
			if(resUuids == null) {
				if (ancestorFilter != null) {
					// With ancestors set, the set is the union of each ancestor's relatives that
					// match the kind filter; without ancestors, the kind filter alone selects
					// resources.
					resUuids = getRelationsByKind(ancestorFilter, resourceKindFilter, parentTracer);
				} else {
					if(resourceKindFilter!= null) {
						PlatformTracer tracer = newTracer("findResourcesByResKinds");
						resUuids = AnalyticsEngine.getRelationshipCache().findResourcesByResKinds(resourceKindFilter);
						parentTracer.add(tracer.end());
					}
				}
				
				// Only derived sets are checked against the current user's access; if no filter
				// was set at all, resUuids stays null and the empty default result is returned.
				if(resUuids != null) {
					PlatformTracer tracer = newTracer("filterPermittedResources");
					resUuids = filterPermittedResources(resUuids);
					parentTracer.add(tracer.end());
				}
			}
			
			// An empty set, for example after access filtering removed everything, also yields the
			// default empty result without calling the client.
			if (resUuids != null && !resUuids.isEmpty()) {
				AnalyticsInternalClient analyticsInternalClient = AnalyticsMain.analytics.getAnalyticsInternalClient();
				// The new filter carries just the resolved UUIDs plus the badge state filter,
				// because the ancestor and kind filters have already been applied to build the
				// set.
				ActiveResourceInfoParam.ActiveResourceFilter filter = new ActiveResourceInfoParam.ActiveResourceFilter(resUuids);
				filter.setBadgeMetricStateFilter(activeResourceFilter.getBadgeMetricStateFilter());
				result = analyticsInternalClient.getActiveResourceInfo(resUuids, filter, param.getRequest());
				parentTracer.add(result.getTracer());
			}
			
			// Replaces the delegate's tracer with the parent tracer, which already holds the
			// delegate's tracer as a child.
			result.setTracer(parentTracer.end());
		} catch (Exception ex) {
	        return new ActiveResourceInfoResult(
			LocalizedMsg._tr("getResourceInfo failed: %1", new Object[]{ex.getLocalizedMessage()}),
			parentTracer.end());
		}
		
		assert result != null;
		return result;
	}
	
	/**
	 * Resources whose cache is not a BadgeResourceCache are skipped entirely. A resource must pass
	 * the kind filter and, when a badge state is given, match that state. Each resource that
	 * passes feeds each requested aggregate independently.
	 */
	public ActiveResourceInfoResult getResourceInfoForResources(Set<Integer> resIds, 
			ActiveResourceInfoParam.ActiveResourceFilter activeResourceFilter,
			ActiveResourceInfoParam.ActiveResourceInfoRequest activeResourceInfoRequest) {
		PlatformTracer parentTracer = newTracer("getResourceInfoForResources");
		
		ActiveResourceInfoResult result = new ActiveResourceInfoResult(activeResourceInfoRequest.getTopNResByAlertCountLimit(),
				activeResourceInfoRequest.isTopNSortAcceding());
		
		try {
			ActiveResourceInfoParam.BadgeMetricState badgeMetricStateFilter = activeResourceFilter.getBadgeMetricStateFilter();
			Set<ResourceKindKey> resourceKindFilter = activeResourceFilter.getResourceKindFilter();
			
			boolean isReq_ResCountByKind = activeResourceInfoRequest.isReq_ResCountByKind();
			boolean isReq_ResourceIds = activeResourceInfoRequest.isReq_ResourceIds();
			boolean isReq_ResCountByBadgeCriticality = activeResourceInfoRequest.isReq_ResCountByBadgeCriticality();
			boolean isreq_topNResByAlertCountLimit = activeResourceInfoRequest.isReq_TopNResByAlertCountLimit();
			// impacts holds the badge name used to fetch alerts; it stays null unless a badge is
			// named, and in that case no alert counts are gathered.
			Set<String> impacts = null;
			if (badgeMetricStateFilter != null && badgeMetricStateFilter.badge != null) {
				impacts = Collections.singleton(Badge.fromMetricKey(badgeMetricStateFilter.badge.getMetricKey()).getName());
			}

			// for each resource 
			for (Integer resId : resIds) {
        		ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(resId);
        		// apply resource kind filter
        		if (resCache instanceof BadgeResourceCache) {
        			ResourceKindKey resKindKey = resCache.getResourceKindKey();
            		if (resourceKindFilter != null && !resourceKindFilter.contains(resKindKey)) {
            			continue; // umatching resource kind
            		}
            		
            		BadgeAttributeCache badgeAttrCache = badgeMetricStateFilter != null ? 
            				((BadgeResourceCache) resCache).getBadgeAttributeCache(badgeMetricStateFilter.badge) : null;
            				// A missing attribute cache or missing state counts as UNKNOWN, so
            				// filtering on UNKNOWN matches resources without badge data, and
            				// criticality counts tally them under UNKNOWN.
            				BadgeThresholdSettings.BadgeState actualBadgeState = badgeAttrCache != null ? 
            						badgeAttrCache.getBadgeState() : null;
            						if(actualBadgeState == null) {
            							actualBadgeState = BadgeThresholdSettings.BadgeState.UNKNOWN;
            						}
            						if (badgeMetricStateFilter != null && badgeMetricStateFilter.badgeState != null &&
            								actualBadgeState != badgeMetricStateFilter.badgeState) {
            							continue; // unmatching badge state (health, ...)
            						}

            						if (isReq_ResCountByKind) {
            							result.incrementResourceCountByKind(resKindKey);
            						}

            						if (isReq_ResourceIds) {
            							result.addResourceId(resCache.getResourceUuid());
            						}

            						// retrieve alert count 
            						if (impacts != null) {
            							List<AlertBase> alerts = resCache.getActiveAlerts(null, impacts);

            							if (alerts != null) {
            								// When the filter names a badge but no state, top-N
            								// uses the total active alert count for that badge,
            								// and resources with zero alerts are left out.
            								if (badgeMetricStateFilter != null && badgeMetricStateFilter.badgeState == null) {
            									// take all alerts into account if badge state is null; 
            									// otherwise, take only alerts with corresponding criticality
            									if (isreq_topNResByAlertCountLimit && !alerts.isEmpty()) {
            										result.addResourceAlertCount(new ActiveResourceInfoResult.ResourceAlertCount(resCache.getResourceUuid(), alerts.size()));
            									}
            								}
            								else {
            									// This branch is reached only when a badge state was
            									// given, because impacts is non-null only with a
            									// filter, and the state check above has already
            									// passed.
            									assert badgeMetricStateFilter.badgeState == actualBadgeState;
            									// Example: a resource with 5 active alerts, 2 of
            									// which have the criticality mapped from the
            									// requested state, adds an entry with count 2; with
            									// 0 matches nothing is added.
            									int alertCountByCriticality = retrieveAlertCountByBadgeState(alerts, badgeMetricStateFilter.badgeState);
            									if (alertCountByCriticality > 0 && isreq_topNResByAlertCountLimit) {
            										result.addResourceAlertCount(new ActiveResourceInfoResult.ResourceAlertCount(resCache.getResourceUuid(), alertCountByCriticality));
            									}
            								}
            							}
            						}

            						if (isReq_ResCountByBadgeCriticality) {
            							assert actualBadgeState != null;
            							result.incrementResourceCountByBadgeState(actualBadgeState);
            						}
        		}
        		
    			result.setTracer(parentTracer.end());
            } // of for 
		}
		catch (Exception ex) { 
			return new ActiveResourceInfoResult(
				LocalizedMsg._tr("getResourceInfoForResources failed: %1", new Object[]{ex.getLocalizedMessage()}),
				parentTracer.end());
		}
        return result;
	}
	
	/**
	 * Counts the alerts whose criticality equals the value
	 * ActiveResourceInfoParam.BadgeMetricState maps the badge state to; returns 0 for an empty
	 * list.
	 */
	private int retrieveAlertCountByBadgeState(List<AlertBase> alerts, BadgeThresholdSettings.BadgeState bs) {
		assert alerts != null;
		assert bs != null;
		
		int result = 0;
		
		int alertCriticality = ActiveResourceInfoParam.BadgeMetricState.badgeStateToAlertCriticality(bs);
		for (AlertBase alert : alerts) {
			if (alert.getCriticality() == alertCriticality) {
				result++;
			}
		}
        return result;
    }
	
	private Set<UUID> filterPermittedResources(Set<UUID> resUuids) {
        assert resUuids != null;
        // Copies the permitted UUIDs into a new HashSet so the caller gets its own mutable set.
        return new HashSet<UUID>(UserSessionUtils.checkIfCurrentUserHasAccessToResourcesByUUIDs(resUuids));
    }
	
	/**
	 * Unions, across ancestors, the relatives whose kind is in kindFilter. Example: ancestor A
	 * yields {x, y}, B yields null and C yields {y, z}, so the result is {x, y, z}. The first
	 * non-null set is used as the result and later sets are added into it. Returns null when every
	 * lookup returns null.
	 */
	private Set<UUID> getRelationsByKind(Collection<UUID> ancestors, Set<ResourceKindKey> kindFilter, PlatformTracer parentTracer) {
    	assert(ancestors != null && !ancestors.isEmpty());
    	
    	// This tracer is named by the method alone rather than through newTracer, so its name
    	// lacks the LDU and class prefix.
    	PlatformTracer tracer = new PlatformTracer("getRelationsByKind");
    	Set<UUID> result = null;
    	
    	RelationshipCache relationshipCache = AnalyticsEngine.getRelationshipCache();
    	for (UUID uuid : ancestors) {
    		Set<UUID> next = relationshipCache.findResourceRelativesByResourceKinds(uuid, kindFilter, null, false, null);
    		
    		if(result == null) {
    			// first time
    			result = next;
    		} else {
    			if(next != null) {
    				result.addAll(next);
    			}
    		}
    	}
    	
    	parentTracer.add(tracer.end());
    	
    	return result;
    }
}
