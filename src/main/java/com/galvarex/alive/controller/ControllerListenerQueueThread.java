package com.galvarex.alive.controller;

import com.galvarex.alive.common.util.BaseThread;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Queues the change events sent to the controller and hands them, in arrival order, to the
 * controller listeners on its own thread, so the sender does not wait for the listeners.
 */
public abstract class ControllerListenerQueueThread<T> extends BaseThread {

    private static final Logger logger = Logger.getLogger(ControllerListenerQueueThread.class);

    private static final long POLL_MILLIS = 1000L;

    protected final ControllerListenerEventManager eventManager;
    private final String eventName;
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

    protected ControllerListenerQueueThread(String threadName, String eventName, ControllerListenerEventManager eventManager) {
        super(threadName);
        this.eventName = eventName;
        this.eventManager = eventManager;
    }

    public void addNewEvent(String executionId, T change) {
        events.add(new Object[] {executionId, change});
    }

    /** hands one event to the listeners */
    protected abstract void deliver(String executionId, T change);

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        while (!checkStopEvent()) {
            try {
                Object[] event = events.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
                if (event != null) {
                    deliver((String) event[0], (T) event[1]);
                }
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                logger.error(eventName + " event failed: " + e.getMessage(), e);
            }
        }
        if (!events.isEmpty()) {
            logger.warn(events.size() + " " + eventName + " events dropped at stop");
        }
    }
}
