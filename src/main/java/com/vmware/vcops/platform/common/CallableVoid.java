package com.vmware.vcops.platform.common;

/**
 * A statement with no result, run for example in a transaction.
 */
public interface CallableVoid {

   void callVoid() throws Exception;
}
