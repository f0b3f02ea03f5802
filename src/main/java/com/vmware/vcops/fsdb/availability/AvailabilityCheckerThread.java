/*
 * Runs a stoppable background loop that checks FSDB drive free space through one
 * FsdbDriveSpaceAvailabilityCheckerMap built from the given accessor, and that map keeps per-drive
 * checker state from pass to pass.
 */
package com.vmware.vcops.fsdb.availability;

import com.galvarex.alive.FSDB.FSDBAccessor;
import com.galvarex.alive.common.util.BaseThread;

import org.apache.log4j.Logger;

public class AvailabilityCheckerThread extends BaseThread {

    private static final Logger logger = Logger.getLogger(AvailabilityCheckerThread.class);
    private final int SLEEP_INTERVAL = 30 * 1000;
    private final int CYCLE_COUNT = 20;
    private final FsdbDriveSpaceAvailabilityCheckerMap fsdbDrivesSpaceCheckers;

    public AvailabilityCheckerThread(FSDBAccessor fsdbAccessor) {
        super("Fsdb AvailabilityCheckerThread");
        fsdbDrivesSpaceCheckers = new FsdbDriveSpaceAvailabilityCheckerMap(fsdbAccessor);
    }

    @Override
    public void run() {
        int cycleCount = 0;
        while (!checkStopEvent()) {
            try {
                cycleCount++;
                // The check runs only on every 20th pass, so the first check comes after 20 waits,
                // and the counter is reset so it never grows; the boolean result is ignored.
                if(cycleCount % CYCLE_COUNT == 0){
                    cycleCount = 0;
                    fsdbDrivesSpaceCheckers.checkFsdbDrivesFreeSpaces();
                }                
                waitForStopEvent(SLEEP_INTERVAL);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

}
