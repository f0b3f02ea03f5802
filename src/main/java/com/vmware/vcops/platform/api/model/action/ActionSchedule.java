/*
 * One scheduled action on a resource, with mutable run times and a run count that the scheduler
 * updates. Identity is the UUID alone: equals and hashCode use only id. So two instances with the
 * same id but different run times are equal in sets and maps.
 */
package com.vmware.vcops.platform.api.model.action;

import com.vmware.vcops.platform.api.model.common.param.ActionableAdapterKindParam;

import java.io.Serializable;
import java.util.UUID;

/**
 * A schedule that runs an action (a rebalance) on its context resource: when it ran last and runs
 * next (ms, -1 for never), and how many times it has run.
 */
public class ActionSchedule implements Serializable {

    private static final long serialVersionUID = 1L;

    private final UUID id;
    private final String name;
    private final ActionableAdapterKindParam actionableAdapterKindParam;
    /**
     * Stays -1 until a run is recorded; toString shows it unchanged.
     */
    private long lastRunAt = -1;
    private long nextRunAt = -1;
    private int cycleCount;

    public ActionSchedule(UUID id, String name, ActionableAdapterKindParam actionableAdapterKindParam) {
        this.id = id;
        this.name = name;
        this.actionableAdapterKindParam = actionableAdapterKindParam;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ActionableAdapterKindParam getActionableAdapterKindParam() {
        return actionableAdapterKindParam;
    }

    public void setLastRunAt(long lastRunAt) {
        this.lastRunAt = lastRunAt;
    }

    public long getNextRunAt() {
        return nextRunAt;
    }

    public void setNextRunAt(long nextRunAt) {
        this.nextRunAt = nextRunAt;
    }

    /**
     * Incremented by one per call; nothing in this class lowers it.
     */
    public void increaseCycleCount() {
        cycleCount++;
    }

    @Override
    public boolean equals(Object obj) {
        // Name and run times play no part, so a copy with changed run times still matches the
        // stored one.
        return obj instanceof ActionSchedule && id.equals(((ActionSchedule) obj).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "ActionSchedule[id=" + id + ", name=" + name + ", lastRunAt=" + lastRunAt + ", nextRunAt=" + nextRunAt
                + ", cycles=" + cycleCount + "]";
    }
}
