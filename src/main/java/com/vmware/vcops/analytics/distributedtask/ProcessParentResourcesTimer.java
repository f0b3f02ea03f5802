/*
 * Runs a periodic cycle that asks the analytics client to process parent resources in three
 * phases: a start call that reports the maximum depth, one call per level from 1 to that depth,
 * and a finish call. Every call's tracer is merged into one PlatformTracer, which is sent as a
 * trace event at the end of the run. Each run also appends its start time and duration to two
 * lists, which getTimerMetricPoints later drains as metric points.
 */
package com.vmware.vcops.analytics.distributedtask;

import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.analytics.AnalyticsMain;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.event.common.PlatformTraceEvent;
import com.vmware.vcops.platform.api.model.common.SliceMetricData;
import com.vmware.vcops.platform.api.model.common.result.ProcessParentResourcesResult;
import com.vmware.vcops.platform.common.InitParam;
import com.vmware.vcops.platform.common.analytics.AnalyticsClient;
import com.vmware.vcops.platform.distributedtask.DistributedTimer;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ProcessParentResourcesTimer extends DistributedTimer {
    /**
     * Class logger.
     */
    private static final Logger logger = Logger.getLogger(ProcessParentResourcesTimer.class);

    private static final long serialVersionUID = -1092559271689090838L;

    /**
     * Passed with DELAY to the DistributedTimer constructor as the timer's period and initial
     * delay.
     */
    private static final int PERIOD = 60000;
    private static final int DELAY = 0;

    /**
     * Current invocation cycle number.
     */
    private int cycleNumber = 0;
    
	/**
	 * These are parallel lists: doRun appends to both together and getTimerMetricPoints clears
	 * both together, so index i in each describes the same run.
	 */
	List<Long> startTimes = new ArrayList<Long>();
	List<Double> durations = new ArrayList<Double>();
	

    public ProcessParentResourcesTimer() {
        super(ProcessParentResourcesTimer.class.getSimpleName(), DELAY, PERIOD);
    }

    @Override
    protected void doRun() {
        PlatformTracer tracer = new PlatformTracer("ProcessParentResourcesTimer.invoke");

        // Record start time.
        long startTime = System.currentTimeMillis();

        if (logger.isInfoEnabled()) {
            logger.info("Invoke started (Cycle = " + cycleNumber + ").");
        }

        // Invoke step 1 -- Start processing parent resources.
        InitParam initParam = AnalyticsMain.analytics.getInitParam();
        AnalyticsClient analyticsClient = initParam.analyticsClient;
        ProcessParentResourcesResult result = analyticsClient.startProcessingParentResources(cycleNumber);
        tracer.add(result.getTracer());
        // A start step that succeeds only partially still runs the levels; only a result that is
        // neither succeeded nor partially succeeded skips both the level loop and the finish call.
        if (!result.isSucceeded() && !result.isSucceededPartially()) {
            logger.error("startProcessingParentResources failed: " + result.getErrorMessage());
        } else {
            int maxDepth = result.getMaxDepth();
            // Levels go upward from 1 to maxDepth inclusive, all with the same cycle number;
            // maxDepth 3 gives calls for levels 1, 2 and 3, and 0 gives none while finish is still
            // called. A failed level is only logged, so later levels still run.
            for (int level = 1; level <= maxDepth; level++) {
                // processParentResources -- Level-by-level.
                PlatformResult plResult = analyticsClient.processParentResources(cycleNumber, level);
                tracer.add(plResult.getTracer());
                if (plResult.isSucceededPartially()) {
                    logger.warn("processParentResources succeeded partially for level " + level + ": " + plResult.getErrorMessage());
                } else if (!plResult.isSucceeded()) {
                    logger.error("processParentResources failed for level " + level + ": " + plResult.getErrorMessage());
                }
            }
            // finishProcessingParentResources
            PlatformResult plResult = analyticsClient.finishProcessingParentResources(cycleNumber);
            tracer.add(plResult.getTracer());
        }

        // Finished.
        int duration = (int) (System.currentTimeMillis() - startTime);
        if (logger.isInfoEnabled()) {
            logger.info("Invoke finished (Cycle = " + cycleNumber + "). Duration " + duration + "ms.");
        }
        // The cycle number advances after every run, even a failed one, so each run passes a new
        // number to the client.
        cycleNumber += 1;
        update();
        tracer.end();
        
        initParam.platformEventSender.send(new PlatformTraceEvent(tracer));
		startTimes.add(startTime);
		durations.add((double) duration);
    }
    
    
    
    /**
     * Returns the runs recorded since the previous call as timestamp and value arrays and empties
     * both lists, so no run is reported twice; returns null when nothing was recorded.
     */
    public SliceMetricData.MetricPoints getTimerMetricPoints() {
		assert startTimes.size() == durations.size();
		if(!startTimes.isEmpty()) {
			long[] timestamps=CommonUtils.convertFromLongCollectionToArray(startTimes);
			double[] values = CommonUtils.convertFromDoubleCollectionToArray(durations);
			startTimes.clear();
			durations.clear();
			return new SliceMetricData.MetricPoints(timestamps, values);
		}
		
		return null;
	}
}
