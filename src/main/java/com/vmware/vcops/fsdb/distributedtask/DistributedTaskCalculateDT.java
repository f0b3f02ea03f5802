package com.vmware.vcops.fsdb.distributedtask;

import com.galvarex.alive.common.dt.DTCalcInfo;
import com.galvarex.alive.common.util.CommonConstants;
import com.vmware.vcops.dt.DTWrapper;
import com.vmware.vcops.fsdb.FsdbMain;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.event.common.PlatformDTCalcEvent;
import com.vmware.vcops.platform.api.event.common.PlatformOperationEvent;
import com.vmware.vcops.platform.api.model.common.result.DTCalculationInfoResult;
import com.vmware.vcops.platform.common.PlatformEventSender;
import com.vmware.vcops.platform.common.dt.DTClient;
import com.vmware.vcops.platform.distributedtask.DistributedTask;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.geode.distributed.DistributedSystem;
import org.apache.log4j.Logger;

/**
 * DT calculation distributed task. This task calls
 * {@link DTClient#startDTCalculationForResources} to start a new calculation
 * on the fsdb nodes. It monitors the progress of the calculation by
 * {@link DTClient#getDTCalculationInfoInternal()}.
 */
public class DistributedTaskCalculateDT extends DistributedTask {

    private static final long serialVersionUID = -8356731758771809506L;

    private static final Logger logger = Logger.getLogger(DistributedTaskCalculateDT.class);

    /**
     * Shared progress record. Every read and write holds its own monitor, and getDtCalcInfo hands
     * out a copy made under that lock.
     */
    private final DTCalcInfo dtCalcInfo = new DTCalcInfo();

    public DistributedTaskCalculateDT() {
        super(DistributedTaskCalculateDT.class.getSimpleName());
        dtCalcInfo.setState(CommonConstants.DTCalculationControlReturnState.STARTING);
    }

    @Override
    public void run() {
        PlatformEventSender eventSender = getExecutor().getPlatformEventSender();

        try {
            logger.info("Run started ...");

            DTClient dtClient = FsdbMain.fsdb.getInitParam().dtClient;

            long time;
            // If we are running this task for first time
            if (!getState().isReinitialized()) {
                time = System.currentTimeMillis();
                // Enable Geode socket policy change
                DistributedSystem.setThreadsSocketPolicy(false);

                eventSender.send(new PlatformDTCalcEvent(PlatformOperationEvent.State.STARTED));

                DTWrapper dtWrapper = FsdbMain.fsdb.getDTWrapper();
                Set<Integer> dtEnabledResources = dtWrapper.getDTEnabledResources();
                synchronized (dtCalcInfo) {
                    dtCalcInfo.setDTManager(getState().getExecutorName());
                    dtCalcInfo.dtCalcStarted(time, dtEnabledResources.size());
                }

                // Publishes the start time and resource count before the shards are triggered.
                update();

                PlatformResult result = dtClient.startDTCalculationForResources(dtEnabledResources);
                // Remove dtResources here, as there is no use for it
                dtEnabledResources = null;

                // On complete failure the state becomes ERROR and the run returns. finally then
                // sends FAILED and throws. A partial failure is only logged, and polling
                // continues.
                if (result.isFailedCompletely()) {
                    synchronized (dtCalcInfo) {
                        dtCalcInfo.dtCalcFinished(System.currentTimeMillis(),
                                CommonConstants.DTCalculationControlReturnState.ERROR);
                    }
                    update();

                    logger.error("Failed to trigger shards to start DT calculation: " + result.getErrorMessage());
                    return;
                }

                if (result.anyFailure()) {
                    logger.error("DT calculation start succeeded partially. The following errors have arisen: "
                            + result.getErrorMessage());
                }
            }

            DTCalculationInfoResult infoResult = dtClient.getDTCalculationInfoInternal();
            DTCalcInfo dtci = infoResult.getDtCalcInfo();

            // Polls every 5000 ms. 10 minutes / 5000 ms = 120 failed polls in a row before giving
            // up.
            long period = 5 /* 5 seconds */
            * 1000; /* 1 sec */
            long minuteBasedTimeout = 10; /* minutes */
            long numberOfRetries = TimeUnit.MINUTES.toMillis(minuteBasedTimeout) / period;
            long retryCounter = 0;

            // Keeps polling while no info has arrived or the calculation is still STARTING or
            // SUCCESSFULLY_STARTED.
            while (dtci == null || dtci.getState() == CommonConstants.DTCalculationControlReturnState.STARTING
                    || dtci.getState() == CommonConstants.DTCalculationControlReturnState.SUCCESSFULLY_STARTED) {
                // We repeat as long as it finishes
                // (successfully or not)
                // However, if it cannot complete the request for too much time, we start slacking

                if (retryCounter >= numberOfRetries) {
                    // Just exit if we failed to contact DT client too much times
                    break;
                }

                // A good poll resets the counter, so the limit counts only consecutive failures.
                // Progress is merged without taking over the remote state.
                if (infoResult.isSucceededCompletely()
                        || (dtci != null && dtci.getState() == CommonConstants.DTCalculationControlReturnState.SUCCESSFULLY_STARTED)) {
                    retryCounter = 0;
                    synchronized (dtCalcInfo) {
                        applyDTCalcInfo(dtci, false);
                    }
                    update();
                } else {
                    retryCounter++;
                }

                // Any event stops polling and returns before the final merge. finally then reports
                // from whatever state is held at that point.
                int receivedEvent = waitForAnyEvent(period);
                // -1 means the wait timed out without any event
                if (receivedEvent != -1) {
                    return;
                }

                infoResult = dtClient.getDTCalculationInfoInternal();
                dtci = infoResult.getDtCalcInfo();
            }

            // The final merge adopts the remote state. When the retry limit was hit, ERROR
            // replaces it.
            synchronized (dtCalcInfo) {
                dtCalcInfo.dtCalcFinished(System.currentTimeMillis());
                applyDTCalcInfo(dtci, true);
                if (retryCounter == numberOfRetries) {
                    logger.error("Failed to get progress several cycles: " + infoResult.getErrorMessage());
                    dtCalcInfo.setState(CommonConstants.DTCalculationControlReturnState.ERROR);
                }
            }

            update();
        } finally {
            PlatformOperationEvent.State eventState;
            CommonConstants.DTCalculationControlReturnState state;
            synchronized (dtCalcInfo) {
                state = dtCalcInfo.getState();
            }

            // READY_FOR_NEW_DT_CALCULATION maps to FINISHED, STOPPED to STOPPED, and
            // SUCCESSFULLY_STARTED to no event. Any other state maps to FAILED, which also throws
            // once the event is sent.
            if (state == CommonConstants.DTCalculationControlReturnState.READY_FOR_NEW_DT_CALCULATION) {
                eventState = PlatformOperationEvent.State.FINISHED;
            } else if (state == CommonConstants.DTCalculationControlReturnState.STOPPED) {
                eventState = PlatformOperationEvent.State.STOPPED;
            } else if (state == CommonConstants.DTCalculationControlReturnState.SUCCESSFULLY_STARTED) {
                // The calculation is still running, so only the thread sockets are released and no
                // event is sent.
                logger.info("DT Calculation not finished yet, it will be resumed on another node.");
                DistributedSystem.releaseThreadsSockets();
                return;
            }

            else {
                eventState = PlatformOperationEvent.State.FAILED;
            }

            eventSender.send(new PlatformDTCalcEvent(eventState));

            // Next alarm calculation phase should use changed socket policy
            DistributedSystem.releaseThreadsSockets();

            // Throwing from finally replaces any exception already leaving the try block.
            if (eventState == PlatformOperationEvent.State.FAILED) {
                throw new RuntimeException("Calculation finished with error state");
            }

            logger.info("DT Calculation finished in " + (System.currentTimeMillis() - getState().getStartTime())
                    + "ms with state " + state);
        }
    }

    /**
     * Merges in dtci values with our dtCalcInfo. Please note that we might get stale values, which cannot overrun the current
     * values. So the processed resource count is overwritten only if it is greater than our current value. As for the state,
     * we override it only in final stages. This by the way is governed by the updateState boolean variable.
     *
     * @param dtci the DTCalculationInfo object to merge in
     * @param updateState true if this information was the last call
     * @see #dtCalcInfo
     */
    public void applyDTCalcInfo(DTCalcInfo dtci, boolean updateState) {
        // Does no locking of its own, and run calls it inside synchronized (dtCalcInfo). A null
        // dtci changes nothing.
        if (dtci != null) {
            if (updateState)
            // Apply the new state only when retrieval is finished
            {
                dtCalcInfo.setState(dtci.getState());
            }
            // Updating resource count
            if (dtci.getDTProgress().getProcessedResourcesCount() > dtCalcInfo.getDTProgress().getProcessedResourcesCount()) {
                dtCalcInfo.getDTProgress().setProcessed(dtci.getDTProgress());
            }
            // These fields are overwritten on every call, unlike the processed count. Map entries
            // are merged, so keys no longer reported stay.
            dtCalcInfo.setFsdbReadTime(dtci.getFsdbReadTime());
            dtCalcInfo.setDTObjectSaveTime(dtci.getDTObjectSaveTime());
            dtCalcInfo.setDTHistorySaveTime(dtci.getDTHistorySaveTime());
            dtCalcInfo.setTimeInfoList(dtci.getTimeInfoList());
            dtCalcInfo.getExecutorsToResourceCounts().putAll(dtci.getExecutorsToResourceCounts());
            dtCalcInfo.getCalcNodeInfos().putAll(dtci.getCalcNodeInfos());
            dtCalcInfo.setTotalDTObjects(dtci.getTotalDTObjects());
            dtCalcInfo.setDtEnabledMetricsCount(dtci.getDtEnabledMetricsCount());
        }
    }

    public DTCalcInfo getDtCalcInfo() {
        DTCalcInfo dtCalcInfoCopy;
        synchronized (dtCalcInfo) {
            // The copy is taken under the lock, so callers get one consistent snapshot.
            dtCalcInfoCopy = new DTCalcInfo(dtCalcInfo);
        }

        return dtCalcInfoCopy;
    }

    public void setLastDurationProperties(long lastStartTime, long lastFinishTime, long lastDTObjectsCount,
            long lastDTEnabledMetricsCount) {
        synchronized (dtCalcInfo) {
            dtCalcInfo.setLastStartTime(lastStartTime);
            dtCalcInfo.setLastFinishTime(lastFinishTime);
            dtCalcInfo.setLastTotalDTObjects(lastDTObjectsCount);
            dtCalcInfo.setLastDtEnabledMetricsCount(lastDTEnabledMetricsCount);
        }
    }
}
