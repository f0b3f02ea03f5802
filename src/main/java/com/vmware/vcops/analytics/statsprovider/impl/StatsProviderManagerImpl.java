package com.vmware.vcops.analytics.statsprovider.impl;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.alive.common.dt.DTType;
import com.galvarex.alive.common.util.PDRSGetPDRSEnabledClustersRequest;
import com.galvarex.alive.common.util.PDRSGetPDRSEnabledClustersResponse;
import com.galvarex.alive.common.util.PDRSGetRegisteredProviderResponse;
import com.galvarex.alive.common.util.PDRSGetRegisteredProvidersRequest;
import com.galvarex.alive.common.util.PDRSRegistrationRequest;
import com.galvarex.alive.common.util.PDRSUnRegistrationRequest;
import com.galvarex.alive.common.util.PDRSUpdateStatsRequest;
import com.galvarex.alive.common.util.VcCommunicationRequest;
import com.galvarex.alive.common.util.VcCommunicationResponse;
import com.galvarex.analytics.AnalyticsConfiguration;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.RelationshipCache;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.util.VCInfoHolder;
import com.vmware.vcops.analytics.statsprovider.StatsProviderManager;
import com.vmware.vcops.auth.server.AuthorizationServer;
import com.vmware.vcops.auth.server.util.AuthUtils;
import com.vmware.vcops.auth.vc.manager.VmwareAdapterDetailsRetriever;
import com.vmware.vcops.common.adapter3.statsprovider.StatsTransmissionParameters;
import com.vmware.vcops.common.stats.DataPoint;
import com.vmware.vcops.common.stats.ProviderDetails;
import com.vmware.vcops.common.stats.StatsProviderConstants;
import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformInterface;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.param.DTTransformParam;
import com.vmware.vcops.platform.api.model.common.param.MetricDataAndDTBulkParam;
import com.vmware.vcops.platform.api.model.common.result.Resources;
import com.vmware.vcops.platform.api.model.common.result.TransformedDTBulkResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * The main stats provider manager
 * 
 */
public class StatsProviderManagerImpl implements StatsProviderManager {

   private static final Log logger = LogFactory.getLog(StatsProviderManagerImpl.class);

   /**
    * Apart from resourceDataCachingService, these fields are overwritten from
    * AnalyticsConfiguration by initConfigs at the start of every sendStats. A value given through
    * a setter therefore holds only until the next sendStats call.
    */
   private boolean provideStats;
   private boolean forceRegistrationOnConflict;
   private int predictWindow;
   private int intervalSize;
   private String dtTransformFilterTypeName;
   private double percentThreshold;
   private double stdDevThreshold;
   private int taskResultWaitTime; // in ms
   private boolean compressStats;
   private String alternativeMetrics;
   private IResourceDataCachingService resourceDataCachingService;

   public void setPredictWindow(final int predictWindow) {
      this.predictWindow = predictWindow;
   }

   public void setIntervalSize(final int intervalSize) {
      this.intervalSize = intervalSize;
   }

   public void setStdDevThreshold(final double stdDevThreshold) {
      this.stdDevThreshold = stdDevThreshold;
   }

   public void setTaskResultWaitTime(final int taskResultWaitTime) {
      this.taskResultWaitTime = taskResultWaitTime;
   }

   public void setProvideStats(final boolean provideStats) {
      this.provideStats = provideStats;
   }

   public void setForceRegistrationOnConflict(final boolean forceRegistrationOnConflict) {
      this.forceRegistrationOnConflict = forceRegistrationOnConflict;
   }

   public void setCompressStats(final boolean compressStats) {
      this.compressStats = compressStats;
   }

   public void setAlternativeMetrics(final String alternativeMetrics) {
      this.alternativeMetrics = alternativeMetrics;
   }

   public void setResourceDataCachingService(final IResourceDataCachingService resourceDataCachingService) {
      this.resourceDataCachingService = resourceDataCachingService;
   }

   /**
    * Constructor
    * 
    * @param resourceDataCachingService
    */
   public StatsProviderManagerImpl(final IResourceDataCachingService resourceDataCachingService) {
      this.resourceDataCachingService = resourceDataCachingService;
   }

   @Override
   public PlatformResult sendStats() {

      // Init configs before each call
      initConfigs();

      // One result object gathers the errors from every VC and cluster. A failure in one VC adds
      // an error and moves on rather than aborting the whole run.
      PlatformResult result = new PlatformResult();
      // Configuration is re-read on every call, so turning the switch off takes effect on the next
      // run. An empty result with no errors is returned in that case.
      if (!provideStats) {
         if (logger.isInfoEnabled()) {
            logger.info("Send stats switch is turned off. Do not send stats.");
         }
         return result;
      }

      if (logger.isInfoEnabled()) {
         logger.info("Start stats processing and transmission.");
      }
      // Get this provider details
      ProviderDetails providerDetails = StatsProviderDataUtil.getProviderDetails();
      if (providerDetails == null) {
         String warnMsg = "Cannot get provider details. Stop stats processing and transmission.";
         if (logger.isWarnEnabled()) {
            logger.warn(warnMsg);
         }
         // Nothing can be registered or sent without this provider's identity, so the whole run
         // stops with error 119.
         result.addError(new PlatformError(warnMsg, 119));
         return result;
      }

      if (logger.isDebugEnabled()) {
         logger.debug("Provider details: " + providerDetails);
      }
      String providerDescription = providerDetails.getDescription();

      // Get relationship cache
      RelationshipCache relationshipCache = AnalyticsEngine.getRelationshipCache();

      // Get PlatformInterface
      PlatformInterface platformInterface = AnalyticsMain.analytics.getPlatformServer();

      // Get metric keys to send
      Set<MetricKey> metricKeys = StatsProviderDataUtil.getMetricKeysToSend(alternativeMetrics);
      if (logger.isDebugEnabled()) {
         logger.debug("Metric keys to send = " + metricKeys);
      }

      // Get VC adapters and python adapters
      Resources vcAdapterResources =
            StatsProviderDataUtil.getAdapterResourceByAdapterKind("VMWARE");
      Resources pythonVcAdapterResources =
            StatsProviderDataUtil
                  .getAdapterResourceByAdapterKind("PythonRemediationVcenterAdapter");
      Map<String, ResourcePair> adapterMap =
            StatsProviderDataUtil.createAdapterMap(vcAdapterResources, pythonVcAdapterResources);
      // Having no VC or python adapters at all is not an error; the returned result is empty.
      if (adapterMap == null || adapterMap.isEmpty()) {
         if (logger.isDebugEnabled()) {
            logger.debug("No VC adapters or python adapters found.");
         }
         return result;
      }

      // Loop through all vcenter adapters
      long predictWindowinMillisec = predictWindow * 60L * 60 * 1000;
      for (Map.Entry<String, ResourcePair> adapterMapEntry : adapterMap.entrySet()) {
         String vcURL = adapterMapEntry.getKey();

         // Get the python adapter of corresponding VC
         ResourcePair adapterPair = adapterMapEntry.getValue();
         // A missing pair or a missing VC adapter resource is recorded as error 301. A missing
         // python action adapter, below, is only logged as a warning, because a stopped adapter is
         // an expected state.
         if (adapterPair == null) {
            String errorMsg = "Null adapter resource pair for VC URL " + vcURL + ". Skip this VC.";
            addErrorToResult(errorMsg, 301, result);
            continue;
         }
         Resources.Resource vcAdapterResource = adapterPair.vcAdapterResource;
         if (vcAdapterResource == null) {
            String errorMsg = "Null VC adapter resource for VC URL " + vcURL + ". Skip this VC.";
            addErrorToResult(errorMsg, 301, result);
            continue;
         }
         Resources.Resource pythonVcAdapterResource = adapterPair.pythonAdapterResource;
         if (pythonVcAdapterResource == null) {
            if (logger.isWarnEnabled()) {
               logger.warn("Null python action adapter resource for VC URL " + vcURL
                     + ". It is possible python action adapter for this VC is stopped. Skip this VC.");
            }
            continue;
         }

         String vcAdapterRscName = vcAdapterResource.resourceKeyUuid.resourceKey.getResourceName();
         String vcDescription = "[" + vcAdapterRscName + ", " + vcURL + "]";

         // The integer adapter id is the one that identifies the adapter instance in every PDRS
         // request of this cycle.
         Integer pythonVcAdapterId =
               StatsProviderDataUtil.getAdapterId(resourceDataCachingService,
                     (UUID) pythonVcAdapterResource.getKey());
         ResourceKeyUuid pythonVcAdapterResourceKeyUuid = pythonVcAdapterResource.resourceKeyUuid;
         String pythonVcAdapterRscName = pythonVcAdapterResourceKeyUuid.resourceKey.getResourceName();

         // adaperUUID from python adapter resource, do the same for collector ID and collector
         // instance id
         UUID pythonVcAdapterRscUuid = pythonVcAdapterResourceKeyUuid.resourceUuid;
         // The collector instance id is looked up by the python adapter's key. Every PDRS request
         // for this VC is routed through that collector instance.
         UUID pythonVcAdapterUuid = (UUID) pythonVcAdapterResource.getKey();
         VmwareAdapterDetailsRetriever retriever = new VmwareAdapterDetailsRetriever();
         String collectorInstId = retriever.getCollectorInstanceIdByAdapterId(pythonVcAdapterUuid);
         Integer collectorId = pythonVcAdapterResource.getCollectorId(); // TODO not sure why we
                                                                         // need this
         if (logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("VC = ").append(vcDescription);
            sb.append(", VC Python Action Adapter =").append(pythonVcAdapterResourceKeyUuid);
            sb.append(", adapter Uuid = ").append(pythonVcAdapterUuid);
            sb.append(", adapter integer Id = ").append(pythonVcAdapterId);
            sb.append(", collector integer Id = ").append(collectorId);
            sb.append(", collector instance Id = ").append(collectorInstId);
            logger.debug(sb.toString());
         }

         // The capability check comes before any PDRS request, so VCs that are not capable never
         // see a registration or cluster query.
         boolean pdrsCapabilityFlag = StatsProviderDataUtil.isPDRSCapable(pythonVcAdapterRscUuid, platformInterface);
         if (!pdrsCapabilityFlag) {
            if (logger.isDebugEnabled()) {
               logger.debug("VC " + vcDescription + " is not PDRS capable. No stats of this VC will be sent.");
            }
            continue; // VC is not PDRS capable. No need to proceed
         }

         // Call PDRS API to get registered provider details
         List<ProviderDetails> registeredProviders =
               getRegisteredProviders(providerDetails, collectorId, collectorInstId, pythonVcAdapterId, vcDescription,
                     result);
         if (logger.isDebugEnabled()) {
            logger.debug("Registered stats provider are: " + registeredProviders);
         }
         // First check whether this vROPs instance is a stats provider of the VC
         boolean isRegistered = checkIsRegisteredStatsProvider(registeredProviders, providerDetails);
         // A failed lookup in getRegisteredProviders records error 120 and yields an empty list.
         // That reads here as "not registered", and registerProvider then sees no other providers,
         // so it registers without force.
         if (logger.isDebugEnabled()) {
            logger.debug("Provider '" + providerDescription + "' is " + (isRegistered ? "" : "not ")
                  + "registered with VC '" + vcDescription + "' as stats provider");
         }

         // If stats provider flag is false
         boolean statsProviderFlag = StatsProviderDataUtil.getStatsProviderFlag(vcAdapterResource);
         // The stats provider flag on the VC adapter drives the registration state. When the flag
         // is false, the VC is skipped whether or not unregistration succeeds. A failed
         // unregistration is retried on the next call, because the state is re-read each time.
         if (!statsProviderFlag) {
            if (logger.isDebugEnabled()) {
               logger.debug("Stats provider flag is false for VC '" + vcDescription
                     + "'. No stats of this VC will be sent.");
            }

            // and if this vROPs instance is still a stats provider, unregister it
            // so that registration state is consistent with stats provider flag
            if (isRegistered) {
               if (logger.isDebugEnabled()) {
                  logger.debug("Provider " + providerDescription + " is still registered with VC '" + vcDescription
                        + "' as stats provider. Unregister this provider.");
               }
               boolean isSuccessful =
                     unRegisterProvider(providerDetails, collectorId, collectorInstId, pythonVcAdapterId,
                           vcDescription, result);
               if (!isSuccessful) {
                  if (logger.isWarnEnabled()) {
                     logger
                           .warn("Unregister stats provider "
                                 + vcDescription
                                 + " with VC '"
                                 + pythonVcAdapterRscName
                                 + "' failed.  The purpose of unregistration is to auto-resolve difference between stats"
                                 + " provider flag and actual stats provider registration state");
                  }
               }
            }
            continue; // No stats of this VC should be sent, skip
         }

         // Stats provider flag is true. Now if stats provider registration
         // has the opposite state, attempt to register it so that registration
         // state is consistent with stats provider flag.
         if (!isRegistered) {
            if (logger.isDebugEnabled()) {
               logger.debug("Attempt to register " + providerDescription + " as stats provider for VC '"
                     + vcDescription
                     + "' to auto-resolve difference between stats provider flag and actual stats provider"
                     + " registration state");
            }
            // The list passed here is the one fetched earlier in this cycle. Whether force is used
            // depends on whether that list was non-empty.
            boolean isRegistrationSuccessful =
                  registerProvider(registeredProviders, providerDetails, collectorId, collectorInstId, pythonVcAdapterId,
                        vcDescription, result);
            if (!isRegistrationSuccessful) {
               // Registration is not successful, no stats of this VC to be sent, skip.
               if (logger.isWarnEnabled()) {
                  logger
                        .warn("Cannot register stats provider "
                              + providerDescription
                              + " with VC '"
                              + vcDescription
                              + "'. The purpose of registration is to auto-resolve difference between stats provider"
                              + " flag and actual stats provider registration state. No stats of this VC will be sent.");
               }
               // When registration fails, no clusters are queried and no stats are sent for this
               // VC. Other VCs in the map are still processed.
               continue;
            }
         }

         // Stats provider flag is true, and this vROps is the current stats provider. Proceed.

         // Get list of consumer clusters
         Collection<UUID> clusters =
               getConsumerClusters(providerDetails, collectorId, collectorInstId, pythonVcAdapterId, vcDescription,
                     result);
         // getConsumerClusters never returns null and holds no duplicates. Keys it could not
         // resolve have already been recorded as error 300.
         if (clusters == null || clusters.isEmpty()) {
            if (logger.isDebugEnabled()) {
               logger.debug("No clusters configured to receive DT stats for VC '" + vcDescription + "'");
            }
            continue; // No clusters from this VC enabled to consume stats, skip
         }

         if (logger.isDebugEnabled()) {
            logger.debug("Clusters enabled to consume DT stats: " + clusters);
         }

         // For each cluster,
         for (UUID cluster : clusters) {

            // 1. Get the vms which are children of the given cluster
            Set<UUID> vms = StatsProviderDataUtil.getChildVmUuids(relationshipCache, cluster);
            if (logger.isDebugEnabled()) {
               logger.debug("Retrieving DT for vms under cluster " + cluster);
            }

            // create resource key uuids
            Collection<ResourceKeyUuid> vmResKeyUuids = StatsProviderDataUtil.createResourceKeyUuids(vms);

            // No vm, skip
            if (vmResKeyUuids == null || vmResKeyUuids.isEmpty()) {
               if (logger.isDebugEnabled()) {
                  logger.debug("No vms found under cluster " + cluster);
               }
               continue;
            }

            // The cluster key travels with the stats so the VC can tell which cluster the VM data
            // belongs to.
            ResourceKey clusterResourceKey =
                  StatsProviderDataUtil.getAdapterBasedResourceKeyByUuid(resourceDataCachingService, cluster);

            // 2. Get DT data for the vms which are children of the given cluster.
            long startTime = System.currentTimeMillis(); // This is used to report stats to VC for
                                                         // the current cycle
            long endTime = startTime + predictWindowinMillisec; // This is used to define DT
                                                                // retrieval duration

            if (logger.isDebugEnabled()) {
               // The DT window runs forward from now for predictWindow hours, converted to
               // milliseconds. For example, 24 hours gives an endTime of startTime + 86,400,000.
               logger.debug("Retrieve and transform DT with startTime=" + startTime + ", and endTime=" + endTime);
            }

            MetricDataAndDTBulkParam metricDataAndDTBulkParam =
                  new MetricDataAndDTBulkParam(vmResKeyUuids, metricKeys, startTime, endTime, DTType.dt);

            // The transform is anchored at the unadjusted startTime. Any shift for processing time
            // is applied afterwards, to its output.
            DTTransformParam dtTransformParam =
                  new DTTransformParam(startTime, intervalSize, dtTransformFilterTypeName,
                        StatsProviderConstants.VM_CAPACITY_METRIC_SET, percentThreshold, stdDevThreshold, compressStats);

            TransformedDTBulkResult transformedDTResult =
                  platformInterface.getTransformedDTBulk(metricDataAndDTBulkParam, dtTransformParam);

            // An empty or missing transform result skips only this cluster. No error is added to
            // the result.
            if (transformedDTResult == null || transformedDTResult.getTransformedDTMap() == null
                  || transformedDTResult.getTransformedDTMap().isEmpty()) {
               if (logger.isDebugEnabled()) {
                  logger.debug("Empty transformed DT Bulk result for cluster " + cluster
                        + ". No stats will be sent for this cluster.");
               }
               continue; // No transformed DT data for this cluster, skip
            }

            if (logger.isDebugEnabled()) {
               StringBuilder sb = new StringBuilder();
               sb.append("Overall DT Stats map for cluster " + cluster + " after transformation: ");
               sb.append(DTProcessUtil.statsMapToStr(transformedDTResult.getTransformedDTMap()));
               logger.debug(sb.toString());
            }

            /*
             * DT retrieval and processing takes some time. If it reaches 60 seconds, the DT
             * samples are shifted by the process time and the stats are reported from the
             * adjusted start time; otherwise the original start time is used.
             */

            long adjustedStartTime = System.currentTimeMillis();
            long processTime = adjustedStartTime - startTime;
            if (logger.isDebugEnabled()) {
               logger
                     .debug("DT retrieval and process for cluster " + cluster + " took " + processTime + " ms");
            }

            // Processing time is measured from the same startTime used for the DT window, so it
            // covers retrieval plus transformation for this cluster only. At 60000 ms or more the
            // samples are shifted and reported from the current time. For example, startTime
            // 1,000,000 and now 1,075,000 give processTime 75,000, which triggers the shift. At
            // 59,999 ms the samples are left alone and the report start falls back to startTime.
            if (processTime >= 60000L) {

               if (logger.isDebugEnabled()) {
                  logger.debug("Process time " + processTime + " ms reaches threshold "
                        + 60
                        + "s, adjust DT sample duration by process time.");
               }

               // adjust transformed DT samples by processTime
               DTProcessUtil.adjustDTSampleByProcessTime(transformedDTResult, processTime);

               if (logger.isDebugEnabled()) {
                  StringBuilder sb = new StringBuilder();
                  sb.append("Overall DT Stats map for cluster " + cluster + " after time adjustment: ");
                  sb.append(DTProcessUtil.statsMapToStr(transformedDTResult.getTransformedDTMap()));
                  logger.debug(sb.toString());
               }
            } else {
               logger.debug("Process time " + processTime + " ms is below threshold "
                     + 60
                     + "s, no adjustment of DT sample duration is needed. "
                     + "Set adjustedStartTime to the same as startTime " + startTime);
               // Below the threshold the samples were not shifted, so the report must start at
               // startTime to stay aligned with them.
               adjustedStartTime = startTime;
            }

            // The boolean returned by the sendStats overload is not checked. A failed send shows
            // up only as error 120 in the result, and the loop goes on to the next cluster.
            if (logger.isDebugEnabled()) {
               logger.debug("Send stats for cluster " + cluster + " for startTime " + startTime
                     + ", and adjusted startTime " + adjustedStartTime);
            }

            // 3. Send stats to vc through PDRS API
            sendStats(providerDetails, collectorId, collectorInstId, pythonVcAdapterId, vcDescription,
                  clusterResourceKey, adjustedStartTime, transformedDTResult.getTransformedDTMap(), result);

         }
      }
      if (logger.isInfoEnabled()) {
         logger.info("Finish stats processing and transmission");
      }
      return result;
   }

   /**
    * Initiate all configurations before each call
    */
   private void initConfigs() {
      AnalyticsConfiguration config = AnalyticsMain.analytics.getAnalyticsConfiguration();
      this.intervalSize = config.getStatsProviderIntervalSize();
      this.predictWindow = config.getStatsProviderPredictWindow();
      this.dtTransformFilterTypeName = config.getStatsProviderTransformFilterType();
      this.percentThreshold = config.getStatsProviderPercentThreshold();
      this.stdDevThreshold = config.getStatsProviderStdDevThreshold();
      // taskResultWaitTime unit is second in config files, it should be converted to ms here.
      this.taskResultWaitTime = config.getStatsProviderTaskResultWaitTime() * 1000;
      this.compressStats = config.isStatsProviderCompressEnabled();
      this.provideStats = config.isStatsProviderEnabled();
      this.forceRegistrationOnConflict = config.isStatsProviderForceRegistrationOnConflict();
      this.alternativeMetrics = config.getStatsProviderAlternativeMetrics();

      if (logger.isDebugEnabled()) {
         StringBuilder sb = new StringBuilder();
         sb.append("\npredictWindow=").append(predictWindow);
         sb.append("\ndtTransformFilterTypeName=").append(dtTransformFilterTypeName);
         sb.append("\npercentThreshold=").append(percentThreshold);
         sb.append("\nstdDevThreshold=").append(stdDevThreshold);
         sb.append("\ntaskResultWaitTime=").append(taskResultWaitTime).append("ms");
         sb.append("\ncompressStats=").append(compressStats);
         sb.append("\nprovideStats=").append(provideStats);
         sb.append("\nforceRegistrationOnConflict=").append(forceRegistrationOnConflict);
         sb.append("\nalternativeMetrics=").append(alternativeMetrics);
         logger.debug(sb.toString());
      }
   }

   /**
    * Check whether the given provider is the registered stats provider by checking the first item
    * of the registered provider list. This must be done after method getRegisteredProviders being
    * called.
    * 
    * @param registeredProviders
    *           list of registered providers returned from getRegisteredProviders
    * @param providerDetails
    *           the provider to check
    * 
    * @return true if the given provider is registered, false otherwise
    */
   private boolean checkIsRegisteredStatsProvider(final List<ProviderDetails> registeredProviders,
         final ProviderDetails providerDetails) {
      // A null or empty list means no provider is registered, so this provider cannot be the
      // registered one.
      if (registeredProviders == null || registeredProviders.size() == 0) {
         return false;
      }
      // Only the first entry of the list counts. If this provider appears anywhere else in the
      // list, it is still treated as not registered, and the caller will try to register it again.
      return registeredProviders.get(0).getId().equals(providerDetails.getId());
   }

   /**
    * Register provider to vc. This method will consider whether there are other providers
    * registered, as well as the force registration setting of the current vROps provider
    * 
    * @param registeredProviders
    *           the list of currently registered providers
    * @param providerDetails
    *           provider details
    * @param collectorId
    *           id of the collector
    * @param collectorInstId
    *           id of the collector instance
    * @param adapterId
    *           adapter/adapter instance id
    * @param vcDescription
    *           vc description
    * @param result
    *           the result object
    * @return true if the registration is successful, false otherwise
    */
   private boolean registerProvider(final List<ProviderDetails> registeredProviders,
         final ProviderDetails providerDetails, final Integer collectorId, final String collectorInstId,
         final Integer adapterId, final String vcDescription, final PlatformResult result) {

      // This chooses between a plain and a forced registration, depending on whether any provider
      // is already registered with the VC.
      String providerDescription = providerDetails.getDescription();
      // First check the number of other stats provider registered.
      if (registeredProviders != null && registeredProviders.size() != 0) {

         // There are other stats provider and if the flag forceRegistationOnConflict is set to
         // true, then go ahead register this provider.

         if (logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("The following vROps instances are registered as stats provider for VC '" + vcDescription
                  + "': ");
            for (ProviderDetails registeredProvider : registeredProviders) {
               sb.append("\n").append(registeredProvider);
            }
         }

         // Forced registration is attempted only when another provider is already registered and
         // forceRegistrationOnConflict is on.
         if (forceRegistrationOnConflict) {

            if (logger.isDebugEnabled()) {
               logger.debug("Force registration flag is true. Force registeration of vROps '" + providerDescription
                     + " with VC '" + vcDescription + "'");
            }
            return registerProvider(providerDetails, collectorId, collectorInstId, adapterId, vcDescription, true,
                  result);
         }

         else {
            // A conflict without force is reported as a warning only. No error is added to the
            // result, and the caller skips the VC.
            if (logger.isWarnEnabled()) {
               logger.warn("vROps " + registeredProviders.get(0).getDescription()
                     + "' is registerd as stats provider for VC '" + vcDescription
                     + "', and force registration flag of vROps '" + providerDescription
                     + "' is false. No force registeration of " + "vROps '"
                     + providerDescription + "' as stats provider, " + "and no stats will be sent to VC '"
                     + vcDescription + "'");
            }
            return false;
         }
      } else {

         if (logger.isDebugEnabled()) {
            logger.debug("No other vROps is registered as stats provider for VC '" + vcDescription
                  + "'. Register " + "vROps '" + providerDescription + "' as stats provider for this VC.");
         }
         // With no provider registered there is no conflict, so force is false.
         return registerProvider(providerDetails, collectorId, collectorInstId, adapterId, vcDescription, false, result);
      }
   }

   /**
    * Register provider to vc using PDRS interface
    * 
    * @param providerDetails
    *           provider details
    * @param collectorId
    *           id of the collector
    * @param collectorInstId
    *           id of the collector instance
    * @param adapterId
    *           adapter/adapter instance id
    * @param vcDescription
    *           vc description
    * @param force
    *           whether register provider by force
    * @param result
    *           the result object
    * @return true if the registration is successful, false otherwise
    */
   private boolean registerProvider(final ProviderDetails providerDetails, final Integer collectorId,
         final String collectorInstId,
         final Integer adapterId,
         final String vcDescription, final boolean force, final PlatformResult result) {

      // In the periodic cycle the first four arguments are null. The explicit register and
      // unregister path fills those positions with the VC URL, username, password and thumbprint.
      PDRSRegistrationRequest request =
            new PDRSRegistrationRequest(null, null, null, null, adapterId,
                  AuthorizationServer.getVcopsRoles(), providerDetails, force);
      VcCommunicationResponse response = sendVcCommunicationRequest(request, vcDescription, collectorInstId);
      // A non-null error message is the only failure signal checked. Every PDRS request failure in
      // this cycle is recorded as error 120.
      if (response.getErrorMessage() != null) {
         String errorMsg =
               "Request " + request.getRequestType() + " for VC " + vcDescription
                     + " encounters error " + response.getErrorMessage();
         addErrorToResult(errorMsg, 120, result);
         return false;
      }
      return true;
   }

   /**
    * Unregister provider from vc using PDRS interface
    * 
    * @param providerDetails
    *           provider details
    * @param collectorId
    *           id of the collector
    * @param collectorInstId
    *           id of the collector instance
    * @param adapterId
    *           adapter/adapter instance id
    * @param vcDescription
    *           vc description
    * @param result
    *           the result object
    * @return true if the unregistration is successful, false otherwise
    */
   private boolean unRegisterProvider(final ProviderDetails providerDetails, final Integer collectorId,
         final String collectorInstId,
         final Integer adapterId,
         final String vcDescription, final PlatformResult result) {

      // This follows the same argument layout as registration, without the force flag.
      PDRSUnRegistrationRequest request =
            new PDRSUnRegistrationRequest(null, null, null, null, adapterId,
                  AuthorizationServer.getVcopsRoles(), providerDetails);
      VcCommunicationResponse response = sendVcCommunicationRequest(request, vcDescription, collectorInstId);
      if (response.getErrorMessage() != null) {
         String errorMsg =
               "Request " + request.getRequestType() + " for VC " + vcDescription + " encounters error "
                     + response.getErrorMessage();
         addErrorToResult(errorMsg, 120, result);
         return false;
      }
      return true;
   }

   /**
    * Sending DT stats
    * 
    * @param providerDetails
    *           provider details
    * @param collectorId
    *           id of the collector
    * @param collectorInstId
    *           id of the collector instance
    * @param adapterId
    *           adapter/adapter instance id
    * @param vcDescription
    *           vc description
    * @param clusterResourceKey
    *           cluster resource key
    * @param startTime
    *           start time of the sample data
    * @param vmStats
    *           stats map to be sent
    * @param result
    *           the result object
    * 
    * @return true if sending is successful, false otherwise
    */
   private boolean sendStats(final ProviderDetails providerDetails, final Integer collectorId,
         final String collectorInstId,
         final Integer adapterId, final String vcDescription, final ResourceKey clusterResourceKey,
         final long startTime,
         final Map<ResourceKey, Map<MetricKey, List<DataPoint>>> vmStats, final PlatformResult result) {

      // The start time passed here is adjustedStartTime from the caller, so it matches any shift
      // already applied to vmStats.
      StatsTransmissionParameters statsTransmissionParameters =
            new StatsTransmissionParameters(providerDetails.getId(), clusterResourceKey, startTime, vmStats);

      PDRSUpdateStatsRequest request =
            new PDRSUpdateStatsRequest(null, null, null, null, adapterId,
                  AuthorizationServer.getVcopsRoles(), statsTransmissionParameters);
      VcCommunicationResponse response = sendVcCommunicationRequest(request, vcDescription, collectorInstId);
      if (response.getErrorMessage() != null) {
         String errorMsg =
               "Request " + request.getRequestType() + " for VC " + vcDescription + " encounters error "
                     + response.getErrorMessage();
         addErrorToResult(errorMsg, 120, result);
         return false;
      }
      return true;
   }

   /**
    * Get the registered providers
    * 
    * @param providerDetails
    *           provider details
    * @param collectorId
    *           id of the collector
    * @param collectorInstId
    *           id of the collector instance
    * @param adapterId
    *           adapter/adapter instance id
    * @param vcDescription
    *           vc description
    * @param result
    *           the result object
    * @return a list of registered provider details
    */
   private List<ProviderDetails> getRegisteredProviders(final ProviderDetails providerDetails,
         final Integer collectorId, final String collectorInstId,
         final Integer adapterId, final String vcDescription, final PlatformResult result) {
      PDRSGetRegisteredProvidersRequest request =
            new PDRSGetRegisteredProvidersRequest(null, null, null, null, adapterId,
                  AuthorizationServer.getVcopsRoles());
      VcCommunicationResponse response = sendVcCommunicationRequest(request, vcDescription, collectorInstId);
      if (response.getErrorMessage() != null) {
         String errorMsg =
               "Request " + request.getRequestType() + " for VC " + vcDescription + " encounters error "
                     + response.getErrorMessage();
         addErrorToResult(errorMsg, 120, result);
         // A failure and a VC that returns no providers both yield an empty, non-null list. The
         // caller cannot tell them apart except by the error recorded in the result.
         return new ArrayList<ProviderDetails>();
      }
      // The cast relies on the helper returning the response type that matches this request type.
      List<ProviderDetails> providerDetailsList =
            ((PDRSGetRegisteredProviderResponse) response).getProviderDetails();
      if (providerDetailsList == null) {
         return new ArrayList<ProviderDetails>();
      }
      return providerDetailsList;
   }

   /**
    * Get the clusters enabled to consume stats
    * 
    * @param providerDetails
    *           provider details
    * @param collectorId
    *           id of the collector
    * @param collectorInstId
    *           id of the collector instance
    * @param adapterId
    *           adapter/adapter instance id
    * @param vcDescription
    *           vc description
    * @param result
    *           the result object
    * @return a collection cluster UUIDs.
    */
   private Collection<UUID> getConsumerClusters(final ProviderDetails providerDetails,
         final Integer collectorId, final String collectorInstId,
         final Integer adapterId, final String vcDescription, final PlatformResult result) {
      // A HashSet drops duplicate cluster UUIDs, so each cluster is processed once per VC.
      Collection<UUID> consumerClusterUuids = new HashSet<UUID>();
      // Get consumer cluster resource keys
      List<ResourceKey> consumerClusterKeyConfigs =
            getConsumerClusterResourceKeys(providerDetails, collectorId, collectorInstId, adapterId, vcDescription,
                  result);
      // On a request error the list is empty, and the error has already been recorded as 120.
      if (consumerClusterKeyConfigs == null || consumerClusterKeyConfigs.size() <= 0) {
         // No consumer clusters, return the empty collection
         return consumerClusterUuids;
      }

      for (ResourceKey consumerClusterKeyConfig : consumerClusterKeyConfigs) {
         UUID clusterUuid =
               StatsProviderDataUtil.getUUIDFromResourceKeyConfig(resourceDataCachingService, consumerClusterKeyConfig);
         // A cluster key that cannot be mapped to a UUID is skipped with error 300; the remaining
         // keys are still processed.
         if (clusterUuid == null) {
            String errorMsg = "Converted cluster uuid is null for " + consumerClusterKeyConfig;
            addErrorToResult(errorMsg, 300, result);
            continue;
         }
         consumerClusterUuids.add(clusterUuid);
      }

      return consumerClusterUuids;
   }

   /**
    * Get the consumer cluster resource keys
    * 
    * @param providerDetails
    *           provider details
    * @param collectorId
    *           id of the collector
    * @param collectorInstId
    *           id of the collector instance
    * @param adapterId
    *           adapter/adapter instance id
    * @param vcDescription
    *           vc description
    * @param result
    *           the result object
    * @return resource keys of clusters enabled to consume stats
    */
   private List<ResourceKey> getConsumerClusterResourceKeys(final ProviderDetails providerDetails,
         final Integer collectorId, final String collectorInstId,
         final Integer adapterId, final String vcDescription, final PlatformResult result) {

      PDRSGetPDRSEnabledClustersRequest request =
            new PDRSGetPDRSEnabledClustersRequest(null, null, null, null, adapterId,
                  AuthorizationServer.getVcopsRoles());
      VcCommunicationResponse response = sendVcCommunicationRequest(request, vcDescription, collectorInstId);
      if (response.getErrorMessage() != null) {
         String errorMsg =
               "Request " + request.getRequestType() + " for VC " + vcDescription + " encounters error "
                     + response.getErrorMessage();
         addErrorToResult(errorMsg, 120, result);
         return new ArrayList<ResourceKey>();
      }
      // The response may carry a null key list. getConsumerClusters treats null the same as empty.
      return ((PDRSGetPDRSEnabledClustersResponse) response).getResourceKeys();
   }

   /**
    * Send vc communication requests
    * 
    * @param request
    *           the request object
    * @param vcDescription
    *           vc adapter description
    * @param collectorInstId
    *           id of the collector instance
    * @return the response of the request
    */
   private VcCommunicationResponse sendVcCommunicationRequest(final VcCommunicationRequest request,
         final String vcDescription, final String collectorInstId) {
      // taskResultWaitTime is in milliseconds, and its value comes from the most recent
      // initConfigs run or setter call.
      if (logger.isTraceEnabled()) {
         logger.trace("Send request " + request.getRequestType() + " to VC " + vcDescription);
      }
      // Invoke the analytics<->auth component
      VcCommunicationResponse response =
            AuthorizationServer.getVcCommHelper().handlePDRSRequest(request, collectorInstId, taskResultWaitTime);
      if (logger.isTraceEnabled()) {
         logger.trace("Received response of request " + request.getRequestType() + " from VC " + vcDescription);
      }
      return response;
   }

   /**
    * See the specification in Interface
    * 
    * @param adapterId
    *           the adapter id
    * @param username
    *           vcenter username
    * @param password
    *           vcenter password
    * @param force
    *           whether register as stats provider by force
    */
   @Override
   public PlatformResult registerPDRSProvider(final UUID adapterId, final String username, final String password,
                                  final boolean force) {
      // Registration goes through the same path as unregistration, with isRegister true and the
      // caller's force flag.
      return registerAndUnregisterProvider(adapterId, username, password, true, force);

   }

   /**
    * See the specification in Interface
    * 
    * @param adapterId
    *           the adapter id
    * @param username
    *           vcenter username
    * @param password
    *           vcenter password
    */
   @Override
   public PlatformResult unRegisterPDRSProvider(final UUID adapterId, final String username, final String password) {
      // Force does not apply to unregistration, so it is always false here.
      return registerAndUnregisterProvider(adapterId, username, password, false, false);
   }

   /**
    * Register or Unregister provider
    * 
    * @param adapterId
    *           the adapter id
    * @param username
    *           vcenter username
    * @param password
    *           vcenter password
    * @param isRegister
    *           whether this is registering, false if unregistering
    * @param force
    *           whether register as stats provider by force
    * 
    * @return success if this vROps provider successfully becomes the stats provider of the vcenter
    *         defined by the adapter id
    * 
    */
   private PlatformResult registerAndUnregisterProvider(final UUID adapterId,
         final String username,
         final String password,
         final boolean isRegister, final boolean force) {
      
      PlatformResult result = new PlatformResult();
      // Invalid input throws instead of returning a result with errors, so callers must expect a
      // RuntimeException.
      if (adapterId == null || StringUtils.isBlank(username)
            || StringUtils.isBlank(password)) {
         throw new RuntimeException("Invalid input parameters");
      }
      VmwareAdapterDetailsRetriever retriever = new VmwareAdapterDetailsRetriever();
      // Each lookup below depends on the adapter id alone. A missing VC info, adapter instance
      // resource id or collector instance id aborts with a RuntimeException before any request is
      // sent.
      VCInfoHolder info = retriever.fetchDetailsByPythonAdapterId(adapterId);
      if (info == null) {
         throw new RuntimeException("No vmware adapter exists with adapterId=" + adapterId);
      }
      Integer adapterInstResId = retriever.getAdapterInstResIdByUUID(adapterId);
      if (adapterInstResId == null) {
         throw new RuntimeException("AdapterInsResId cannot be null, " + "adapterId=" + adapterId);
      }
      String collectorInstId = retriever.getCollectorInstanceIdByAdapterId(adapterId);
      if (collectorInstId == null) {
         throw new RuntimeException("collectorInstId cannot be null, " + "adapterId=" + adapterId);
      }
      VcCommunicationResponse response;
      ProviderDetails providerDetails = StatsProviderDataUtil.getProviderDetails();
      // Unlike the periodic cycle, these requests carry the VC URL, credentials and thumbprint
      // explicitly. This path does not call initConfigs, so the wait time is whatever was last
      // set.
      if (isRegister) {
         PDRSRegistrationRequest registerRequest =
               new PDRSRegistrationRequest(AuthUtils.getVcHttpUrl(info.getVcURL()),
                     username, password, info.getThumbprint(), adapterInstResId,
                     AuthorizationServer.getVcopsRoles(),
                     providerDetails, force);
         response =
               AuthorizationServer.getVcCommHelper()
                     .handlePDRSRequest(registerRequest, collectorInstId, taskResultWaitTime);
      } else {
         PDRSUnRegistrationRequest unRegisterRequest =
               new PDRSUnRegistrationRequest(AuthUtils.getVcHttpUrl(info.getVcURL()),
                     username, password, info.getThumbprint(), adapterInstResId,
                     AuthorizationServer.getVcopsRoles(),
                     providerDetails);
         response =
               AuthorizationServer.getVcCommHelper().handlePDRSRequest(unRegisterRequest, collectorInstId,
                     taskResultWaitTime);

      }

      // A response without an error message counts as success, and the result is returned empty.
      if (response.getErrorMessage() != null) {
         processRegisterAndUnregisterResponse(response, result);
      }
      return result;
   }

   private void processRegisterAndUnregisterResponse(final VcCommunicationResponse response, final PlatformResult result) {
      String errorMsg = response.getErrorMessage();
      Integer errorCode = null;
      // Only two exception types are given specific codes, 118 for an unsupported VC version and
      // 115 when a provider already exists. Any other type is recorded with a null code.
      switch (response.getExpType()) {
         case PDRS_UNSUPPORTED_VC_VERSION:
            errorCode = 118;
            break;
         case PDRS_PROVIDER_EXISTS:
            errorCode = 115;
            break;
         default:
            break;
      }
      addErrorToResult(errorMsg, errorCode, result);
   }
   
   /**
    * Every error is both logged at error level and added to the result, so each caller needs to
    * record it only once.
    */
   private void addErrorToResult(String errorMsg, Integer errorCode, PlatformResult result) {
      if (logger.isErrorEnabled()) {
         logger.error(errorMsg);
      }
      result.addError(new PlatformError(errorMsg, errorCode));
   }

}
