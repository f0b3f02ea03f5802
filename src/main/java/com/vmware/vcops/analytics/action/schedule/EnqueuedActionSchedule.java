/*
 * A serializable record kept in the scheduler's shared region, one per action schedule id. Its
 * identity (schedule id, name and enqueue time) is fixed at creation. Its status starts at
 * ENQUEUED; the scheduler moves it to EXECUTING and then to COMPLETED, records each correlation
 * id's success in the completeness map, and sets the completion time, dequeue time and involved
 * cluster ids used for cleanup and conflict checks.
 */
package com.vmware.vcops.analytics.action.schedule;

import com.vmware.vcops.platform.api.PlatformActionExecutionResult;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * EnqueuedActionSchedule is the data object that is stored in gemfire, and managed by action scheduler.
 *
 */
public class EnqueuedActionSchedule implements Serializable {
    private static final long serialVersionUID = 496526540199193854L;

    /**
     * ActionScheduler sets EXECUTING when it launches the entry and COMPLETED once every
     * correlation id has an outcome.
     */
    public static enum EnqueuedActionScheduleStatus {
        ENQUEUED,
        EXECUTING,
        COMPLETED
    }

    /**
     * Used to order launches, oldest entry first.
     */
    private final long enqueueTime;
    private final UUID actionScheduleId;
    private final String actionScheduleName;
    /**
     * Starts at 0; the scheduler only ever raises it.
     */
    private long completionTime;
    /**
     * Set only when the entry becomes COMPLETED; it is compared against the current time during
     * cleanup.
     */
    private long dequeueTime;
    private EnqueuedActionScheduleStatus status;
    private PlatformActionExecutionResult result;
    /**
     * Maps correlation id to true for success and false for failure; starts empty, and ids without
     * an outcome are absent.
     */
    private Map<String, Boolean> completeness;
    /**
     * Null until the entry is launched; an executing or completed entry without it is logged and
     * left out of the blocked-cluster set.
     */
    private Set<UUID> actionInvolvedResourceUuid;

    public EnqueuedActionSchedule(UUID actionScheduleId, String actionScheduleName, long enqueueTime) {
        this.enqueueTime = enqueueTime;
        this.actionScheduleId = actionScheduleId;
        this.actionScheduleName = actionScheduleName;

        this.status = EnqueuedActionScheduleStatus.ENQUEUED;

        this.completeness = new HashMap<String, Boolean>();
    }

    public long getEnqueueTime() {
        return this.enqueueTime;
    }

    public UUID getActionScheduleId() {
        return this.actionScheduleId;
    }

    public String getActionScheduleName() {
        return this.actionScheduleName;
    }

    public long getCompletionTime() {
        return this.completionTime;
    }

    public void setCompletionTime(long completionTime) {
        this.completionTime = completionTime;
    }

    public long getDequeueTime() {
        return this.dequeueTime;
    }

    public void setDequeueTime(long dequeueTime) {
        this.dequeueTime = dequeueTime;
    }

    public EnqueuedActionScheduleStatus getStatus() {
        return this.status;
    }

    public void setStatus(EnqueuedActionScheduleStatus status) {
        this.status = status;
    }

    public PlatformActionExecutionResult getResult() {
        return this.result;
    }

    public void setResult(PlatformActionExecutionResult result) {
        this.result = result;
    }

    public Map<String, Boolean> getCompleteness() {
        return this.completeness;
    }

    public void setCompleteness(Map<String, Boolean> completeness) {
        this.completeness = completeness;
    }

    public Set<UUID> getActionInvolvedResourceUuid() {
        return this.actionInvolvedResourceUuid;
    }

    public void setActionInvolvedResourceUuid(Set<UUID> actionInvolvedResourceUuid) {
        this.actionInvolvedResourceUuid = actionInvolvedResourceUuid;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Enqueued Schedule [");
        sb.append("uuid=").append(this.actionScheduleId);
        sb.append(" name=").append(this.actionScheduleName);
        sb.append(" enqueueTime=").append(this.enqueueTime);
        sb.append(" status=").append(this.status);
        // The two times are printed only for COMPLETED entries, the only state in which the
        // dequeue time is set.
        if (this.status.equals(EnqueuedActionScheduleStatus.COMPLETED)) {
            sb.append(" completionTime=").append(this.completionTime);
            sb.append(" dequeueTime=").append(this.dequeueTime);
        }
        sb.append("]");
        return sb.toString();
    }
}
