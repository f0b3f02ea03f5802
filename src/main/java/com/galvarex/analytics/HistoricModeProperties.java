/*
 * Holds the settings for historical processing as one shared instance, backed by
 * historicmode.properties in the directory named by the ANALYTICS_CONF system property. The
 * constructor reads the file once, when the class is initialised. Callers then read and change the
 * values in memory. storeProperties writes the cleanup flag, the DT-first flag and the start time
 * back to the file, so a restarted run picks up the saved start. Chunk size and end time are only
 * ever read from the file, never written back.
 */
package com.galvarex.analytics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;

public final class HistoricModeProperties extends PropertiesConfiguration {

   private static final long            serialVersionUID = 1L;

   private static final Logger        logger = Logger.getLogger(HistoricModeProperties.class.getName());

   /**
    * When the property is missing or empty, this is also reset to false, because parseBoolean on
    * null or an empty string returns false.
    */
   private boolean historicModeDBCleanup = false; // Determines whether DB cleanup should happen
   private boolean historicModeRunDTFirst = false;

   /**
    * 300000 ms is five minutes. loadProperties sets the same default when
    * HistoricFSDBReadSizeInMinutes is absent.
    */
   private int historicChunkSizeMs = 300000; // Processing interval size in milliseconds. 5 min by default.

   private long historicStartTime = 0; // Start of the processing interval. 0 for start from the beginning

   /**
    * Evaluated when the instance is built. loadProperties also resets it to the current time
    * whenever HistoricProcessingEnd is absent.
    */
   private long historicEndTime = System.currentTimeMillis();

   private final String path;

   /**
    * Uses the same month/day/year hour:minute pattern that loadProperties parses. storeProperties
    * formats with a clone of it, not with this shared instance.
    */
   private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");

   /**
    * Built eagerly at class initialisation, so the file is read the first time the class is used,
    * before any getter is called.
    */
   private static final HistoricModeProperties instance = new HistoricModeProperties();

   private HistoricModeProperties() {
      super();
      path = System.getProperty("ANALYTICS_CONF") + File.separator + "historicmode.properties";
      loadProperties();
   }

   /**
     * Load properties from the configuration file. Missing or empty values are replaced with defaults;
     * loading problems are logged.
     */
   private boolean loadProperties() {
      boolean returnValue = false;

      try {
         File file = new File(path);
         // Properties are applied in a fixed order. An exception from the load or from any parse
         // jumps to the catch, so every field after the failing one keeps its previous value.
         load(file);

         String propValue = getString("HistoricCleanupDatabase");
         if ((propValue != null) && !propValue.equalsIgnoreCase("")) {
            historicModeDBCleanup = Boolean.parseBoolean(propValue);
            logger.debug("Property value of HistoricCleanupDatabase is " + historicModeDBCleanup);
         }
         else {
            logger.debug("Could not load value for property HistoricCleanupDatabase");
            logger.debug("Setting to default 'false'");
            // Passing the null or empty value to parseBoolean yields false, which is how the
            // default is applied.
            historicModeDBCleanup = Boolean.parseBoolean(propValue);
         }

         propValue = getString("HistoricRunDTFirst");
         if ((propValue != null) && !propValue.equalsIgnoreCase("")) {
            historicModeRunDTFirst = Boolean.parseBoolean(propValue);
            logger.debug("Property value of HistoricRunDTFirst is " + historicModeRunDTFirst);
         }
         else {
            logger.debug("Could not load value for property HistoricRunDTFirst");
            logger.debug("Setting to default 'false'");
            historicModeRunDTFirst = Boolean.parseBoolean(propValue);
         }

         propValue = getString("HistoricFSDBReadSizeInMinutes");
         if ((propValue != null) && !propValue.equalsIgnoreCase("")) {
            // Converts minutes to milliseconds, for example 10 becomes 600000. A non-numeric value
            // throws and leaves the start and end times unread. Values above 35791 overflow int.
            historicChunkSizeMs = Integer.parseInt(propValue) * 60 * 1000;
            logger.debug("Property value of HistoricFSDBReadSizeInMinutes is " + historicChunkSizeMs);
         }
         else {
            logger.debug("Could not load value for property HistoricFSDBReadSizeInMinutes");
            logger.debug("Setting to default 5 minutes");
            historicChunkSizeMs = 300 * 1000;
         }

         propValue = getString("HistoricProcessingStart");
         if ((propValue != null) && !propValue.equalsIgnoreCase("")) {
            // Parse date
            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            // Parsed with the default time zone and lenient SimpleDateFormat rules. A
            // ParseException goes to the catch, and HistoricProcessingEnd is then not read.
            Date d = df.parse(propValue);
            historicStartTime = d.getTime();
            logger.debug("Property value of HistoricProcessingStart is " + historicStartTime);
         }
         else {
            logger.debug("Could not load value for property HistoricProcessingStart");
            logger.debug("Setting to default mode 'start from the beginning'");
            // Zero is the epoch. HistoricRunner later clamps it up to the earliest stored data.
            historicStartTime = 0;
         }

         propValue = getString("HistoricProcessingEnd");
         if ((propValue != null) && !propValue.equalsIgnoreCase("")) {
            // Parse date
            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            Date d = df.parse(propValue);
            historicEndTime = d.getTime();
            logger.debug("Property value of HistoricProcessingEnd is " + historicEndTime);
         }
         else {
            logger.debug("Could not load value for property HistoricProcessingEnd");
            logger.debug("Setting to default mode 'until the end'");
            // Without an explicit end, the end is the time the file was read, not the time
            // processing finishes.
            historicEndTime = System.currentTimeMillis();
         }
      }
      catch (Exception e) {
         // The error is logged and not rethrown, so construction still succeeds with whatever
         // values were set before the failure.
         logger.error("Could not load properties from the file " + path + " the reason is " + e.getMessage(), e);
      }
      return returnValue;
   }

   /**
    * Get the instance (Singleton pattern)
    *
    * @return the Instance
    */
   public static HistoricModeProperties getInstance() {
      return instance;
   }

   public int getHistoricChunkSizeMs() {
      return historicChunkSizeMs;
   }

   public long getHistoricEndTime() {
      return historicEndTime;
   }

   public boolean isHistoricModeDBCleanup() {
      return historicModeDBCleanup;
   }

   public long getHistoricStartTime() {
      return historicStartTime;
   }

   /**
    * Store properties into the configuration file
    *
    * @return true in case it has been stored successfully
    */
   public boolean storeProperties() {
      boolean retValue = false;

      try {
         File file = new File(path);
         // Set props to be stored into the file
         setProperty("HistoricCleanupDatabase", String.valueOf(historicModeDBCleanup));
         setProperty("HistoricRunDTFirst", String.valueOf(historicModeRunDTFirst));
         // The clone is formatted rather than the shared field, so the field's internal calendar
         // is not used during formatting.
         SimpleDateFormat dateFormatClone = (SimpleDateFormat)dateFormat.clone();
         // The start time is written at minute precision, so seconds and milliseconds are lost
         // when the file is read back.
         String dateStr = dateFormatClone.format(new Date(historicStartTime));
         setProperty("HistoricProcessingStart", dateStr);
         // Save props to file
         save(file);
         // Reached only when save completes without throwing. Any failure returns false after
         // logging.
         retValue = true;
      }
      catch (Exception e) {
         logger.error("Could not store properties into the file " + path + " the reason is " + e.getMessage(), e);
      }
      return retValue;
   }

   public void setHistoricChunkSizeMs(int historicChunkSizeMs) {
      this.historicChunkSizeMs = historicChunkSizeMs;
   }

   public void setHistoricEndTime(long historicEndTime) {
      this.historicEndTime = historicEndTime;
   }

   public void setHistoricModeDBCleanup(boolean historicModeDBCleanup) {
      this.historicModeDBCleanup = historicModeDBCleanup;
   }

   public void setHistoricStartTime(long historicStartTime) {
      this.historicStartTime = historicStartTime;
   }

   public boolean isHistoricModeRunDTFirst() {
      return historicModeRunDTFirst;
   }

   public void setHistoricModeRunDTFirst(boolean historicModeRunDTFirst) {
      this.historicModeRunDTFirst = historicModeRunDTFirst;
   }
}
