/*
 * Tool command contract: a name from getName and the work done by run.
 */
package com.vmware.vcops.analytics.utils;

public interface IToolCommand
{
   public String getName();

   public void run();
}
