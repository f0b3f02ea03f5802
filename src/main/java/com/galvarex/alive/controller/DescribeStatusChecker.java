package com.galvarex.alive.controller;

import com.galvarex.alive.controller.collector.DistributedTaskDescribe;
import com.vmware.vcops.platform.distributedtask.DistributedTask;
import com.vmware.vcops.platform.distributedtask.DistributedTask.DistributedTaskState.Status;

import org.apache.log4j.Logger;

/**
 * Tells whether the caches were loaded after the controller's describe pass.
 */
public final class DescribeStatusChecker {

    private static final Logger logger = Logger.getLogger(DescribeStatusChecker.class);

    private DescribeStatusChecker() {
    }

    /**
     * Logs a warning when the describe task has not finished, for then the caches just loaded may
     * miss adapter definitions that the describe brings.
     *
     * @return true when the describe task has finished
     */
    public static boolean check() {
        DistributedTask task = ControllerMain.controller == null ? null
                : ControllerMain.controller.getTaskExecutor().getTask(DistributedTaskDescribe.class.getSimpleName());
        Status status = task == null || task.getState() == null ? null : task.getState().getStatus();
        if (status != Status.FINISHED) {
            logger.warn("Caches were loaded while the adapter describe is " + (status == null ? "not started" : status)
                    + "; definitions from the describe may be missing until the caches reload");
            return false;
        }
        return true;
    }
}
