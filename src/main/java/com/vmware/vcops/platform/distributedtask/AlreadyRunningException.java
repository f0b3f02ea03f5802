package com.vmware.vcops.platform.distributedtask;

/**
 * A task of the same name is already pending or running in the group.
 */
public class AlreadyRunningException extends DistributedTaskException {
   private static final long serialVersionUID = 1L;

   public AlreadyRunningException(String message) {
      super(message);
   }
}
