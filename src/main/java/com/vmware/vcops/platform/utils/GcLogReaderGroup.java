package com.vmware.vcops.platform.utils;

import com.galvarex.alive.common.util.BaseThread;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Follows the GC logs of its readers and sums the time that the application threads were stopped
 * (the "Total time for which application threads were stopped: N seconds" lines, or the safepoint
 * lines with "Total: N ns" of the unified log) over each reader's window. The reader's event is
 * raised when the sum exceeds its threshold and cancelled when it is back below.
 */
public class GcLogReaderGroup {
   private static final Logger logger = Logger.getLogger(GcLogReaderGroup.class);

   private static final long CHECK_PERIOD_MILLIS = 10000L;
   private static final Pattern STOPPED_SECONDS = Pattern.compile("threads were stopped: ([0-9.,]+) seconds");
   private static final Pattern SAFEPOINT_NANOS = Pattern.compile("Safepoint .*Total: ([0-9]+) ns");

   private final Follower[] followers;
   private final Worker worker = new Worker();

   public GcLogReaderGroup(GcLogReader... readers) {
      followers = new Follower[readers.length];
      for (int i = 0; i < readers.length; i++) {
         followers[i] = new Follower(readers[i]);
      }
   }

   public void start() {
      worker.start();
   }

   public void stop() {
      worker.signalStopAndWait();
   }

   private class Worker extends BaseThread {
      Worker() {
         super("GcLogReaderGroup");
         setDaemon(true);
      }

      @Override
      public void run() {
         while (!waitForStopEvent(CHECK_PERIOD_MILLIS)) {
            for (Follower follower : followers) {
               try {
                  follower.check();
               } catch (IOException | RuntimeException e) {
                  logger.warn("Reading GC log " + follower.reader.getLogFileName() + " failed: " + e.getMessage());
               }
            }
         }
      }
   }

   /** The reading position in one GC log and the stop times seen in its window. */
   private static class Follower {
      private final GcLogReader reader;
      // {time read (ms), stopped seconds}
      private final Deque<double[]> stops = new ArrayDeque<double[]>();
      // -1 until the log is first seen: what it held before is not counted
      private long position = -1;
      private boolean active;

      Follower(GcLogReader reader) {
         this.reader = reader;
      }

      void check() throws IOException {
         File file = reader.getLogDirectoryPath() != null
               ? reader.getLogDirectoryPath().resolve(reader.getLogFileName()).toFile()
               : new File(reader.getLogFileName());
         long now = System.currentTimeMillis();
         if (file.isFile()) {
            readNewLines(file, now);
         }
         long windowStart = now - reader.getStopWindowSeconds() * 1000L;
         while (!stops.isEmpty() && stops.peekFirst()[0] < windowStart) {
            stops.removeFirst();
         }
         double total = 0;
         for (double[] stop : stops) {
            total += stop[1];
         }
         boolean exceeded = total > reader.getStopThresholdSeconds();
         if (exceeded != active && reader.sendEvent(exceeded, total, reader.getStopWindowSeconds())) {
            active = exceeded;
         }
      }

      private void readNewLines(File file, long now) throws IOException {
         RandomAccessFile in = new RandomAccessFile(file, "r");
         try {
            if (position < 0) {
               position = in.length();
            } else if (in.length() < position) {
               position = 0; // a new log file
            }
            in.seek(position);
            long lineStart = in.getFilePointer();
            String line;
            while ((line = in.readLine()) != null) {
               long lineEnd = in.getFilePointer();
               in.seek(lineEnd - 1);
               int last = in.read();
               if (last != '\n' && last != '\r') {
                  in.seek(lineStart); // the JVM is still writing this line
                  break;
               }
               lineStart = lineEnd;
               Matcher seconds = STOPPED_SECONDS.matcher(line);
               Matcher nanos = SAFEPOINT_NANOS.matcher(line);
               if (seconds.find()) {
                  stops.addLast(new double[] {now, Double.parseDouble(seconds.group(1).replace(',', '.'))});
               } else if (nanos.find()) {
                  stops.addLast(new double[] {now, Long.parseLong(nanos.group(1)) / 1e9});
               }
            }
            position = in.getFilePointer();
         } finally {
            in.close();
         }
      }
   }
}
