/*
 * Serves the DTInterface operations for DT calculation on this node through the global
 * FsdbMain.fsdb instance. Cluster-level control (start, state and info) goes through the
 * distributed task executor and its DistributedTaskCalculateDT task. The methods ending in
 * Internal, and those for objects and caches, act on the local DTWrapper. Most methods open a
 * PlatformTracer named after the node, resource and method, catch exceptions into an error result
 * instead of throwing, and end the tracer before returning. Constructing an instance publishes a
 * JMX resource whose collector calls getDTCalculationInfo each time metrics are gathered.
 */
package com.vmware.vcops.dt;

import com.galvarex.alive.common.dt.DTCalcInfo;
import com.galvarex.alive.common.dt.DTObjectList;
import com.galvarex.alive.common.util.CommonConstants;
import com.vmware.vcops.fsdb.FsdbMain;
import com.vmware.vcops.fsdb.distributedtask.DistributedTaskCalculateDT;
import com.vmware.vcops.metrics.ComponentMetrics;
import com.vmware.vcops.metrics.JmxResource;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.result.DTCalculationInfoResult;
import com.vmware.vcops.platform.api.model.common.result.DTCalculationStateResult;
import com.vmware.vcops.platform.common.InitParam;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.dt.DTInterface;
import com.vmware.vcops.platform.common.fsdb.model.result.DTObjectsResult;
import com.vmware.vcops.platform.distributedtask.AlreadyRunningException;
import com.vmware.vcops.platform.distributedtask.DistributedTask;
import com.vmware.vcops.platform.distributedtask.DistributedTaskException;
import com.vmware.vcops.platform.distributedtask.DistributedTaskExecutor;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class DTServer implements DTInterface {
    private static final Logger logger = Logger.getLogger(DTServer.class);

    /**
     * Every instance publishes its own JMX resource. FsdbMain.fsdb is first needed when the
     * collector runs, not here.
     */
    public DTServer() {
        publishJmxResource();
    }

    /**
     * The trace name joins node, resource, class and method with dots, for example
     * "<homeLDUId>.<fsdbResource>.DTServer.startDTCalculation".
     */
    private PlatformTracer newTracer(String methodName) {
        return new PlatformTracer(FsdbMain.fsdb.getHomeLDUId() + "." + PlatformEnvironment.getFsdbResourceName() + "."
                + DTServer.class.getSimpleName() + "." + methodName);
    }

    ///////////////////////////////////////////////////////////////////////////
    // JMX implementation
    ///////////////////////////////////////////////////////////////////////////
    public static final String CLUSTER_METRIC_DOMAIN = "com.vmware.vcops.metric.cluster";

    private void publishJmxResource() {
        // The collector holds this server, so JMX metrics use the same getDTCalculationInfo path
        // as remote requests.
        final JmxResource resource = JmxResource.newBuilder("vCenter Operations Adapter", "vC-Ops-Cluster",
                PlatformEnvironment.getClusterResourceName())
                .instanceId(PlatformEnvironment.getProcessInstanceId())
                .addMetricDomain(CLUSTER_METRIC_DOMAIN)
                .collectCallable(new JmxCollectCallable(this))
                .build();
        ComponentMetrics.publishResourceMBean(resource, null);
    }
    public static class JmxCollectCallable implements Callable<Serializable> {
        private final DTServer server;
        public JmxCollectCallable(DTServer server) {
            this.server = server;
        }
        @Override
        public Serializable call() throws Exception {
            // Capacity 1, because at most one info object is added.
            List<DTCalcInfo> result = new ArrayList<DTCalcInfo>(1);
            DTCalculationInfoResult dtCalcInfoResult = server.getDTCalculationInfo();
            // Complete failure and partial success are both logged and give an empty array, so no
            // partly filled info reaches JMX.
            if (dtCalcInfoResult.isFailedCompletely() || dtCalcInfoResult.isSucceededPartially()) {
                logger.error(dtCalcInfoResult.getErrorMessage());
            } else {
                result.add(dtCalcInfoResult.getDtCalcInfo());
            }
            // The returned array has length 0 or 1.
            return result.toArray(new DTCalcInfo[result.size()]);
        }
    }

    /**
     * Starts DT calculation as a distributed task, carrying over the timings of the previous run if there was one.
     *
     * @return DTCalculationStateResult
     */
    public DTCalculationStateResult startDTCalculation() {
        PlatformTracer tracer = newTracer("startDTCalculation");
        DTCalculationStateResult result = null;
        try {
            // A fresh task object is built on each start, and its name is used to find the
            // previous run's task.
            final DistributedTaskCalculateDT task = new DistributedTaskCalculateDT();
            DistributedTask oldTask = FsdbMain.fsdb.getDistributedTaskExecutor().getTask(task.getName());
            // If the previous task under this name is a DT task, its last start and finish times
            // and object and metric counts are copied to the new task, so timing history survives
            // a restart. A task of another type is ignored.
            if (oldTask != null && oldTask instanceof DistributedTaskCalculateDT) {
                DTCalcInfo info = ((DistributedTaskCalculateDT)oldTask).getDtCalcInfo();
                task.setLastDurationProperties(info.getLastStartTime(), info.getLastFinishTime(),
                        info.getTotalDTObjects(), info.getDtEnabledMetricsCount());
            }
            // An AlreadyRunningException here becomes ALREADY_CALCULATING rather than an error;
            // any other DistributedTaskException becomes an error message.
            FsdbMain.fsdb.getDistributedTaskExecutor().execute(task);
            // STARTING only means the task was handed to the executor, not that calculation
            // finished.
            result = new DTCalculationStateResult(CommonConstants.DTCalculationControlReturnState.STARTING);
            result.setTracer(tracer);
        } catch (AlreadyRunningException e) {
            result = new DTCalculationStateResult(CommonConstants.DTCalculationControlReturnState.ALREADY_CALCULATING);
            result.setTracer(tracer);
        } catch (DistributedTaskException e) {
            logger.error("startDTCalculation failed: " + ExceptionUtils.getMessage(e), e);
            result = new DTCalculationStateResult(ExceptionUtils.getMessage(e), tracer);
        }
        tracer.end();
        return result;
    }

    /**
     * Routed through the dtClient in the init parameters instead of stopping the local wrapper
     * directly; the stop that acts on this node's wrapper is stopDTCalculationInternal.
     */
    public PlatformResult stopDTCalculation() {
        PlatformTracer tracer = newTracer("stopDTCalculation");
        PlatformResult result = null;
        try {
            InitParam initParam = FsdbMain.fsdb.getInitParam();
            result = initParam.dtClient.stopDTCalculationInternal();
            // The inner call's tracer is added as a child before the result gets this method's
            // tracer, so the trace keeps both levels.
            tracer.add(result.getTracer());
            result.setTracer(tracer);
        } catch (Exception e) {
            logger.error("stopDTCalculation failed: " + e.getMessage(), e);
            result = new PlatformResult(e.getMessage(), tracer);
        }

        tracer.end();
        return result;
    }

    /**
     * Stops the DT calculation running on this node.
     */
    public PlatformResult stopDTCalculationInternal() {
        PlatformTracer tracer = newTracer("stopDTCalculationInternal");
        PlatformResult result = null;
        try {
            // Acts only on this node's DT wrapper.
            DTWrapper dtWrapper = FsdbMain.fsdb.getDTWrapper();
            dtWrapper.stop(true);
            result = new PlatformResult(tracer);
        } catch (Exception e) {
            logger.error("stopDTCalculation failed: " + e.getMessage(), e);
            result = new PlatformResult(e.getMessage(), tracer);
        }
        tracer.end();
        return result;
    }

    /**
     * This function will take data from distributed task object if present or create new one otherwise..
     * After that DT thread will be check to add "next DT start time".
     */
    public DTCalculationInfoResult getDTCalculationInfo() {
        PlatformTracer tracer = newTracer("getDTCalculationInfo");
        DistributedTaskExecutor taskExecutor = FsdbMain.fsdb.getDistributedTaskExecutor();
        DTCalcInfo dtCalcInfo;
        // Looked up by the class's simple name. When no task exists yet, a new DTCalcInfo with its
        // own defaults is reported.
        DistributedTaskCalculateDT task = (DistributedTaskCalculateDT) taskExecutor.getTask(DistributedTaskCalculateDT.class.getSimpleName());
        if (task != null) {
            dtCalcInfo = task.getDtCalcInfo();
        } else {
            dtCalcInfo = new DTCalcInfo();
        }

        // overwrite the next start time.
        DTMainThread dtMainThread = FsdbMain.fsdb.getDTMainThread();
        // 0 means no main DT thread exists, so no next start is scheduled.
        long nextDTTime = dtMainThread != null ? dtMainThread.getNextDTTime() : 0L; // default to 0 if no thread running.
        // Overwrites whatever next start time the info carried, since the main thread holds the
        // current schedule.
        dtCalcInfo.setNextDTStartTime(nextDTTime);

        DTCalculationInfoResult result = new DTCalculationInfoResult(dtCalcInfo);
        result.setTracer(tracer.end());
        return result;
    }

    /**
     * Reads the local wrapper's info instead of the distributed task's. There is no catch here, so
     * exceptions reach the caller.
     */
    public DTCalculationInfoResult getDTCalculationInfoInternal() {
        PlatformTracer tracer = newTracer("getDTCalculationInfoInternal");
        DTWrapper dtWrapper = FsdbMain.fsdb.getDTWrapper();
        DTCalcInfo dtCalcInfo = dtWrapper.getDTCalcInfo();
        DTCalculationInfoResult result = new DTCalculationInfoResult(dtCalcInfo);
        result.setTracer(tracer.end());
        return result;
    }

    /**
     * Saves the given DTObjects through the DT wrapper.
     * @param dTObjects DT object lists to save
     * @return result
     */
    public PlatformResult saveDTObjects(Map<Integer, DTObjectList> dTObjects) {
        // Any exception from the wrapper is logged and returned as an error result with this
        // tracer.
        PlatformTracer tracer = newTracer("saveDTObjects");
        PlatformResult result = null;
        try {
            DTWrapper dtWrapper = FsdbMain.fsdb.getDTWrapper();
            dtWrapper.saveDTObjects(dTObjects);
            result = new PlatformResult(tracer);
        } catch (Exception e) {
            logger.error("saveDTObjects failed: " + e.getMessage(), e);
            result = new PlatformResult(e.getMessage(), tracer);
        }

        tracer.end();
        return result;
    }

    /**
     * @return DTCalculationStateResult with the state of the DT calculation task, or
     *         READY_FOR_NEW_DT_CALCULATION if there is no such task.
     */
    @Deprecated
    public DTCalculationStateResult getDTCalculationState() {
        // This result's tracer is set only on the error path; the success result is built without
        // it.
        PlatformTracer tracer = newTracer("getDTCalculationState");
        DTCalculationStateResult result = null;
        try {
            DistributedTaskExecutor taskExecutor = FsdbMain.fsdb.getDistributedTaskExecutor();
            DistributedTaskCalculateDT task = (DistributedTaskCalculateDT) taskExecutor
                    .getTask(DistributedTaskCalculateDT.class.getSimpleName());
            CommonConstants.DTCalculationControlReturnState state = null;
            if (task != null) {
                DTCalcInfo dtCalcInfo = task.getDtCalcInfo();
                state = dtCalcInfo.getState();
            } else {
                // Task does not exists which means ready for new DT calculation.
                state = CommonConstants.DTCalculationControlReturnState.READY_FOR_NEW_DT_CALCULATION;
            }
            result = new DTCalculationStateResult(state);
        } catch (Exception e) {
            result = new DTCalculationStateResult(ExceptionUtils.getMessage(e), tracer);
        }

        tracer.end();
        return result;
    }

    /**
     * Loads the DTObjects for the given metrics of each resource.
     * @param resourceAvailableMetrics metrics to load, per resource
     */
    public DTObjectsResult preloadDTObjects(Map<Integer, Set<Integer>> resourceAvailableMetrics) {
        PlatformTracer tracer = newTracer("preloadDTObjects");
        DTObjectsResult result = null;
        try {
            DTWrapper dtWrapper = FsdbMain.fsdb.getDTWrapper();
            // The wrapper gets the tracer to add its own detail and builds the result; the tracer
            // is still ended here afterwards.
            result = dtWrapper.preloadDTObjects(resourceAvailableMetrics, tracer);
        } catch (Exception e) {
            result = new DTObjectsResult(ExceptionUtils.getMessage(e), tracer);
        }

        tracer.end();
        return result;
    }

    /**
     * Hands the resource ids to the local wrapper. Unlike stop and save, a failure here is only
     * returned, not logged.
     */
    public PlatformResult startDTCalculationForResources(Set<Integer> resourceIds) {
        PlatformTracer tracer = newTracer("startDTCalculationForResources");
        PlatformResult result = null;
        try {
            DTWrapper dtWrapper = FsdbMain.fsdb.getDTWrapper();
            dtWrapper.startDTCalculationForResources(resourceIds);
            result = new PlatformResult(tracer);
        } catch (Exception e) {
            result = new PlatformResult(ExceptionUtils.getMessage(e), tracer);
        }

        tracer.end();
        return result;
    }

    /**
     * Clears the cached DT objects.
     */
    public PlatformResult clearDTObjectsCache() {
        // Failures are returned as an error message without logging.
        PlatformTracer tracer = newTracer("clearDTObjectsCache");
        PlatformResult result = null;
        try {
            DTWrapper dtWrapper = FsdbMain.fsdb.getDTWrapper();
            dtWrapper.clearDTObjectsCache();
            result = new PlatformResult(tracer);
        } catch (Exception e) {
            result = new PlatformResult(ExceptionUtils.getMessage(e), tracer);
        }

        tracer.end();
        return result;
    }

    /**
     * Asks the local wrapper to enable its DT object cache; errors are returned as a message, as
     * in clearDTObjectsCache.
     */
    public PlatformResult enableDTObjectsCache() {
        PlatformTracer tracer = newTracer("enableDTObjectsCache");
        PlatformResult result = null;
        try {
            DTWrapper dtWrapper = FsdbMain.fsdb.getDTWrapper();
            dtWrapper.enableDTObjectsCache();
            result = new PlatformResult(tracer);
        } catch (Exception e) {
            result = new PlatformResult(ExceptionUtils.getMessage(e), tracer);
        }

        tracer.end();
        return result;
    }
}
