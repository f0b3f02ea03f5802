/*
 * Counts consecutive violating and inbound samples for a metric. Each increment zeroes the other
 * counter, so the wait and cancel checks compare the current run length against a cycle count.
 */
package com.galvarex.analytics.dataobject;

import java.io.Serializable;

public class MetricCounter implements ViolationInboundCounter, Serializable {
	
	private int violationCounter = 0;
	private int inboundCounter = 0;

	/**
	 * True once wc violations in a row have been seen; for example, with wc 3 it turns true after
	 * the third consecutive incrementViolationCounter.
	 */
	public boolean checkWaitCycle(int wc, long currentTs, int resourceId) {
		return violationCounter >= wc;
	}

	public boolean checkCancelCyle( int cc, long currentTs, int resourceId) {
		return inboundCounter >= cc;
	}


	public void incrementViolationCounter( long timestamp ) {
		violationCounter++;
		inboundCounter = 0;
	}


	public void incrementInboundCounter( long timestamp ) {
		violationCounter = 0;
		inboundCounter++;	
	}
	
	
	public void resetCounters() {
		// With violationCounter at 1000, checkWaitCycle holds for any wc up to 1000 until the next
		// inbound sample zeroes it.
		violationCounter = 1000;
		inboundCounter = 0;
	}


	public String printViolationCounters() {
        return ("[violationCounter=" + violationCounter  + ", inboundCounter="  + inboundCounter + "]");
    }

	
}
