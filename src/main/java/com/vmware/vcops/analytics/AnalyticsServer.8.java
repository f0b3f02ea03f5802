package com.vmware.vcops.analytics;

import com.galvarex.alive.common.PlatformConstants;
import com.galvarex.alive.common.adapter3.ResourceStatusList;
import com.galvarex.alive.common.adapter3.ResourceStatusMap;
import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.controller.ControllerMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.galvarex.analytics.vm.BadgeAttributeCache;
import com.galvarex.analytics.vm.BadgeResourceCache;
import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.statsplatform.persistence.alarm.AlarmSearchResult;
import com.vmware.statsplatform.persistence.alarm.IAlarmDataService;
import com.vmware.statsplatform.persistence.alert.AlertActionResult;
import com.vmware.statsplatform.persistence.alert.AlertData;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettings;
import com.vmware.vcops.analytics.retriever.ResourceInfoRetriever;
import com.vmware.vcops.analytics.retriever.ResourcePowerStateRetriever;
import com.vmware.vcops.analytics.utils.MetricValueConditionEvaluator;
import com.vmware.vcops.analytics.utils.ResourceCacheIterator;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.controller.data.utils.ResourceKeyIdCacheUtil;
import com.vmware.vcops.controller.retriever.AlertService;
import com.vmware.vcops.federation.ILDUEntity;
import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.alarm.AlertResult;
import com.vmware.vcops.platform.api.model.alarm.query.AlarmField;
import com.vmware.vcops.platform.api.model.alarm.query.AlarmFilterGroup;
import com.vmware.vcops.platform.api.model.alarm.query.AlarmQuerySpec;
import com.vmware.vcops.platform.api.model.alarm.query.Filter;
import com.vmware.vcops.platform.api.model.alarm.query.FilterGroup;
import com.vmware.vcops.platform.api.model.alarm.query.QueryCompareOperator;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.param.ActiveResourceInfoParam;
import com.vmware.vcops.platform.api.model.common.param.ResourceSearchParam;
import com.vmware.vcops.platform.api.model.common.param.conditions.MetricValueConditions;
import com.vmware.vcops.platform.api.model.common.result.ActiveResourceInfoResult;
import com.vmware.vcops.platform.api.model.common.result.FaultsDetailResult;
import com.vmware.vcops.platform.api.model.common.result.ResourceHealthResult;
import com.vmware.vcops.platform.api.model.common.result.ResourcePowerStateResult;
import com.vmware.vcops.platform.api.model.common.result.UuidsResult;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.alarm.FaultAlarmDevice;
import com.vmware.vcops.platform.common.alarm.FaultAlarmInfo;
import com.vmware.vcops.platform.common.analytics.AnalyticsInterface;
import com.vmware.vcops.platform.common.analytics.model.result.ResourcesStateStatusResult;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.apache.log4j.Logger;

/**
 * Analytics entry points answered from the resource caches held on this node. Each call measures
 * itself with a PlatformTracer that is attached to its result.
 */
public class AnalyticsServer implements ILDUEntity, AnalyticsInterface {

   private static final Logger logger = Logger.getLogger(AnalyticsServer.class);

   /**
    * Suspends, for the given number of minutes, the alerts listed per resource id, for each
    * resource held in the local cache. Alerts and errors from all resources are merged into one
    * AlertResult.
    */
   private static class SuspendAlertsOperation implements ResourceCacheOperation<AlertResult> {

      private static final long serialVersionUID = -4090279834455400050L;

      private Map<Integer, Set<UUID>> resourceToAlerts;

      private int minutes;

      public SuspendAlertsOperation(Map<Integer, Set<UUID>> resourceToAlerts, int minutes) {
         this.resourceToAlerts = resourceToAlerts;
         this.minutes = minutes;
      }

      @Override
      public AlertResult process(Map<Integer, UUID> resourceIds) {

         PlatformTracer tracer =
               new PlatformTracer(PlatformEnvironment.getAnalyticsResourceName() + ".SuspendAlertsOperation.process");

         AlertResult result = new AlertResult();

         List<AlertData> alertDataList = new ArrayList<AlertData>();
         // Errors are gathered in a set, so equal errors reported for several resources appear
         // once.
         Set<PlatformError> errors = new HashSet<PlatformError>();

         Set<UUID> alertIds;

         // Only the keys of resourceIds are used; their UUIDs are ignored. An id without a local
         // cache or without listed alerts is skipped with no error.
         for (Integer rid : resourceIds.keySet()) {

            ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(rid);

            if (resCache == null) {
               continue;
            }

            alertIds = resourceToAlerts.get(rid);
            if (alertIds == null || alertIds.isEmpty()) {
               continue;
            }

            AlertActionResult alertActionResult =
                  AnalyticsEngine.suspendAlerts(alertIds, minutes, rid);

            List<AlertData> alertDataListInt = alertActionResult.getAlertDatas();
            if (alertDataListInt != null && !alertDataListInt.isEmpty()) {
               alertDataList.addAll(alertDataListInt);
            }

            // add the errors to the list
            if (!alertActionResult.isSucceededCompletely()) {
               errors.addAll(alertActionResult.getErrors());
            }
         }

         // Build the alert results list
         if (alertDataList != null && !alertDataList.isEmpty()) {
            AlertService alertSrv = new AlertService();
            result.setAlerts(alertSrv.createAlerts(alertDataList));
         }

         if (!errors.isEmpty()) {
            result.addErrors(errors, true);
         }

         result.setTracer(tracer.end());
         return result;
      }
   }

   /**
    * Takes ownership of the listed alerts for each locally cached resource. The merge and skip
    * rules are the same as in SuspendAlertsOperation.
    */
   private static class TakeOwnershipAlertsOperation implements ResourceCacheOperation<AlertResult> {

      private static final long serialVersionUID = -4090279834455400050L;

      private Map<Integer, Set<UUID>> resourceToAlerts;

      public TakeOwnershipAlertsOperation(Map<Integer, Set<UUID>> resourceToAlerts) {
         this.resourceToAlerts = resourceToAlerts;
      }

      @Override
      public AlertResult process(Map<Integer, UUID> resourceIds) {

         PlatformTracer tracer =
               new PlatformTracer(PlatformEnvironment.getAnalyticsResourceName()
                     + ".TakeOwnershipAlertsOperation.process");

         AlertResult result = new AlertResult();

         List<AlertData> alertDataList = new ArrayList<AlertData>();
         Set<PlatformError> errors = new HashSet<PlatformError>();

         Set<UUID> alertIds;

         for (Integer rid : resourceIds.keySet()) {

            ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(rid);

            if (resCache == null) {
               continue;
            }

            alertIds = resourceToAlerts.get(rid);
            if (alertIds == null || alertIds.isEmpty()) {
               continue;
            }

            AlertActionResult alertActionResult = AnalyticsEngine.takeOwnershipAlerts(alertIds, rid);

            List<AlertData> alertDataListInt = alertActionResult.getAlertDatas();
            if (alertDataListInt != null && !alertDataListInt.isEmpty()) {
               alertDataList.addAll(alertDataListInt);
            }

            // add the errors to the list
            if (!alertActionResult.isSucceededCompletely()) {
               errors.addAll(alertActionResult.getErrors());
            }
         }

         // Build the alert results list
         if (alertDataList != null && !alertDataList.isEmpty()) {
            AlertService alertSrv = new AlertService();
            result.setAlerts(alertSrv.createAlerts(alertDataList));
         }

         if (!errors.isEmpty()) {
            result.addErrors(errors, true);
         }

         result.setTracer(tracer.end());
         return result;
      }
   }

   /**
    * Releases ownership of the listed alerts for each locally cached resource. The merge and skip
    * rules are the same as in SuspendAlertsOperation.
    */
   private static class ReleaseOwnershipAlertsOperation implements ResourceCacheOperation<AlertResult> {

      private static final long serialVersionUID = -4090279834455400050L;

      private Map<Integer, Set<UUID>> resourceToAlerts;

      public ReleaseOwnershipAlertsOperation(Map<Integer, Set<UUID>> resourceToAlerts) {
         this.resourceToAlerts = resourceToAlerts;
      }

      @Override
      public AlertResult process(Map<Integer, UUID> resourceIds) {

         PlatformTracer tracer =
               new PlatformTracer(PlatformEnvironment.getAnalyticsResourceName()
                     + ".ReleaseOwnershipAlertsOperation.process");

         AlertResult result = new AlertResult();

         List<AlertData> alertDataList = new ArrayList<AlertData>();
         Set<PlatformError> errors = new HashSet<PlatformError>();

         Set<UUID> alertIds;

         for (Integer rid : resourceIds.keySet()) {
            ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(rid);

            if (resCache == null) {
               continue;
            }

            alertIds = resourceToAlerts.get(rid);
            if (alertIds == null || alertIds.isEmpty()) {
               continue;
            }

            AlertActionResult alertActionResult = AnalyticsEngine.releaseOwnershipAlerts(alertIds, rid);

            List<AlertData> alertDataListInt = alertActionResult.getAlertDatas();
            if (alertDataListInt != null && !alertDataListInt.isEmpty()) {
               alertDataList.addAll(alertDataListInt);
            }

            // add the errors to the list
            if (!alertActionResult.isSucceededCompletely()) {
               errors.addAll(alertActionResult.getErrors());
            }
         }

         // Build the alert results list
         if (alertDataList != null && !alertDataList.isEmpty()) {
            AlertService alertSrv = new AlertService();
            result.setAlerts(alertSrv.createAlerts(alertDataList));
         }

         if (!errors.isEmpty()) {
            result.addErrors(errors, true);
         }

         result.setTracer(tracer.end());
         return result;
      }
   }

   /**
    * Updates expired suspended alerts for each locally cached resource that has listed alerts. The
    * returned result carries only the tracer; no alerts or errors from the update are reported.
    */
   private static class UpdateExpiredSuspendedAlertsOperation implements ResourceCacheOperation<AlertResult> {

      private static final long serialVersionUID = -4090279834455400050L;

      private Map<Integer, Set<UUID>> resourceToAlerts;

      public UpdateExpiredSuspendedAlertsOperation(Map<Integer, Set<UUID>> resourceToAlerts) {
         this.resourceToAlerts = resourceToAlerts;
      }

      @Override
      public AlertResult process(Map<Integer, UUID> resourceIds) {

         PlatformTracer tracer =
               new PlatformTracer(PlatformEnvironment.getAnalyticsResourceName()
                     + ".UpdateExpiredSuspendedAlertsOperation.process");

         AlertResult result = new AlertResult();

         Set<UUID> alertIds;

         for (Integer rid : resourceIds.keySet()) {
            ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(rid);

            if (resCache == null) {
               continue;
            }

            alertIds = resourceToAlerts.get(rid);
            if (alertIds == null || alertIds.isEmpty()) {
               continue;
            }

            AnalyticsEngine.updateExpiredSuspendedAlerts(alertIds, rid);
         }

         result.setTracer(tracer.end());
         return result;
      }
   }

   @Override
   public FaultsDetailResult getFaultsDetail(ResourceKeyUuid resourceKeyUUID) {
      PlatformTracer tracer = newTracer("getFaultsDetail");

      FaultsDetailResult result = null;
      UUID resourceUUID = ResourceKeyIdCacheUtil.getResourceUuidFromLocalCache(resourceKeyUUID);

      if(logger.isInfoEnabled()) {
         logger.info("getFaultsDetail for resource " + resourceUUID);
      }

      IAlarmDataService alarmClient = ControllerMain.controller.getAlarmShardingClient();

      // Three filters are joined with AND: the alarm's resource must equal the resolved UUID,
      // cancel_time must equal 0, and alarm_type must equal 12. Widening any of them lets alarm
      // types whose info is not FaultAlarmInfo reach the cast below.
      AlarmQuerySpec spec = AlarmQuerySpec.builder()
            .setFilter(
                  AlarmFilterGroup.builder()
                  .setCompoundOperator(FilterGroup.CompoundOperator.AND)
                  .addFilter(
                        Filter.createFilter(AlarmField.resourceId).setValues(new UUID[]{resourceUUID}).setOperator(QueryCompareOperator.EQ).build()
                  )
                  .addFilter(
                        Filter.createFilter(AlarmField.cancel_time).setValues(new Long[]{Long.valueOf(0)}).setOperator(QueryCompareOperator.EQ).build()
                  )
                  .addFilter(
                        Filter.createFilter(AlarmField.alarm_type).setValues(new Integer[]{12}).setOperator(QueryCompareOperator.EQ).build()
                  )
                  .build()
            )
            .build();

      AlarmSearchResult alarmsResult = alarmClient.queryAlarms(spec);

      if(alarmsResult != null) {
         List<AlarmData> alarms = alarmsResult.alarms;
         List<FaultsDetailResult.FaultDetailResult> detailResults = new LinkedList<FaultsDetailResult.FaultDetailResult>();

         if(alarms != null) {
            for(AlarmData alarmData : alarms) {

               if(alarmData == null) {
                  continue;
               }

               // The cast assumes every alarm matched by the query above carries a FaultAlarmInfo.
               // An alarm with another info type would throw ClassCastException here, and nothing
               // in this method catches it.
               FaultAlarmInfo info = (FaultAlarmInfo) alarmData.getAlarmInfo();
               Set<FaultAlarmDevice> devices = alarmData.getFaultDevices();

               // An alarm without info cannot fill a FaultDetailResult, so it is logged and left
               // out. Devices, in contrast, may be null or empty and then just give an empty
               // description list.
               if(info == null) {
                  logger.error("Encountered a fault alarm with no info for alarm + " + alarmData.getId() + ", resource " + resourceUUID);
                  // This is an invalid entry -> skip
                  continue;
               }

               List<String> deviceDescriptions = new LinkedList<String>();

               if(devices != null && !devices.isEmpty()) {

                  for(FaultAlarmDevice device : devices) {

                     // Null devices and devices without a description are dropped, so the list can
                     // be shorter than the device set.
                     if(device != null && device.getDeviceDescription() != null){
                        deviceDescriptions.add(device.getDeviceDescription());
                     }
                  }
               }

               // UUID.fromString throws IllegalArgumentException on a malformed id. It is not
               // caught, so one bad alarm id fails the whole call rather than just skipping that
               // alarm.
               UUID alarmUUID = UUID.fromString(alarmData.getId().getUUID());

               FaultsDetailResult.FaultDetailResult faultDetailResult = new FaultsDetailResult.FaultDetailResult(
                     alarmUUID,
                     info.getEventSource(),
                     alarmData.getStartTimeUTC(),
                     info.getEventObjectName(),
                     info.getEventName(),
                     info.getEventStatus(),
                     info.getRollup(),
                     deviceDescriptions
                  );

               detailResults.add(faultDetailResult);
            }

            result = new FaultsDetailResult(detailResults);
         } else {
            if(logger.isInfoEnabled()) {
               logger.info("No fault alarms are available for resource " + resourceUUID);
            }
         }
      } else {
         if(logger.isInfoEnabled()) {
            logger.info("No fault detail results are available for resource " + resourceUUID);
         }
      }

      // Always return the default (empty) result if no results were found
      if(result == null) {
         result = new FaultsDetailResult();
      }

      result.setTracer(tracer);

      return result;
   }

   /**
    * Returns the uuid's of the resources that satisfy metricValueConditions and propertyValueConditions.
    */
   public UuidsResult getResourceUuidsByMetricValues(Set<Integer> resourceIds, MetricValueConditions metricValueConditions,
      MetricValueConditions propertyValueConditions) {
      PlatformTracer tracer = newTracer("getResourceUuidsByMetricValues");

      // The evaluator's own tracer is ended and attached as a child, so its time shows apart from
      // the overall call.
      PlatformTracer evaluatorTracer = newTracer("MetricValueConditionEvaluator.evaluate");
      MetricValueConditionEvaluator evaluator = new MetricValueConditionEvaluator(metricValueConditions,
         propertyValueConditions, resourceIds, true);
      Set<UUID> resUuids = evaluator.evaluate();
      tracer.add(evaluatorTracer.end());

      UuidsResult result = new UuidsResult(resUuids);
      result.setTracer(tracer.end());
      return result;
   }

   @Override
   public ResourcePowerStateResult getResourcePowerStates(Map<Integer, UUID> resourceIdUuids,
         Set<PlatformConstants.PowerStateEnum> powerStates) {
      String functionName = "getResourcePowerStates";
      PlatformTracer tracer = newTracer(functionName);
      ResourcePowerStateResult result = null;

      try {
         // Only the ids are used; the UUID values of the map are ignored. A null map passes null
         // ids on to the retriever.
         Set<Integer> resourceIds = (resourceIdUuids != null) ? resourceIdUuids.keySet() : null;
         ResourcePowerStateRetriever retriever = new ResourcePowerStateRetriever(resourceIds, powerStates);
         result = retriever.retrieve();
         // With assertions disabled, a null result fails on the next line with
         // NullPointerException. The catch below then turns that into an error result.
         assert (result != null);
         tracer.add(result.getTracer());
         result.setTracer(tracer);
      } catch (Exception e) {
         LocalizedMsg localizedMsg = LocalizedMsg._tr("%1 failed: %2", functionName, ExceptionUtils.getMessage(e));
         result = new ResourcePowerStateResult(new PlatformError(localizedMsg), tracer);
         logger.error(localizedMsg, e);
      } finally {
         tracer.end();
      }

      return result;
   }

   @Override
   public ResourceHealthResult getCurrentHealthsFromMemory(Set<Integer> resourceIds) {
      String functionName = "getCurrentHealthsFromMemory";
      PlatformTracer tracer = newTracer(functionName);
      ResourceHealthResult result = new ResourceHealthResult();

      Map<Integer, Double> healthValues = new HashMap<Integer, Double>();

      // A null id set throws NullPointerException. Ids with no local cache are left out of the
      // map, not mapped to null.
      for(Integer rid : resourceIds) {

         ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(rid);

         if(resCache != null) {
            healthValues.put(rid, resCache.getHealth());
         }
      }

      result.setResourceHelths(healthValues);
      result.setTracer(tracer.end());
      return result;
   }

   @Override
   public ResourcesStateStatusResult getResourcesStateStatus(Collection<Integer> resources,
         Set<CommonConstants.ResourceStatusEnum> resourceStatusFilter,
         Map<VMConstants.BadgeMetricEnum, ResourceSearchParam.BadgeStates> badgeMetricStateFilter,
         Set<PlatformConstants.PowerStateEnum> powerStateFilter) {
      String functionName = "getResourcesStateStatus";
      PlatformTracer tracer = newTracer(functionName);

      // initialize result sets
      ResourceStatusMap resultStatusMap = (resourceStatusFilter == null ? null : new ResourceStatusMap());
      Set<UUID> badgeResultUuids = (badgeMetricStateFilter == null ? null : new HashSet<UUID>());
      Map<UUID, PlatformConstants.PowerStateEnum> resourcePowerStates = null;

      try {
         // get power state data
         if (powerStateFilter != null) {
            ResourcePowerStateRetriever retriever =
                  new ResourcePowerStateRetriever(resources, powerStateFilter.isEmpty() ? null
                        : powerStateFilter);
            ResourcePowerStateResult powerStateResult = retriever.retrieve();
            resourcePowerStates = powerStateResult.getResourcePowerStates();
         }

         // iterate resource cache if needed
         if (resourceStatusFilter != null || badgeMetricStateFilter != null) {
            ResourceCacheIterator resCacheIterator = new ResourceCacheIterator(resources);

            ResourceCache resourceCache = null;

            while ((resourceCache = resCacheIterator.next()) != null) {
               assert (resourceCache != null);

               if (resourceStatusFilter != null) {
                  ResourceStatusList statusList = resourceCache.getResourceStatusList(resourceStatusFilter);
                  if (statusList != null) {
                     resultStatusMap.put(resourceCache.getResourceId(), statusList);
                  }
               }

               // Only BadgeResourceCache instances can match a badge filter. Other caches never
               // appear in badgeResultUuids, even when UNKNOWN is requested.
               if (badgeMetricStateFilter != null && (resourceCache instanceof BadgeResourceCache)) {
                  BadgeResourceCache badgeResourceCache = (BadgeResourceCache) resourceCache;

                  for (Map.Entry<VMConstants.BadgeMetricEnum, ResourceSearchParam.BadgeStates> badgeMetricStatesEntry : badgeMetricStateFilter
                        .entrySet()) {
                     ResourceSearchParam.BadgeStates badgeStates = badgeMetricStatesEntry.getValue();

                     // A metric mapped to a null or empty state set filters nothing and is
                     // skipped. If every entry is like that, no resource matches and the UUID set
                     // stays empty.
                     if (badgeStates == null || badgeStates.isEmpty()) {
                        continue;
                     }

                     VMConstants.BadgeMetricEnum badgeMetricEnum = badgeMetricStatesEntry.getKey();
                     BadgeAttributeCache badgeAttributeCache =
                           badgeResourceCache.getBadgeAttributeCache(badgeMetricEnum);
                     if (badgeAttributeCache != null) {
                        assert (badgeAttributeCache.getBadgeState() != null);
                        if (badgeStates.contains(badgeAttributeCache.getBadgeState())) {
                           badgeResultUuids.add(badgeResourceCache.getResourceUuid());
                           // Badge metrics are ORed: the first metric whose state is in its
                           // requested set adds the resource, and the remaining metrics are not
                           // checked. Each UUID is added at most once.
                           break; // resource matches one of the metrics, so quit
                        }
                     } else if (badgeStates.contains(BadgeThresholdSettings.BadgeState.UNKNOWN)) { // empty badge cache == unknown
                        badgeResultUuids.add(resourceCache.getResourceUuid());
                        break; // resource matches one of the metrics, so quit
                     }

                  }
               }
            }
         }
      } catch (Exception e) {
         String errorMessage = functionName + " failed: " + e.getMessage();
         logger.error(errorMessage, e);
         tracer.end();
         return new ResourcesStateStatusResult(errorMessage, tracer);
      }

      tracer.end();
      return new ResourcesStateStatusResult(resultStatusMap, resourcePowerStates, badgeResultUuids, tracer);
   }

   @Override
   public ActiveResourceInfoResult getActiveResourceInfo(ActiveResourceInfoParam param) {

      // Use resource retriever to get resource info

      ResourceInfoRetriever resourceRetriever = new ResourceInfoRetriever();

      return resourceRetriever.getResourceInfo(param);
   }

   @Override
   public ActiveResourceInfoResult getActiveResourceInfo(Map<Integer, UUID> resourceIdUuids,
         ActiveResourceInfoParam.ActiveResourceFilter activeResourceFilter,
         ActiveResourceInfoParam.ActiveResourceInfoRequest activeResourceInfoRequest) {

      // Use resource retriever to get resource info

      ResourceInfoRetriever resourceRetriever = new ResourceInfoRetriever();

      // Only the key set is used, so the map must not be null. Its UUID values play no part.
      return resourceRetriever.getResourceInfoForResources(resourceIdUuids.keySet(), activeResourceFilter,
            activeResourceInfoRequest);
   }
}
