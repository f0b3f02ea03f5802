package com.galvarex.alive.controller;

import com.galvarex.alive.common.util.BaseThread;
import com.vmware.vcops.platform.common.controller.ActionChangeParam;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Queues the action change events sent to the controller and hands them, in arrival order, to
 * the controller listeners on its own thread, so the sender does not wait for the listeners.
 */
public class ControllerListenerActionEventQueueThread extends BaseThread {

    private static final Logger logger = Logger.getLogger(ControllerListenerActionEventQueueThread.class);

    private static final long POLL_MILLIS = 1000L;

    private final ControllerListenerEventManager eventManager;
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

    public ControllerListenerActionEventQueueThread(ControllerListenerEventManager eventManager) {
        super("ControllerListenerActionEventQueue");
        this.eventManager = eventManager;
    }

    public void addNewEvent(String executionId, ActionChangeParam change) {
        events.add(new Object[] {executionId, change});
    }

    @Override
    public void run() {
        while (!checkStopEvent()) {
            try {
                Object[] event = events.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
                if (event != null) {
                    eventManager.onActionChange((String) event[0], (ActionChangeParam) event[1]);
                }
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                logger.error("Action change event failed: " + e.getMessage(), e);
            }
        }
        if (!events.isEmpty()) {
            logger.warn(events.size() + " action change events dropped at stop");
        }
    }
}
