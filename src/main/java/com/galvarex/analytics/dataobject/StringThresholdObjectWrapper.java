/*
 * Base for wrappers that test one string condition. check asks the subclass's checkForViolation
 * for a candidate event, then passes it to checkWaitAndCancelCycles with null in the fourth
 * argument, and that call decides which event is returned.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.vmware.vcops.analytics.symptomdef.SymptomConditionInfo;

import java.io.Serializable;

import org.apache.log4j.Logger;

public abstract class StringThresholdObjectWrapper extends ThresholdObjectWrapper implements Serializable {

    private static final Logger logger = Logger.getLogger(NumericThresholdObjectWrapper.class);

    public StringThresholdObjectWrapper( final SymptomConditionInfo conditionInfo, final boolean isKpi) {
        super(conditionInfo, isKpi);

    }

    /**
     * The value and abnormality data go to both steps, and the attribute id goes only to
     * checkForViolation.
     */
    public ValueEvent check(final int resourceId, final int attributeId, final long timestamp, final String value, final ObservationList abnormalityData ) {
        final ValueEvent newEvent = checkForViolation(timestamp, value, attributeId);
        return checkWaitAndCancelCycles(resourceId, timestamp, value, null, abnormalityData, newEvent);
    }

    protected abstract ValueEvent checkForViolation( final long timestamp, final String value, final int attributeId);
}
