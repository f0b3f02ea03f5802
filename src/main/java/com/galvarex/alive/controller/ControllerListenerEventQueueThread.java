package com.galvarex.alive.controller;

import com.galvarex.alive.common.util.BaseThread;
import com.vmware.vcops.platform.common.controller.ResourceChangeParam;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Queues the resource change events sent to the controller and hands them, in arrival order, to
 * the controller listeners on its own thread, so the sender does not wait for the listeners.
 */
public class ControllerListenerEventQueueThread extends BaseThread {

    private static final Logger logger = Logger.getLogger(ControllerListenerEventQueueThread.class);

    private static final long POLL_MILLIS = 1000L;

    private final ControllerListenerEventManager eventManager;
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

    public ControllerListenerEventQueueThread(ControllerListenerEventManager eventManager) {
        super("ControllerListenerEventQueue");
        this.eventManager = eventManager;
    }

    public void addNewEvent(String executionId, ResourceChangeParam change) {
        events.add(new Object[] {executionId, change});
    }

    @Override
    public void run() {
        while (!checkStopEvent()) {
            try {
                Object[] event = events.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
                if (event != null) {
                    eventManager.onResourceChange((String) event[0], (ResourceChangeParam) event[1]);
                }
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                logger.error("Resource change event failed: " + e.getMessage(), e);
            }
        }
        if (!events.isEmpty()) {
            logger.warn(events.size() + " resource change events dropped at stop");
        }
    }
}
