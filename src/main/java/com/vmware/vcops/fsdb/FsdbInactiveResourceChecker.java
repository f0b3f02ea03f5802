/*
 * Runs as a background thread that releases FSDB cache entries for resources idle for over an
 * hour. Each hourly check asks the accessor for cached resources inactive since one hour before
 * now. It has the controller filter that list, then drops the confirmed ids from the query cache,
 * when one exists, and from the FSDB resource cache. Any exception is logged and the thread waits
 * for the next period.
 */
package com.vmware.vcops.fsdb;

import com.galvarex.alive.FSDB.FSDBAccessor;
import com.galvarex.alive.common.util.BaseThread;
import com.vmware.vcops.fsdb.cache.QueryCache;
import com.vmware.vcops.platform.api.model.common.result.GenericResult;
import com.vmware.vcops.platform.common.controller.ControllerClient;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Check and release the FSDB resources that are inactive for certain period of time
 */
public class FsdbInactiveResourceChecker extends BaseThread {
  private static final Logger logger = Logger.getLogger(FsdbInactiveResourceChecker.class);

  private static long checkPeriod = TimeUnit.HOURS.toMillis(1);

  /**
   * Idle time, in ms, a cached resource must exceed; the cutoff passed to the accessor is curTime
   * minus this.
   */
  private static long retainInterval = TimeUnit.HOURS.toMillis(1);

  FsdbInactiveResourceChecker() {
    super("FsdbInactiveResourceChecker");
  }

  @Override
  public void run() {
    // The first check runs immediately at start, then once per checkPeriod until a stop event.
    do {
      checkForInactiveResources();
    } while (!waitForStopEvent(checkPeriod));

    logger.info("FsdbInactiveResourceChecker has been stopped");
  }

  private void checkForInactiveResources() {
    logger.info("Checking for inactive resources");
    long curTime = System.currentTimeMillis();
    try {
      FSDBAccessor fsdbAccessor = FsdbMain.fsdb.getFsdbAccessor();
      int ir[] = fsdbAccessor.getCachedInactiveResources(curTime - retainInterval);

      if (logger.isInfoEnabled()) {
        logger.info("There are " + ir.length + " potential inactive cached resources in FSDB.");
      }

      if (ir.length > 0) {
        // Check also with controller that resource is not active, then release resource cache from FSDB
        ControllerClient controllerClient = FsdbMain.fsdb.initParam.getControllerClient();

        // Update inactive resource set by filtering with the controller
        GenericResult<Collection<Integer>> result = controllerClient.getFilteredFSDBInactiveResources(ir);
        // If the controller call fails nothing is released, so the controller's answer, not the
        // FSDB list alone, decides what is freed.
        if (result.isSucceeded()) {
          Collection<Integer> inactiveResIds = result.getValue();
          if (!inactiveResIds.isEmpty()) {
            QueryCache queryCache = FsdbMain.fsdb.getQueryCache();

            if (null != queryCache) {
              queryCache.removeFromCache(inactiveResIds);
            }

            // ir is rebuilt from the controller's collection; index starts at -1 and is
            // incremented before each store, filling slots 0..size-1.
            ir = new int[inactiveResIds.size()];
            int index = -1;
            for (Integer res : inactiveResIds) {
              index++;
              ir[index] = res;
            }

            if (logger.isInfoEnabled()) {
              logger.info("Releasing " + ir.length + " inactive resources from FSDB cache.");
            }

            fsdbAccessor.releaseResourceCache(ir);
          } else {
            logger.info("There are no inactive resources after controller filtering.");
          }
        } else {
          logger.warn("Failed to get filtered inactive resources. " + result.getErrorMessage());
        }
      }
    } catch (Exception e) {
      logger.error("checkForInactiveResources failed", e);
    }
  }
}
