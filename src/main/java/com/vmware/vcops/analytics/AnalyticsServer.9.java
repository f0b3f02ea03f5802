package com.vmware.vcops.analytics;

import com.galvarex.alive.common.Lock;
import com.galvarex.alive.common.LockManager;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dt.DTObjectList;
import com.galvarex.alive.common.dt.DTType;
import com.galvarex.alive.common.dt.dtobject.DTObject;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.vmware.vcops.analytics.customgroup.ResolveHelper;
import com.vmware.vcops.analytics.policy.PolicyAttributePackageService;
import com.vmware.vcops.analytics.retriever.MetricLastValuesRetriever;
import com.vmware.vcops.analytics.utils.ComputedMetricRegistrator;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.federation.ILDUEntity;
import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.param.MetricValuesParam;
import com.vmware.vcops.platform.api.model.common.param.RegisterFormulasParam;
import com.vmware.vcops.platform.api.model.common.param.UnregisterFormulasParam;
import com.vmware.vcops.platform.api.model.common.result.GenericResult;
import com.vmware.vcops.platform.api.model.common.result.MetricValuesResult;
import com.vmware.vcops.platform.api.model.common.result.SetResult;
import com.vmware.vcops.platform.api.model.common.result.UuidResult;
import com.vmware.vcops.platform.api.model.policy.GroupPolicyInfo;
import com.vmware.vcops.platform.api.model.whatif.result.RelativeRscsResult;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.analytics.AnalyticsInterface;
import com.vmware.vcops.platform.common.analytics.model.param.ResourceStatusParam;
import com.vmware.vcops.platform.common.analytics.model.result.BooleanResult;
import com.vmware.vcops.platform.common.analytics.model.result.PolicyAttributePackageInfosResult;
import com.vmware.vcops.platform.common.analytics.model.result.PolicyAttributePackageResult;
import com.vmware.vcops.platform.common.analytics.model.result.ResourcePolicyMapResult;
import com.vmware.vcops.platform.common.customgroup.GroupMembershipResolveInfos;
import com.vmware.vcops.platform.common.customgroup.GroupsMembershipResolveResult;
import com.vmware.vcops.platform.common.policy.PolicyAttributePackage;
import com.vmware.vcops.platform.common.policy.PolicyAttributePackageInfo;
import com.vmware.vcops.platform.common.policy.PolicyResourceKindKey;
import com.vmware.vcops.platform.common.policy.PolicySuperMetricPackage;
import com.vmware.vcops.platform.common.policy.ResourcePolicyMap;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.partition.PartitionRegionHelper;
import org.apache.log4j.Logger;

/**
 * Most calls build a tracer, end it before returning, and report failures inside the returned
 * result instead of throwing. resolveGroupMembers, computeEffectivePolicy,
 * getMetricValuesFromMemory, getRelativeResources and getRegionKeySet can still throw to the
 * caller.
 */
public class AnalyticsServer implements ILDUEntity, AnalyticsInterface { //NOPMD
	private static final Logger logger = Logger.getLogger(AnalyticsServer.class);
	
	@Override
	public PlatformResult updateResourceStatuses(final Set<Integer> resourceIds,final ResourceStatusParam resourceStatusParam) {
	    final String functionName = "updateResourceStatuses";
        PlatformTracer tracer = newTracer(functionName);
	    PlatformResult result = new PlatformResult(tracer);
	    try {
	        for (Integer resourceId : resourceIds) {
	            // Each resource is locked on its own. A resource whose lock cannot be taken is
	            // only logged and skipped, and the call still reports success for it.
	            Lock<Integer> lock = LockManager.lockResource(resourceId);
	            if (lock != null) {
	                try {
	                    ResourceCache resourceCache = AnalyticsEngine.getLocalResourceCache(resourceId);
	                    // A resource with no local cache is skipped without a log line or an
	                    // error.
	                    if (resourceCache != null) {
	                        resourceCache.updateResourceStatuses(resourceStatusParam);
	                        // The changed cache is written back while the lock is still held.
	                        AnalyticsEngine.updateExistingResourceCache(resourceCache);
	                    }
	                }
	                finally {
	                    // Unlocking in finally frees the lock even when the update throws.
	                    LockManager.unlockResource(lock);
	                }
	            } else {
	                logger.warn("unable to acquire resource lock for resource id = " + resourceId);
	            }
	        }
	    }
	    catch(Exception e) {
	        // An exception stops the loop. Resources handled before it stay updated, the rest are
	        // not touched, and the whole call reports failure. A null resourceIds set also ends
	        // here.
	        String errorMessage = functionName + " failed: " + e.getMessage();
	        result = new PlatformResult(errorMessage, tracer);
	        logger.error(errorMessage, e);
	    }
	    tracer.end();
	    return result;
	}

	@Override
	public MetricValuesResult getMetricValuesFromMemory(Map<Integer, Map<UUID, Set<MetricKey>>> resourceToMetricIds, int outdatedCycleCount, boolean fillLocalizedNames) {
	    final String functionName = "getMetricValuesFromMemory";
        PlatformTracer tracer = newTracer(functionName);
	    MetricValuesResult result;
	    if (resourceToMetricIds != null) {
    	    // Only two flat sets reach the retriever. The outer Integer keys are dropped, and the
    	    // link between a UUID and its own keys is lost, so the retriever gets the union of all
    	    // keys for every UUID. Example: {1:{A:[k1]}, 2:{B:[k2]}} becomes uuids {A,B} and keys
    	    // {k1,k2}.
    	    MetricValuesParam param = new MetricValuesParam();
    	    param.resourceUuids = new HashSet<UUID>(resourceToMetricIds.size());
    	    param.metricKeys = new HashSet<MetricKey>();
    	    param.retrieveDetails = false;
    	    param.outdatedCycleCount = outdatedCycleCount;
    	    param.fillLocalizedNames = fillLocalizedNames;
    
    	    // flatten structure for retriever
    	    for (Map<UUID, Set<MetricKey>> metricsMap : resourceToMetricIds.values()) {
    	        for (Map.Entry<UUID, Set<MetricKey>> metricsMapEntry : metricsMap.entrySet()) {
    	            param.resourceUuids.add(metricsMapEntry.getKey());
                    param.metricKeys.addAll(metricsMapEntry.getValue());
    	        }
    	    }
    
    	    if (!param.isEmptySelection()) {
    	        final MetricLastValuesRetriever retriever = new MetricLastValuesRetriever(param);
    	        result = retriever.retrieve();
                // The retriever's trace is nested into this call's tracer before the result's
                // tracer is replaced. Swapping these two lines would drop the retriever's trace.
                tracer.add(result.getTracer());
    	        result.setTracer(tracer);
    	    } else {
    	        result = new MetricValuesResult("getMetricValuesFromMemory failed: " + "argument is empty", tracer);
    	    }
	    }
	    else {
	        result = new MetricValuesResult("getMetricValuesFromMemory failed: " + "argument is null", tracer);
	    }
	    tracer.end();
	    return result;
    }
	
	@Override
    public GenericResult<Integer> getAnalyticsResourceId() {
        final String funcName = "getAnalyticsResourceId";
        PlatformTracer tracer = newTracer(funcName);
        GenericResult<Integer> result;
        try {
            // A null AnalyticsMain.analytics fails here and comes back as an error result through
            // the catch.
            Integer resourceId = AnalyticsMain.analytics.getAnalyticsResourceId();
            result = new GenericResult<Integer>(resourceId);
            result.setTracer(tracer);
            
        } catch (Exception e) {
            final String errMsg = funcName + " failed: " + e.getMessage();
            logger.error(errMsg, e);
            result = new GenericResult<Integer>(errMsg, tracer);
        }
        tracer.end();
        return result;
    }

	@Override
	public PlatformResult addEvent(Integer resourceId, EventBase event) {
	    final String funcName = "addEvent";
        PlatformTracer tracer = newTracer(funcName);
        PlatformResult result;
		try {
		    boolean isEventAdded = AnalyticsEngine.addEvent(event);
			result = new PlatformResult(tracer);
			if (!isEventAdded) {
			    // If the event is not added and resourceId is null, building this message throws,
			    // and the catch replaces the result with a generic failure. A rejected event is
			    // logged only at info level.
			    result.addError(new PlatformError("Unable to add an event for resource id: " + resourceId.toString()));
			    logger.info("Unable to add an event for resource id: " + resourceId.toString());
			}
		} catch (Exception e) {
			LocalizedMsg lmsg = LocalizedMsg._tr("%1 failed: %2", new Object[] { funcName, e.getMessage() });
			logger.error(lmsg, e);
			result = new PlatformResult(lmsg, tracer);
		}
		tracer.end();
		return result;
	}
	
    @Override
    public PlatformResult cacheDTObjects(final Map<Integer, DTObjectList> dTObjects) {
        final String funcName = "cacheDTObjects";
        PlatformTracer tracer = newTracer(funcName);
        PlatformResult result = null;
        try {
            final Set<Integer> failedResIds = AnalyticsEngine.cacheDTObjects(dTObjects);

            // A null or empty failure set means success. Any failed id makes the whole call an
            // error result that lists the failed ids.
            if (failedResIds == null || failedResIds.size() == 0) {
                result = new PlatformResult(tracer);
            } else {
                StringBuilder failedResMessage = new StringBuilder("Unable to get ");
                failedResMessage.append("cache DT objects for resourceIds - ");
                failedResMessage.append(CommonUtils.getStringContentForCollection(failedResIds, 10000));
                logger.error(failedResMessage.toString());
                result = new PlatformResult(failedResMessage.toString(), tracer);
            }
        } catch (Exception ex) {
            LocalizedMsg lmsg = LocalizedMsg._tr("%1 failed: %2", new Object[] { funcName, ex.getMessage() });
            logger.error(lmsg, ex);
            result = new PlatformResult(lmsg, tracer);
        }
        tracer.end();
        return result;
    }
    
    @Override
    public GenericResult <DTObject> retrieveThresholds(Integer resourceId, Integer attributeID,DTType dtType) {
        final String funcName = "retrieveThresholds";
        PlatformTracer tracer = newTracer(funcName);
        GenericResult<DTObject> result;      
        try {
            DTObject thresholdObject = AnalyticsEngine.retrieveDTObject(resourceId, attributeID, dtType);
            // A null threshold object from the engine is returned as a successful result, not as
            // an error.
            result = new GenericResult<DTObject>(thresholdObject);
            result.setTracer(tracer);
            
        } catch (Exception e) {
            final String errMsg = funcName + " failed: " + e.getMessage();
            logger.error(errMsg, e);
            result = new GenericResult<DTObject>(errMsg, tracer);
        }
        tracer.end();
        return result;
    }
	
	@Override
    public GroupsMembershipResolveResult resolveGroupMembers(GroupMembershipResolveInfos infos) {
		final String funcName = "resolveGroupMembers";
		PlatformTracer tracer = newTracer(funcName);
		// No catch here, so exceptions from ResolveHelper reach the caller and the tracer is left
		// unended. The tracer is also not attached to the returned result.
		GroupsMembershipResolveResult result = ResolveHelper.resolveMembers(infos);
		tracer.end();
		return result;
	}

	@Override
	public void computeEffectivePolicy(Map<UUID, GroupPolicyInfo> groupPolicyInfos) {
		// No tracer and no catch, so exceptions from the engine reach the caller.
		AnalyticsEngine.computeEffectivePolicy(groupPolicyInfos);
	}
	
	  @Override
	    public UuidResult getResourcePolicyId(ResourceKeyUuid resourceId) {
	        final String funcName = "getResourcePolicyId";
	        PlatformTracer tracer = newTracer(funcName);
	        UuidResult result = null;
	        try {
	            PolicyAttributePackageService service = AnalyticsEngine.getPolicyAttributePackageService();
	            // The missing service is thrown inside the try so it becomes an error result like
	            // any other failure. The policy calls below return the message without logging it.
	            // A null resourceId also ends in the catch, through a NullPointerException.
	            if (service == null) {
	                throw new RuntimeException("PolicyAttributePackageService is not initialized");
	            }
	            UUID policyId = service.getResourcePolicyId(resourceId.resourceUuid);
	            result = new UuidResult(policyId);
	            result.setTracer(tracer);
	        } catch (Exception e) {
	            final String msg = funcName + " failed: " + e.getMessage();
	            result = new UuidResult(msg, tracer);
	        }
	        tracer.end();
	        return result;
	    }

	  @Override
	    public PolicyAttributePackageResult getPolicyAttributePackage(UUID policyId, ResourceKindKey resourceKindKey) {
	        final String funcName = "getPolicyAttributePackage";
	        PlatformTracer tracer = newTracer(funcName);
	        PolicyAttributePackageResult result = null;
	        try {
	            final PolicyAttributePackageService service = AnalyticsEngine.getPolicyAttributePackageService();
	            // Same not-initialized handling as getResourcePolicyId: the error goes back only
	            // in the result.
	            if (service == null) {
	                throw new RuntimeException("PolicyAttributePackageService is not initialized");
	            }
	            final PolicyAttributePackage attributePackage = service.getPolicyAttributePackage(policyId, resourceKindKey);
	            result = new PolicyAttributePackageResult(attributePackage);
	            result.setTracer(tracer);
	        } catch (Exception e) {
	            final String msg = funcName + " failed: " + e.getMessage();
	            result = new PolicyAttributePackageResult(msg, tracer);
	        }
	        tracer.end();
	        return result;
	    }

	  @Override
	    public PolicyAttributePackageResult getPolicySuperMetricPackage(UUID policyId) {
	        final String funcName = "getPolicySuperMetricPackage";
	        PlatformTracer tracer = newTracer(funcName);
	        PolicyAttributePackageResult result = null;
	        try {
	            final PolicyAttributePackageService service = AnalyticsEngine.getPolicyAttributePackageService();

	            if (service == null) {
	                throw new RuntimeException("PolicyAttributePackageService is not initialized");
	            }
	            final PolicySuperMetricPackage superMetricPackage = service.getPolicySuperMetricPackage(policyId);
	            result = new PolicyAttributePackageResult(superMetricPackage);
	            result.setTracer(tracer);
	        } catch (Exception e) {
	            final String msg = funcName + " failed: " + e.getMessage();
	            result = new PolicyAttributePackageResult(msg, tracer);
	        }
	        tracer.end();
	        return result;
	    }

	    @Override
	    public UuidResult getDefaultPolicyId() {
	        final String funcName = "getDefaultPolicyId";
	        PlatformTracer tracer = newTracer(funcName);
	        UuidResult result = null;
	        try {
	            final PolicyAttributePackageService service = AnalyticsEngine.getPolicyAttributePackageService();
	            if (service == null) {
	                throw new RuntimeException("PolicyAttributePackageService is not initialized");
	            }
	            final UUID policyId = service.getDefaultPolicyId();
	            result = new UuidResult(policyId);
	            result.setTracer(tracer);
	        } catch (Exception e) {
	            final String msg = funcName + " failed: " + e.getMessage();
	            result = new UuidResult(msg, tracer);
	        }
	        tracer.end();
	        return result;
	    }

	    @Override
	    public BooleanResult isValidPolicyId(UUID policyId) {
	        final String funcName = "isValidPolicyId";
	        PlatformTracer tracer = newTracer(funcName);
	        BooleanResult result = null;
	        try {
	            PolicyAttributePackageService service = AnalyticsEngine.getPolicyAttributePackageService();
	            if (service == null) {
	                throw new RuntimeException("PolicyAttributePackageService is not initialized");
	            }
	            boolean isValid = service.isValidPolicyId(policyId);
	            result = new BooleanResult(isValid);
	            result.setTracer(tracer);
	        } catch (Exception e) {
	            final String msg = funcName + " failed: " + e.getMessage();
	            result = new BooleanResult(msg, tracer);
	        }
	        tracer.end();
	        return result;
	    }

	    @Override
	    public PolicyAttributePackageInfosResult getAttributePackagesInfo(Collection<PolicyResourceKindKey> policyKeys) {
	        final String funcName = "getAttributePackagesInfo";
	        PlatformTracer tracer = newTracer(funcName);
	        PolicyAttributePackageInfosResult result = null;
	        try {
	            PolicyAttributePackageService service = AnalyticsEngine.getPolicyAttributePackageService();
	            if (service == null) {
                    throw new RuntimeException("PolicyAttributePackageService is not initialized");
                }
	            Collection<PolicyAttributePackageInfo> attributePackagesInfos =service.getAttributePackagesInfo(policyKeys);
	            result = new PolicyAttributePackageInfosResult(attributePackagesInfos);
	            result.setTracer(tracer);
	        } catch (Exception e) {
	            result = new PolicyAttributePackageInfosResult("getAttributePackagesInfo failed: " + e.getMessage(), tracer);
	        }
	        tracer.end();
	        return result;
	    }

	    @Override
        public ResourcePolicyMapResult getResourcesPolicyIds(Map<Integer, UUID> resIdToUuid) {
            final String funcName = "getResourcesPolicyIds";
            PlatformTracer tracer = newTracer(funcName);
            ResourcePolicyMapResult result = null;
            try {
                PolicyAttributePackageService service = AnalyticsEngine.getPolicyAttributePackageService();
                if (service == null) {
                    throw new RuntimeException("PolicyAttributePackageService is not initialized");
                }
                // Only the UUID values are passed on, and the Integer keys are not used. A null
                // map fails with a NullPointerException and comes back as an error result.
                ResourcePolicyMap resourcePolicyMap = service.getResourcesPolicyIds(resIdToUuid.values());
                result = new ResourcePolicyMapResult(resourcePolicyMap);
                result.setTracer(tracer);
            } catch (Exception e) {
                String msg = funcName + " failed: " + e.getMessage();
                result = new ResourcePolicyMapResult(msg, tracer);
            }
            tracer.end();
            return result;
        }

        @Override
        public PlatformResult registerFormulas(RegisterFormulasParam param) {
            String funcName = "registerFormulas";
            PlatformTracer tracer = newTracer(funcName);
            PlatformResult result = null;
            try {
                // A null param and an empty formula set each return an error result without
                // calling the registrator. A null resKndFormulas throws and is reported through
                // the catch. None of these errors is logged.
                if (param != null) {
                    if (!param.resKndFormulas.isEmpty()) {
                        ComputedMetricRegistrator.registerComputedMetrics(param.resKndFormulas);
                        result = new PlatformResult(tracer);
                    } else {
                        result = new PlatformResult(LocalizedMsg._tr("RegisterFormulasParam.resKndFormulas should not be empty."), tracer);
                    }
                } else {
                    result = new PlatformResult(LocalizedMsg._tr("RegisterFormulasParam should not be null."), tracer);
                }
            } catch (Exception ex) {
                LocalizedMsg lmsg = LocalizedMsg._tr("%1 failed: %2", new Object[] { funcName, ex.getMessage() });
                result = new PlatformResult(lmsg, tracer);
            }
            tracer.end();
            return result;
        }
        
        @Override
        public PlatformResult unregisterFormulas(UnregisterFormulasParam param) {
            String funcName = "unregisterFormulas";
            PlatformTracer tracer = newTracer(funcName);
            PlatformResult result = null;
            try {
                if (param != null) {
                    // Same checks and error handling as registerFormulas.
                    if (!param.resKndFormulas.isEmpty()) {
                        ComputedMetricRegistrator.unregisterComputedMetrics(param.resKndFormulas);
                        result = new PlatformResult(tracer);
                    } else {
                        result = new PlatformResult(LocalizedMsg._tr("UnregisterFormulasParam.resKndFormulas should not be empty."), tracer);
                    }
                } else {
                    result = new PlatformResult(LocalizedMsg._tr("UnregisterFormulasParam should not be null."), tracer);
                }
            } catch (Exception ex) {
                LocalizedMsg lmsg = LocalizedMsg._tr("%1 failed: %2", new Object[] { funcName, ex.getMessage() });
                result = new PlatformResult(lmsg, tracer);
            }
            tracer.end();
            return result;
        }

        /**
         * No tracer and no catch here, so exceptions from the relationship cache or the capacity
         * data reach the caller.
         */
        @Override
        public RelativeRscsResult getRelativeResources(ResourceKeyUuid rskUuid) {
            RelativeRscsResult result = null;
            Map<ResourceKindKey, Set<UUID>> relativeAscendants=
                    AnalyticsEngine.getRelationshipCache().findResourceRelativeMap(rskUuid.resourceUuid,true,10);
            //filter out ascendant resource kinds that have an 'impacted by' relationship with the given resource's kind
            ResourceCache resourceCache = AnalyticsEngine.getLocalResourceCache(rskUuid.resourceUuid);
            if (resourceCache != null) {
                ResourceKindKey rscKindKey = resourceCache.getResourceKindKey();
                Set<ResourceKindKey> rscKindKeytoRemove = new HashSet<ResourceKindKey>();
                Set<ResourceKindKey> byConsumerRscKindKeys;

                // An ascendant kind is dropped when getImpactedResourceKinds(kind, true) contains
                // this resource's kind. A null answer keeps the kind.
                for (ResourceKindKey ascendantRscKindKey : relativeAscendants.keySet()) {
                    byConsumerRscKindKeys =
                                       AnalyticsMain.analytics.getCapacityDefinitionData().
                                       getImpactedResourceKinds(ascendantRscKindKey,true);
                    if (byConsumerRscKindKeys != null && byConsumerRscKindKeys.contains(rscKindKey)) {
                        rscKindKeytoRemove.add(ascendantRscKindKey);
                    }
                }

                // Removal waits until the scan over keySet has finished, because removing entries
                // inside that loop would change the map while it is being iterated and can throw
                // ConcurrentModificationException.
                for (ResourceKindKey rscKindKeyToRemove : rscKindKeytoRemove) {
                    relativeAscendants.remove(rscKindKeyToRemove);
                }

                result = new RelativeRscsResult(relativeAscendants);
            } else {
                // A missing local cache yields an empty result with an error message, and the
                // ascendants already looked up are discarded.
                String errMsg = "Resource cache is null for resource " + rskUuid.toString()
                        + "\nCan't find relative resources";
                logger.error(errMsg);
                result = new RelativeRscsResult();
                result.addErrorMessage(errMsg);
            }
            return result;
        }

        /**
         * Only keys of primary data held on this member are returned, copied into a new HashSet.
         * The cast to T is unchecked, so a caller expecting the wrong key type gets a
         * ClassCastException only when it reads the elements. An unknown region name gives an
         * error result, and a null key set gives a result holding null.
         */
        @SuppressWarnings("unchecked")
        @Override
        public <T> SetResult<T> getRegionKeySet(String regionName) {
            final Region<T, ?> region = CacheFactory.getAnyInstance().getRegion(regionName);
            if (region != null) {
                final Set<?> set = PartitionRegionHelper.getLocalPrimaryData(region).keySet();
                if (set != null) {
                    return new SetResult<T>(new HashSet<T>((Collection<? extends T>) set));
                }
                return new SetResult<T>(null);
            }
            return new SetResult<T>(regionName + " region was not found.", null);
        }

}
