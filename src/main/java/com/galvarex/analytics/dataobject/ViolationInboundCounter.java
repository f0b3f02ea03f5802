/*
 * Contract for counting violating and inbound observations, and deciding from those counts whether
 * wait or cancel cycles are met.
 */
package com.galvarex.analytics.dataobject;

public interface ViolationInboundCounter 
{
	boolean checkWaitCycle(int eventSubclass, long waitCycle, int count);
	boolean checkCancelCyle(int eventSubclass, long cancelCycle, int count);
	void incrementViolationCounter(long observationTime);
	void incrementInboundCounter(long observationTime); 
	void resetCounters(); 
	String printViolationCounters();
}
