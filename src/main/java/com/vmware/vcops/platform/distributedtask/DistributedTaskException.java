package com.vmware.vcops.platform.distributedtask;

/**
 * A distributed task could not be submitted or did not complete.
 */
public class DistributedTaskException extends Exception {
   private static final long serialVersionUID = 1L;

   public DistributedTaskException(String message) {
      super(message);
   }

   public DistributedTaskException(String message, Throwable cause) {
      super(message, cause);
   }
}
