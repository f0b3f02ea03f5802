package com.galvarex.alive.common.dt;

import java.util.HashMap;
import java.util.Map;

import com.galvarex.alive.common.util.CommonConstants.DTCalculationControlReturnState;
import com.vmware.vcops.platform.api.model.dt.DTCalcNodeInfo;

/**
 * The progress of a whole DT calculation: the figures of a node's calculation, merged over the
 * nodes, with the manager that runs it, the resources it handed to each executor and the figures
 * of each node.
 */
public class DTCalcInfo extends DTCalcNodeInfo {

    private static final long serialVersionUID = -3420985716263400811L;

    private String dtManager;
    private long nextDTStartTime;
    private final Map<String, Integer> executorsToResourceCounts = new HashMap<String, Integer>();
    private final Map<String, DTCalcNodeInfo> calcNodeInfos = new HashMap<String, DTCalcNodeInfo>();

    public DTCalcInfo() {
    }

    public DTCalcInfo(DTCalcInfo other) {
        super(other);
        this.dtManager = other.dtManager;
        this.nextDTStartTime = other.nextDTStartTime;
        this.executorsToResourceCounts.putAll(other.executorsToResourceCounts);
        for (Map.Entry<String, DTCalcNodeInfo> entry : other.calcNodeInfos.entrySet()) {
            this.calcNodeInfos.put(entry.getKey(), new DTCalcNodeInfo(entry.getValue()));
        }
    }

    public void setDTManager(String dtManager) {
        this.dtManager = dtManager;
    }

    /** Starts the calculation and records the resources it gives to the current manager. */
    @Override
    public void dtCalcStarted(long startTime, int resourceCount) {
        super.dtCalcStarted(startTime, resourceCount);
        if (dtManager != null) {
            executorsToResourceCounts.put(dtManager, resourceCount);
        }
    }

    public void dtCalcFinished(long finishTime, DTCalculationControlReturnState state) {
        dtCalcFinished(finishTime);
        setState(state);
    }

    /** True while the calculation is starting or running. */
    public boolean isRunning() {
        return getState() == DTCalculationControlReturnState.STARTING
                || getState() == DTCalculationControlReturnState.SUCCESSFULLY_STARTED;
    }

    public long getNextDTStartTime() {
        return nextDTStartTime;
    }

    public void setNextDTStartTime(long nextDTStartTime) {
        this.nextDTStartTime = nextDTStartTime;
    }

    public Map<String, Integer> getExecutorsToResourceCounts() {
        return executorsToResourceCounts;
    }

    public Map<String, DTCalcNodeInfo> getCalcNodeInfos() {
        return calcNodeInfos;
    }

    public void putCalcNodeInfo(String nodeName, DTCalcNodeInfo nodeInfo) {
        calcNodeInfos.put(nodeName, nodeInfo);
    }
}
