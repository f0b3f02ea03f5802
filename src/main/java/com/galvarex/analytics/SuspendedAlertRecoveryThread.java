/*
 * Runs the expired suspended alert pass over and over until stopped, logging anything a pass
 * throws so the loop goes on.
 */
package com.galvarex.analytics;

import com.galvarex.alive.common.util.BaseThread;

import org.apache.log4j.Logger;

/**
 * Recovers expired suspended alerts on a periodic basis.
 */
public class SuspendedAlertRecoveryThread extends BaseThread {
    private static final Logger logger = Logger.getLogger(SuspendedAlertRecoveryThread.class);

    public SuspendedAlertRecoveryThread(String name) {
        super(name);
    }
    
    public void run() 
    {
        // The stop request is checked before every pass, so a stop during the wait ends the
        // thread.
        while (!checkStopEvent()) {
            try {
                doRun();
            } catch (Throwable e) {
                logger.error("Suspended Alert Recovery Thread exception", e);
            }
            // wait one minute between recovery runs
            waitForStopEvent(60000L);
        }
    }

    public void doRun() 
    {
        SuspendedAlertRecoveryEngine.getInstance().updateSuspendedAlert();
    }
}
