/*
 * Reports which stored metric keys are referenced by at least one resource that is not flagged as
 * deleted, and can delete the rest from the database. run maps every stored metric id to its key
 * text, gathers the metric ids of live resources into a set, then removes those ids from the map,
 * so what remains is the unused set. With an output file the report is appended to that file;
 * without one, the unused entries are collected in deletedMetricKeys instead. Removal uses the
 * same pruned map, so it always runs after the report step.
 */
package com.vmware.vcops.analytics.utils;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.galvarex.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.impl.IntegerToMetricKeyMapping;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.ResourceData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Parameters(commandDescription = "Find all used/unused metric keys")
public class FindUnusedMetrics implements IToolCommand
{
   @Parameter(names = "--outputFile", description = "output file name", required = true)
   private File file;

   @Parameter(names = "--remove", arity = 1, description = "whether to remove unused metric keys. (true or false). default is false.")
   private Boolean bRemove = false;

   /**
    * Stays null unless run completes with no output file; then it holds every unused entry as
    * "<id>, <key>; " strung together.
    */
   private StringBuffer deletedMetricKeys = null;
   /**
    * -1 until run has loaded the metric list; after that, the count of all stored metrics, used or
    * not.
    */
   private long totalNumberOfMetrics = -1;

   @Override
   public String getName()
   {
      return "FindUnusedMetrics";
   }

   @Override
   public void run()
   {
      IResourceDataService resourceService = (IResourceDataService)SpringService.getInstance().getBean(
            SpringService.Beans.DataService.RESOURCE);

      IMetricKeyDataService metricKeyService = (IMetricKeyDataService)SpringService.getInstance().getBean(
            "metricKeyDataService", IMetricKeyDataService.class);
      BufferedWriter bw = null;
      try
      {
         // file is required on the command line, but setFile can set it to null; the unused keys
         // then go to deletedMetricKeys instead of a file.
         if (file != null)
         {
            System.out.println("write used/unused metric key to file:" + file.getCanonicalPath());
            // FileWriter is in append mode, so each run adds a new report to the end of the same
            // file rather than overwriting it.
            bw = new BufferedWriter(new FileWriter(file, true));
         }

         List<IntegerToMetricKeyMapping> allMetrics = metricKeyService.getAllMetricsFromDBForMigration();
         totalNumberOfMetrics = allMetrics.size();
         Map<Integer, String> allMetricsMap = new HashMap<Integer, String>(allMetrics.size());
         for (IntegerToMetricKeyMapping one : allMetrics)
         {
            // Unique keys arrive as strings and are parsed to int here; a non-numeric one throws
            // NumberFormatException, which the catch below wraps. When two mappings share an id,
            // the later key string wins.
            allMetricsMap.put(Integer.parseInt(one.getUniqueKey()), one.getMetricKeyInString());
         }

         List<ResourceData> allResources = resourceService.fetchAll();
         if (bw != null)
         {
            bw.write("---------------Unused Metrics Reports---------------");
            bw.newLine();
            bw.write("Total resource count:" + allResources.size());
            bw.newLine();
         }

         Set<Integer> activeMetricKeys = new HashSet<Integer>();
         int totalDeleted = 0;
         for (ResourceData one : allResources)
         {
            // Deleted resources are only counted and add no ids, so a metric used only by deleted
            // resources ends up in the unused set.
            if (CommonConstants.ResourceFlagEnum.RESOURCE_STATE_DELETE.equals(one.getFlag()))
            {
               totalDeleted++;
               continue;
            }
            else
            {
               // The set absorbs duplicates, so metric 5 shared by two resources is one entry.
               activeMetricKeys.addAll(one.getMetricKeyIds());
            }
         }

         if (bw != null)
         {
            bw.write("Total deleted resource count:" + totalDeleted);
            bw.newLine();
            bw.write("Total metric keys count:" + allMetrics.size());
            bw.newLine();
            bw.write("Total metric keys used by active resources count:" + activeMetricKeys.size());
            bw.newLine();
            bw.write("All currently used metric keys.");
            bw.newLine();
         }

         for (Integer oneId : activeMetricKeys)
         {
            String key = allMetricsMap.get(oneId);
            // An id used by a resource but not stored in the database is left out of the report,
            // and the remove below then changes nothing.
            if (key != null && bw != null)
            {
               bw.write("int id:" + oneId + ", metric key:" + key);
               bw.newLine();
            }
            // After this loop allMetricsMap holds only unused ids; for example, stored {1,2,3} and
            // active {2,4} leave {1,3}.
            allMetricsMap.remove(oneId);
         }

         if (bw != null)
         {
            bw.write("All not used metric keys.");
            bw.newLine();

            // now all keys in allMetricsMap is the keys in db, but not used by
            // active resource.
            for (Map.Entry<Integer, String> entry : allMetricsMap.entrySet())
            {
               bw.write("int id:" + entry.getKey() + ", metric key:" + entry.getValue());
               bw.newLine();
            }
            bw.flush();
            bw.close();
         }
         else
         {
            //write the deleted metric keys to deletedMetricKeys buffer.
            deletedMetricKeys = new StringBuffer();
            for (Map.Entry<Integer, String> entry : allMetricsMap.entrySet())
            {
               deletedMetricKeys = deletedMetricKeys.append(entry.getKey()).append(", ").append(entry.getValue())
                                                    .append("; ");
            }
         }
         // On the file path the writer is already closed; nulling it stops the finally block from
         // closing it again.
         bw = null;

         if (bRemove)
         {
            System.out.println("remove unused metric keys from db.");
            // Passes only the ids that no live resource references, after the report has been
            // written.
            metricKeyService.removeMetricsFromDB(allMetricsMap.keySet());
         }

      }
      catch (final Exception ex)
      {
         // run declares no checked exceptions, so IO and parse failures surface as an unchecked
         // RuntimeException.
         throw new RuntimeException(ex);

      }
      finally
      {
         try
         {
            // The writer is non-null here only when an exception left the main path before it was
            // closed.
            if (bw != null)
            {
               bw.flush();
               bw.close();
            }
         }
         catch (Exception ex)
         {
            // Close errors are printed, not thrown, so they do not replace an exception that is
            // already propagating.
            System.err.println("error:" + ex.getMessage());
         }
      }
   }

   public File getFile()
   {
      return file;
   }

   public void setFile(File file)
   {
      this.file = file;
   }

   public Boolean getbRemove()
   {
      return bRemove;
   }

   public void setbRemove(Boolean bRemove)
   {
      this.bRemove = bRemove;
   }

   public StringBuffer getDeletedMetricKeys()
   {
      return deletedMetricKeys;
   }

   public long getTotalNumberOfMetrics()
   {
      return totalNumberOfMetrics;
   }

   public void setDeletedMetricKeys(StringBuffer deletedMetricKeys)
   {
      this.deletedMetricKeys = deletedMetricKeys;
   }
}
