/*
 * Forwards typed requests to the controller. Each public method names a ControllerInterface method
 * and its result type, and the shared call helper runs it as a Geode function on the
 * CONTROLLER_GROUP with the current user context. An empty answer and an exception from the
 * function call are both turned into an error result of the requested type. Any failed result is
 * logged, and the call's tracer is ended before the result is returned.
 */
package com.vmware.vcops.platform.common.controller;

import com.galvarex.alive.common.dt.DTMetricInfo;
import com.galvarex.alive.common.dt.DTSubtype;
import com.galvarex.alive.common.dt.DTType;
import com.galvarex.alive.common.dt.plugins.PluginLocalizedNames;
import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.UserContextHolder;
import com.vmware.vcops.platform.api.model.common.param.ResourceKindAttributeParam;
import com.vmware.vcops.platform.api.model.common.result.CollectorStateResult;
import com.vmware.vcops.platform.api.model.common.result.FsdbResourceResult;
import com.vmware.vcops.platform.api.model.common.result.GenericResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceKeyUuidResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceKindAttrInfos;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.geode.cache.Cache;
import org.apache.log4j.Logger;

/**
 * Calls ControllerInterface functions on one member of the CONTROLLER_GROUP.
 */
public class ControllerClient {

    private static final Logger logger = Logger.getLogger(ControllerClient.class);

    /**
     * Target group of every call; the function id sent with it is built from ControllerInterface's
     * simple name, so both sides must agree on that name and on the method names.
     */
    private static final String CONTROLLER_GROUP = "CONTROLLER_GROUP";

    /**
     * The cache is only checked for null; the calls find it through Geode.
     */
    public ControllerClient(Cache gemfireCache) {
        if (gemfireCache == null) {
            throw new IllegalArgumentException("Gemfire cache is null");
        }
    }

    /**
     * Builds the function id as ControllerInterface.<methodName> and passes args positionally. For
     * example, call("getFsdbResourceId", FsdbResourceResult.class, id) sends
     * ControllerInterface.getFsdbResourceId with one argument. methodName and the argument order
     * must match the interface method.
     */
    private <T extends PlatformResult> T call(String methodName, Class<T> resultType, Object... args) {
        String funcName = ControllerInterface.class.getSimpleName() + "." + methodName;
        PlatformTracer tracer = new PlatformTracer(ControllerClient.class.getSimpleName() + "." + methodName);
        T result;
        try {
            List<T> results = GemfireFunctionExecutor.onMember(funcName, CONTROLLER_GROUP, UserContextHolder.get(), args);
            // No answer came back, so an error result of resultType is built here and the caller
            // gets a result instead of an empty list.
            if (results.isEmpty()) {
                result = PlatformResult.createErrorResult(resultType, new PlatformError(funcName + ": the controller did not answer"), tracer);
            } else {
                // Only the first answer is used. Its own tracer is added into this call's tracer,
                // which then replaces it on the result, so the remote trace sits inside the client
                // one.
                result = results.get(0);
                tracer.add(result.getTracer());
                result.setTracer(tracer);
            }
        } catch (Exception e) {
            // An exception from the remote call becomes an error result that keeps the exception,
            // instead of reaching the caller.
            result = PlatformResult.createErrorResult(resultType, funcName + " failed: " + e.getMessage(), e, tracer);
        }
        // Logs the local errors and also any failure the controller itself reported in its result.
        if (result.anyFailure()) {
            logger.error(result.formatErrorMessage(funcName + " failed: "));
        }
        tracer.end();
        return result;
    }

    public ResourceKindAttrInfos getResourceKindAttributes(ResourceKindAttributeParam param) {
        return call("getResourceKindAttributes", ResourceKindAttrInfos.class, param);
    }

    /**
     * The raw GenericResult class is passed as resultType, so the map's type parameters are
     * unchecked. The caller depends on the controller returning that shape.
     */
    @SuppressWarnings("unchecked")
    public GenericResult<Map<Integer, Map<Long, DTMetricInfo>>> getDTEnabledMetricIdsByResources(Map<Integer, UUID> resourceIdToPolicyId) {
        return call("getDTEnabledMetricIdsByResources", GenericResult.class, resourceIdToPolicyId);
    }

    public CollectorStateResult getCollectorStateForAdapterInstance(UUID adapterInstanceUuid) {
        return call("getCollectorStateForAdapterInstance", CollectorStateResult.class, adapterInstanceUuid);
    }

    @SuppressWarnings("unchecked")
    public GenericResult<Set<Integer>> getDTEnabledResources(boolean monitored) {
        return call("getDTEnabledResources", GenericResult.class, monitored);
    }

    @SuppressWarnings("unchecked")
    public GenericResult<Integer> getPluginID(String key, DTType type, DTSubtype subtype, PluginLocalizedNames localizedNames) {
        return call("getPluginID", GenericResult.class, key, type, subtype, localizedNames);
    }

    public FsdbResourceResult getFsdbResourceId(String fsdbInstanceId) {
        return call("getFsdbResourceId", FsdbResourceResult.class, fsdbInstanceId);
    }

    public ResourceKeyUuidResult getResourceKeyUuidByInternalId(Integer resourceId) {
        return call("getResourceKeyUuidByInternalId", ResourceKeyUuidResult.class, resourceId);
    }

    @SuppressWarnings("unchecked")
    public GenericResult<Collection<Integer>> getFilteredFSDBInactiveResources(int[] inactiveResourceIds) {
        // The int array travels as one single function argument.
        return call("getFilteredFSDBInactiveResources", GenericResult.class, (Object) inactiveResourceIds);
    }

    @SuppressWarnings("unchecked")
    public GenericResult<Map<Integer, String>> getMetricStringValues(int fromNumber) {
        return call("getMetricStringValues", GenericResult.class, fromNumber);
    }

    @SuppressWarnings("unchecked")
    public GenericResult<String> getMetricStringValue(Integer number) {
        return call("getMetricStringValue", GenericResult.class, number);
    }

    public PlatformResult updatePoliciesProblemPackageData(Set<String> alertDefinitionIds) {
        return call("updatePoliciesProblemPackageData", PlatformResult.class, alertDefinitionIds);
    }

    public PlatformResult areAllLdusAvailable() {
        // No arguments, so the varargs array sent is empty.
        return call("areAllLdusAvailable", PlatformResult.class);
    }

    public MetricIdReques.MetricIdRequestResult processMetricIdRequest(MetricIdReques.MetricIdRequestParam param) {
        return call("processMetricIdRequest", MetricIdReques.MetricIdRequestResult.class, param);
    }
}
