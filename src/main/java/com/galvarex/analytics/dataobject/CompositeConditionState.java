/*
 * Shared read view of a composite leaf's violation flag and subclass.
 */
package com.galvarex.analytics.dataobject;

public interface CompositeConditionState
{
	   public boolean isInViolation();

	   public Integer getViolationEventSubClass();

}
