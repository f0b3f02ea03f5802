/*
 * Scheduled task that permanently removes symptom and alert definitions marked "Deleted" once
 * their deletion time is older than the alert retention period plus five days. The constructor
 * reads the start time and the run period in days from the analytics configuration. Each run
 * computes a cutoff, then cleans symptom definitions and then alert definitions. Each cleanup step
 * queries by the Status=Deleted metadata, filters by deletion time and an optional per-run cap,
 * and deletes the chosen definitions in one batch call.
 */
package com.vmware.vcops.analytics.alertdef;

import com.galvarex.analytics.AnalyticsConfiguration;
import com.galvarex.analytics.AnalyticsMain;
import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;
import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.vcops.controller.data.DataServiceContainer;
import com.vmware.vcops.platform.api.globalsettings.GlobalSettingsHelper;
import com.vmware.vcops.platform.distributedtask.DistributedScheduler;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class DeletedSymptomAlertDefinitionsCleaner extends DistributedScheduler {

   private static final Logger logger = Logger.getLogger(DeletedSymptomAlertDefinitionsCleaner.class);

   private static final long serialVersionUID = -7706828825852587751L;

   public DeletedSymptomAlertDefinitionsCleaner() {
      super(DeletedSymptomAlertDefinitionsCleaner.class.getSimpleName());
      AnalyticsConfiguration analyticsConfiguration = AnalyticsMain.analytics.getAnalyticsConfiguration();
      assert analyticsConfiguration != null;
      int startTime = analyticsConfiguration.getOldDefinitionsCleanerStartTime();
      // A negative start time means minutes from now: -30 schedules the first run 30 minutes after
      // the current time. Otherwise it is an hour of day, taken modulo 24, so 25 becomes 01:00:00.
      if (startTime < 0) {
         // negative values indicate numbers of minutes to start after
         Calendar cal = Calendar.getInstance();
         cal.setTimeInMillis(getCurrentTimeMillis() + Math.abs(startTime) * 60 * 1000);
         super.setExecutionTime(cal.getTime());
      } else {
         // hours must be in the range 0-23
         startTime %= 24;

         // min and sec assumed to be 0
         super.setExecutionTime(startTime, 0, 0);
      }
      logger.debug("DeletedSymptomAlertDefinitionsCleaner start time = "  + startTime);

      // The period is configured in days, for example 1 day becomes 86,400,000 ms between runs.
      long runPeriodMillis = TimeUnit.DAYS.toMillis(analyticsConfiguration.getOldDataCleanerExecutionFrequency());
      logger.debug("DeletedSymptomAlertDefinitionsCleaner run period = " + TimeUnit.MILLISECONDS.toDays(runPeriodMillis) + " days");

      super.setPeriod(runPeriodMillis);
   }

   @Override
   protected void doRun() {
      logger.info("Starting deleted symptom and alert definition cleanup task");
      AnalyticsConfiguration analyticsConfiguration = AnalyticsMain.analytics.getAnalyticsConfiguration();
      int daysToRetain = GlobalSettingsHelper.getAlertRetentionDays();
      // Five days are added to the alert retention period; with 30 retention days, definitions
      // deleted more than 35 days before now are eligible.
      daysToRetain += 5;
      logger.info("Number of days to retain old deleted alert definitions and symptom definitions: " + daysToRetain);
      long deleteUptoMillis = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysToRetain);
      logger.info("Cleaning up definitions deleted before " +
              (new SimpleDateFormat("MM-dd-yyyy hh:mm:ss a z")).format(new Date(deleteUptoMillis)));

      // limit the number of deletions per run
      int limitDeletions = analyticsConfiguration.getMaxDefinitionsToCleanup();
      // A limit of zero or less means no cap; it is only logged when positive.
      if (limitDeletions > 0) {
         logger.debug("DeletedSymptomAlertDefinitionsCleaner max limit on deletions = " + limitDeletions);
      }

      // Symptoms are cleaned before alerts. Each method catches its own exceptions, so a failure
      // in the symptom step does not stop the alert step.
      cleanupDeletedSymptomDefinitions(deleteUptoMillis, limitDeletions);
      cleanupDeletedAlertDefinitions(deleteUptoMillis, limitDeletions);

      logger.info("Finished deleted symptom and alert definition cleanup task");
   }

   // remove symptom definitions from GPE that have both been marked for deletion and are older than the specified timestamp
   @SuppressWarnings("unchecked")
   private void cleanupDeletedSymptomDefinitions(long deleteUpto, int limitDeletions) {
      Map<String, String> metadataMap = new HashMap<String, String>();
      metadataMap.put("Status", "Deleted");
      try {
         DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
         IUserDataService userDataService = dataServiceContainer.getUserDataService();
         Collection<SymptomDefinitionData> deletedDefs = userDataService.getSymptomDefinitionByMetadata(metadataMap);
         Set<IGlobalSerializable> definitionsToDelete = new HashSet<IGlobalSerializable>();
         Iterator<SymptomDefinitionData> iter = deletedDefs.iterator();
         int count = 0;
         while (iter.hasNext()) {
            SymptomDefinitionData data = iter.next();
            long deletionTimeUTC = data.getDeletionTimeUtc();
            // we make sure we don't delete symptoms that have no deletion timestamp
            if (deletionTimeUTC != 0L && deletionTimeUTC < deleteUpto) {
               // With no cap, count is never incremented because of short-circuiting. With a cap
               // of 2, the first two eligible definitions are added, and later ones are skipped
               // while the loop still runs to the end.
               if (limitDeletions < 1 || count++ < limitDeletions) {
                  definitionsToDelete.add(data);
               }
            }
         }
         if (definitionsToDelete.size() > 0) {
            logger.info("Removing " + definitionsToDelete.size() + " deleted symptom definitions");
            IGlobalPersistence globalPersistence = dataServiceContainer.getGlobalPersistenceBean();
            // All chosen definitions go to the SymptomProblemDefinition store in a single batch
            // delete call.
            globalPersistence.batchPutDelete("SymptomProblemDefinition", null, null, definitionsToDelete, true);
         } else {
            logger.debug("Nothing to delete");
         }
      } catch (Exception e1) {
         logger.error("Error while cleaning up deleted symptom definitions: "
                 + ExceptionUtils.getMessage(e1), e1);
      }
   }

   // remove alert definitions from GPE that have both been marked for deletion and are older than the specified timestamp
   @SuppressWarnings("unchecked")
   private void cleanupDeletedAlertDefinitions(long deleteUpto, int limitDeletions) {
      Map<String, String> metadataMap = new HashMap<String, String>();
      metadataMap.put("Status", "Deleted");
      try {
         DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
         IUserDataService userDataService = dataServiceContainer.getUserDataService();
         Collection<AlertDefinitionData> deletedDefs = userDataService.getAlertDefinitionByMetadata(metadataMap);
         Set<IGlobalSerializable> definitionsToDelete = new HashSet<IGlobalSerializable>();
         Iterator<AlertDefinitionData> iter = deletedDefs.iterator();
         int count = 0;
         while (iter.hasNext()) {
            AlertDefinitionData data = iter.next();
            long deletionTimeUTC = data.getDeletionTimeUtc();
            // we make sure we don't delete alerts that have no deletion timestamp
            if (deletionTimeUTC != 0L && deletionTimeUTC < deleteUpto) {
               // Same cap rule as for symptoms, with a separate count, so each kind can remove up
               // to the limit per run.
               if (limitDeletions < 1 || count++ < limitDeletions) {
                  definitionsToDelete.add(data);
               }
            }
         }
         if (definitionsToDelete.size() > 0) {
            logger.info("Removing " + definitionsToDelete.size() + " deleted alert definitions");
            IGlobalPersistence globalPersistence = dataServiceContainer.getGlobalPersistenceBean();
            // Alert definitions are removed through the same SymptomProblemDefinition store name
            // used for symptom definitions.
            globalPersistence.batchPutDelete("SymptomProblemDefinition", null, null, definitionsToDelete, true);
         } else {
            logger.debug("Nothing to delete");
         }
      } catch (Exception e) {
         logger.error("Error while cleaning up deleted alert definitions: "
                 + ExceptionUtils.getMessage(e), e);
      }
   }

}
