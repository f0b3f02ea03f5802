package com.vmware.vcops.platform.utils;

import java.nio.file.Path;

/**
 * A process whose GC log a {@link GcLogReaderGroup} watches: where the log is, how much stopped
 * time is tolerable in a window, and how to report it.
 */
public interface GcLogReader {

   String getLogFileName();

   Path getLogDirectoryPath();

   double getStopThresholdSeconds();

   long getStopWindowSeconds();

   /**
    * Raises (active) or cancels the event that the stopped time exceeds the threshold.
    *
    * @return whether the event was sent
    */
   boolean sendEvent(boolean active, double totalStoppedSeconds, long periodSeconds);
}
