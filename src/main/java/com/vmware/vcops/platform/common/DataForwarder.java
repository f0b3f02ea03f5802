/*
 * A single daemon thread, started by the constructor, drains a bounded queue that callers fill
 * through forwardData. Producers and that thread share a lock object, and producers notify it once
 * the queue holds minBatch items, so the sender does not sit out the full interval. Delivery and
 * retries happen in send on the sender thread, so their failures are not seen by callers of
 * forwardData.
 */
package com.vmware.vcops.platform.common;

import com.galvarex.alive.common.adapter3.PropertyChanges;
import com.galvarex.alive.common.adapter3.ResourceStatusList;
import com.galvarex.alive.common.dataobject.ForwardData;
import com.galvarex.alive.common.dataobject.Observations;
import com.galvarex.alive.common.dataobject.events.EventData;
import com.vmware.vcops.analytics.gemfire.NotEnoughBufferSpace;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Buffers forward data and sends it on in batches through an {@link IRawDataForwarder}: a batch
 * goes out as soon as minBatch items wait, or every sleepInterval ms with what waits, at most
 * maxBatch items at a time. A batch that the receiver refuses is retried regionPutMaxTries times,
 * regionPutRetryDelay ms apart. The buffer holds at most maxBuffSize items; a caller waits for
 * room when it is full.
 */
public class DataForwarder {
   private static final Logger logger = Logger.getLogger(DataForwarder.class);

   private final IRawDataForwarder rawDataForwarder;
   private final int regionPutMaxTries;
   private final int regionPutRetryDelay;
   private final int minBatch;
   private final int maxBatch;
   private final long sleepInterval;
   private final LinkedBlockingQueue<ForwardData> buffer;
   private final Object signal = new Object();

   public DataForwarder(IRawDataForwarder rawDataForwarder, int regionPutMaxTries, int regionPutRetryDelay, int minBatch,
         int maxBatch, int maxBuffSize, int sleepInterval) {
      this.rawDataForwarder = rawDataForwarder;
      // Configured values are clamped: tries and minBatch to at least 1, maxBatch to at least
      // minBatch, and the queue capacity to at least 1. For example, minBatch 0 and maxBatch 0
      // both become 1.
      this.regionPutMaxTries = Math.max(regionPutMaxTries, 1);
      this.regionPutRetryDelay = regionPutRetryDelay;
      this.minBatch = Math.max(minBatch, 1);
      this.maxBatch = Math.max(maxBatch, this.minBatch);
      this.sleepInterval = sleepInterval;
      this.buffer = new LinkedBlockingQueue<ForwardData>(Math.max(maxBuffSize, 1));
      Thread sender = new Thread("DataForwarder") {
         @Override
         public void run() {
            sendLoop();
         }
      };
      // Because the thread is a daemon, it does not keep the JVM running at shutdown.
      sender.setDaemon(true);
      sender.start();
   }

   public void forwardData(ForwardData forwardData) {
      try {
         // Blocks while the queue is full; an interrupt restores the thread's interrupt flag and
         // drops this item.
         buffer.put(forwardData);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         logger.warn("Interrupted, forward data of resource " + forwardData.getResourceId() + " dropped");
         return;
      }
      // Below minBatch nobody is woken, and the item waits until the sender's timed wait ends.
      if (buffer.size() >= minBatch) {
         synchronized (signal) {
            signal.notifyAll();
         }
      }
   }

   /**
    * Forwards the data of a resource collected now by the adapter instance airId of collector
    * collectorId.
    */
   public void forwardData(Integer resourceId, Integer airId, Observations observations, Integer collectorId,
         EventData eventData, ResourceStatusList resourceStatusList, boolean storeOnly, PropertyChanges propertyChanges) {
      ForwardData forwardData = new ForwardData(resourceId, observations, System.currentTimeMillis());
      forwardData.setAirId(airId);
      forwardData.setStoreOnly(storeOnly);
      forwardData.setEventData(eventData);
      forwardData.setResourceStatusList(resourceStatusList);
      forwardData.setPropertyChanges(propertyChanges);
      if (logger.isDebugEnabled()) {
         logger.debug("Forwarding data of resource " + resourceId + " from collector " + collectorId + ", air " + airId);
      }
      forwardData(forwardData);
   }

   private void sendLoop() {
      while (true) {
         try {
            synchronized (signal) {
               // The check and the wait sit under the same lock that forwardData notifies under,
               // so a notify sent after this check is not missed. A sleepInterval of 0 waits until
               // notified.
               if (buffer.size() < minBatch) {
                  signal.wait(sleepInterval);
               }
            }
            List<ForwardData> batch = new ArrayList<ForwardData>(maxBatch);
            // Drains in chunks of at most maxBatch until the queue is empty; for example, 250
            // waiting items with maxBatch 100 go out as 100, 100 and 50.
            while (buffer.drainTo(batch, maxBatch) > 0) {
               send(batch);
               batch.clear();
            }
         } catch (InterruptedException e) {
            logger.info("Data forwarder stopped");
            return;
         } catch (RuntimeException e) {
            // A runtime failure is logged and the loop goes back to waiting; the batch in flight
            // is not sent again.
            logger.error("Forwarding data failed: " + e.getMessage(), e);
         }
      }
   }

   private void send(List<ForwardData> batch) throws InterruptedException {
      for (int attempt = 1; attempt <= regionPutMaxTries; attempt++) {
         try {
            rawDataForwarder.sendForwardData(batch);
            return;
         } catch (NotEnoughBufferSpace e) {
            // Only NotEnoughBufferSpace is retried, with a pause between tries but none after the
            // last. After the last try the batch is logged and given up, and an interrupt during a
            // pause ends the sender thread.
            if (attempt == regionPutMaxTries) {
               logger.error("Forward data buffer is full, " + batch.size() + " items dropped after " + attempt + " tries");
            } else {
               TimeUnit.MILLISECONDS.sleep(regionPutRetryDelay);
            }
         }
      }
   }
}
