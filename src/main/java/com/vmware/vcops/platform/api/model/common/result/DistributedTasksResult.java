/*
 * Groups distributed task descriptions by the executor name taken from each task's state. Tasks
 * are added one at a time through addTask, and merge replays every task of the other result
 * through that same method, so the grouping rule lives in one place. The nested info type pairs a
 * task name with its state and is extended in this package by the analytics cache loading info.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.distributedtask.DistributedTask.DistributedTaskState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The distributed tasks known to the executors, listed per executor (slice) name.
 */
public class DistributedTasksResult extends PlatformResult {

    private static final long serialVersionUID = -5523193440286136071L;

    /**
     * Keyed by executor name; tasks without a state go under the null key, which HashMap permits.
     */
    private final Map<String, List<DistributedTaskInfo>> tasks = new HashMap<String, List<DistributedTaskInfo>>();

    public DistributedTasksResult() {
    }

    public DistributedTasksResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public Map<String, List<DistributedTaskInfo>> getTasks() {
        return tasks;
    }

    /**
     * Lists the task under the executor that its state names.
     */
    public void addTask(DistributedTaskInfo taskInfo) {
        // A task with no state, or whose state yields no executor name, lands under the null key.
        String executorName = taskInfo.state == null ? null : taskInfo.state.getExecutorName();
        // Creates the executor's list on first use, so every key maps to a non-empty list.
        List<DistributedTaskInfo> list = tasks.get(executorName);
        if (list == null) {
            list = new ArrayList<DistributedTaskInfo>();
            tasks.put(executorName, list);
        }
        list.add(taskInfo);
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof DistributedTasksResult) {
            // Tasks are appended, not deduplicated: a task reported by two members is listed
            // twice.
            for (List<DistributedTaskInfo> list : ((DistributedTasksResult) other).tasks.values()) {
                for (DistributedTaskInfo taskInfo : list) {
                    addTask(taskInfo);
                }
            }
        }
        super.merge(other);
    }

    public static class DistributedTaskInfo implements Serializable {

        private static final long serialVersionUID = 1956417402188736285L;

        public final String name;

        public final DistributedTaskState state;

        /**
         * Name and state are stored as given; the state decides which executor list the task
         * joins.
         */
        public DistributedTaskInfo(String name, DistributedTaskState state) {
            this.name = name;
            this.state = state;
        }
    }
}
