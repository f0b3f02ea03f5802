/*
 * Tracks whether one comparison operand is in violation, using wait and cancel cycles. Each data
 * point counts as either a violation or an inbound point in a counter picked by operand kind. The
 * violating flag is raised only when that counter's wait-cycle check passes, and cleared only when
 * its cancel-cycle check passes.
 */
package com.galvarex.analytics.dataobject;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class ComparisonOperandCounter implements Serializable {
	public static final Logger logger = Logger.getLogger(ComparisonOperandCounter.class);
	
    private final ViolationInboundCounter counter;

    private boolean violates;



    /**
     * A metric operand gets a MetricCounter and any other operand a PropertyCounter; the choice
     * holds for the object's whole life.
     */
    public ComparisonOperandCounter(boolean isMetric) {
        if (isMetric) {
            counter = new MetricCounter();
        } else {
            counter = new PropertyCounter();
        }
    }

    /**
     * The flag persists between calls, so one violating point raises it only when the wait check
     * passes, and one clean point clears it only when the cancel check passes.
     */
    boolean checkWaitAndCancelCycle(int waitCycles, int cancelCycles, boolean currViolates, long timestamp, int resourceId) {
        if (currViolates) {
            counter.incrementViolationCounter(timestamp);
            if (logger.isDebugEnabled()) {
            	logger.debug("Violation exists for DP(" + timestamp +"," + resourceId  + ")");
            	logger.debug("Violation counter = " + counter.printViolationCounters());
            	logger.debug("New event wait cycles = " + waitCycles);
            }
            if (counter.checkWaitCycle(waitCycles, timestamp, resourceId)) {
                if (!violates) {
                    violates = currViolates;
                }
            }
        } else {
            counter.incrementInboundCounter(timestamp);
            if (logger.isDebugEnabled()) {
            	logger.debug("No violation for DP(" + timestamp +"," + resourceId  + ")");
            	logger.debug("Inbound counter = " + counter.printViolationCounters());
            }
            // The cancel check runs only while already violating, so inbound points are counted
            // but never consulted when the flag is false.
            if (violates) {
                if (logger.isDebugEnabled()) {
                	logger.debug("Event cancel cycles = " + cancelCycles);
                }
                if (counter.checkCancelCyle(cancelCycles, timestamp, resourceId)) {
                    violates = false;
                }
            }
           
        }

        return violates;
    }

    void setViolates(boolean violates) {
        this.violates = violates;
    }

    public boolean isViolates() {
        return violates;
    }

    void resetCounters() {
        counter.resetCounters();
    }
}
