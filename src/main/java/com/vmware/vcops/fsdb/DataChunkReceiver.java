/*
 * Callback that receives one resource's metric data a chunk at a time.
 */
package com.vmware.vcops.fsdb;

import com.galvarex.alive.FSDB.MetricDataReturn;

public interface DataChunkReceiver {
   
   public boolean onNextChunk(long resourceId, MetricDataReturn data);
}
