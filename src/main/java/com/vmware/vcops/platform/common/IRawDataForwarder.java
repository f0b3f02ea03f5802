package com.vmware.vcops.platform.common;

import com.galvarex.alive.common.dataobject.ForwardData;
import com.vmware.vcops.analytics.gemfire.NotEnoughBufferSpace;

import java.util.Collection;

/**
 * Puts forward data where the analytics members that own the resources take it up.
 */
public interface IRawDataForwarder {

   /**
    * @throws NotEnoughBufferSpace when the receiving buffer is full
    */
   void sendForwardData(Collection<ForwardData> forwardDataList) throws NotEnoughBufferSpace;
}
