package com.galvarex.alive.common.communication.task;

import java.io.Serializable;
import java.util.List;

import com.galvarex.alive.common.adapter3.ResourceKey;

/**
 * A task for the collector that runs an adapter instance: what to do (the task type) with which of the
 * adapter instance's resources.
 */
public class TaskConfig implements Serializable {

    private static final long serialVersionUID = 2460151873367425815L;
    public final String taskType;
    public final ResourceKey adapterInstance;
    public final List<ResourceKey> resources;

    public TaskConfig(String taskType, ResourceKey adapterInstance, List<ResourceKey> resources) {
        this.taskType = taskType;
        this.adapterInstance = adapterInstance;
        this.resources = resources;
    }

    @Override
    public String toString() {
        return "TaskConfig[" + taskType + " on " + adapterInstance + ": " + resources + "]";
    }
}
