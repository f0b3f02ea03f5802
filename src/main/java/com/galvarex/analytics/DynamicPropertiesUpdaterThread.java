/*
 * Periodically reloads the analytics configuration and copies its stack-tracing settings into the
 * shared StackTracer. It repeats every ten minutes until the thread is asked to stop.
 */
package com.galvarex.analytics;

import com.galvarex.alive.common.util.BaseThread;
import com.galvarex.alive.common.util.StackTracer;

public class DynamicPropertiesUpdaterThread extends BaseThread {

    private StackTracer stackTracer = null;
    private AnalyticsConfiguration analyticsProps = null;
    /**
     * 600000 ms is ten minutes. The wait comes before each reload, so the first refresh happens
     * ten minutes after the thread starts, not at startup.
     */
    private static final Integer PROPS_UPADTE_POLL_INTERVAL_MILLIS =  600000;

    public DynamicPropertiesUpdaterThread(AnalyticsConfiguration analyticsProps, StackTracer stackTracer ) {
        this.analyticsProps = analyticsProps;
        this.stackTracer = stackTracer;
    }

    @Override
    public void run() {

        // The loop keeps going while waitForStopEvent returns false after its wait. Once it
        // reports a stop, the thread exits without another reload.
        while (!waitForStopEvent(PROPS_UPADTE_POLL_INTERVAL_MILLIS.intValue())) {
            analyticsProps.loadProperties();
            stackTracer.setFreq(analyticsProps.getStackTracingFreq());
            stackTracer.setAlignMinute(analyticsProps.getStackTracingAlignMinute());
            stackTracer.setDumpMode(analyticsProps.isStackTracingLightModeEnabled());
            stackTracer.setTimeInterval(analyticsProps.getStackTracingTimeInterval());
        }
    }
}
