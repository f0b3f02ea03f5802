/*
 * STAND-IN for the link from the controller to the collector processes, which run on other
 * machines and can't be had here. sendTask() queues a task as the controller would; the thread
 * delivers each queued task by writing it to the log, since no collector is there to take it.
 */
package com.galvarex.alive.controller.collector;

import com.galvarex.alive.common.communication.task.TaskConfig;
import com.galvarex.alive.common.util.BaseThread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class CommunicatorThread extends BaseThread {

    private static final Logger logger = Logger.getLogger(CommunicatorThread.class);

    private final LinkedBlockingQueue<TaskConfig> tasks = new LinkedBlockingQueue<TaskConfig>();

    public CommunicatorThread() {
        super("CommunicatorThread");
    }

    public void sendTask(TaskConfig taskConfig) {
        tasks.add(taskConfig);
    }

    @Override
    public void run() {
        while (!checkStopEvent()) {
            try {
                TaskConfig task = tasks.poll(1, TimeUnit.SECONDS);
                if (task != null) {
                    logger.info("No collector to take the task (stand-in): " + task);
                }
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
