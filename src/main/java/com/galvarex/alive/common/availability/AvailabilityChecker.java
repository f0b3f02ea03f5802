package com.galvarex.alive.common.availability;

import org.apache.log4j.Logger;

import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.MessageEvent;
import com.galvarex.alive.common.email.Email;
import com.galvarex.alive.common.email.EmailSender;

/**
 * Watches the availability of something and reports its changes as an event and a mail. A change counts
 * once it holds for a number of checks in a row: the watch wait cycle (wwc) for becoming unavailable, the
 * cancel wait cycle (cwc) for becoming available again. The checker starts available.
 */
public abstract class AvailabilityChecker {
    private static final Logger logger = Logger.getLogger(AvailabilityChecker.class);

    private final int watchWaitCycle;
    private final int cancelWaitCycle;
    /** whether the state changes only once its event was sent, so that a failed send is tried again */
    private final boolean manageLastState;
    private boolean available = true;
    private int cycles;

    public AvailabilityChecker(int wwc, int cwc) {
        this(wwc, cwc, false);
    }

    public AvailabilityChecker(int wwc, int cwc, boolean manageLastState) {
        this.watchWaitCycle = wwc;
        this.cancelWaitCycle = cwc;
        this.manageLastState = manageLastState;
    }

    /** the event that reports the state; null for none */
    public abstract EventBase getEvent(boolean available);

    /** the mail that reports the state; null for none */
    public abstract Email getEmail(boolean available);

    /** sends the event of the state; true when it was delivered */
    protected abstract boolean sendAvailabilityEvent(boolean available);

    /**
     * Takes the result of one check. When it changes the state for the wait cycles in a row, the change is
     * reported.
     * @return whether a change was reported and its event delivered
     */
    public synchronized boolean setAvailability(boolean available) {
        if (available == this.available) {
            cycles = 0;
            return false;
        }
        cycles++;
        if (cycles < (available ? cancelWaitCycle : watchWaitCycle)) {
            return false;
        }
        boolean sent = sendAvailabilityEvent(available);
        if (sent || !manageLastState) {
            this.available = available;
            cycles = 0;
            Email email = getEmail(available);
            if (email != null) {
                EmailSender.send(email);
            }
        } else {
            logger.warn("Availability change to " + available + " was not delivered; it is reported again on the next check");
        }
        return sent;
    }

    /**
     * A system event of the resource for the state: raised when unavailable, cancelled when available.
     */
    protected EventBase getDefaultEvent(int resourceId, String message, boolean available) {
        long now = System.currentTimeMillis();
        EventBase event = new MessageEvent();
        event.setNotificationMessage(message);
        event.setResId(resourceId);
        event.setStartDate(now);
        event.setUpdateDate(now);
        event.setType(1);
        event.setState(1);
        event.setManagedExternally(true);
        if (available) {
            event.setCancelDate(now);
        }
        return event;
    }
}
