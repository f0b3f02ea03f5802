/*
 * Keeps the in-memory analytics state of one monitored resource and runs the checks that incoming
 * data triggers against it. That state covers adapter-instance status rows, metric and property
 * caches, several kinds of events, health attributes and the alert managers. Observations enter
 * through checkThreshold, property changes through checkRule, events through processEvents and
 * processEvent, and statuses through processResourceStatus and updateAdapterInstances; each path
 * advances lastTimestamp and then evaluates alarms. Health and periodic alert evaluation run only
 * between beginCalculation and endCalculation, and endCalculation also runs any deferred metric
 * binding. Every mutation ORs a bit into gemFireDeltaStatusFlag, and toDelta writes only the
 * flagged fields in a fixed order that fromDelta reads back in the same order. The status list and
 * the three event maps are guarded by synchronizing on the collection objects themselves.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.availability.AlarmUtil;
import com.galvarex.alive.availability.AnalyticsAvailabilityChecker;
import com.galvarex.alive.availability.NoDataReceivingEventsHandler;
import com.galvarex.alive.common.PlatformConstants;
import com.galvarex.alive.common.adapter3.MetricData;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.PropertyChanges;
import com.galvarex.alive.common.adapter3.ResourceStatus;
import com.galvarex.alive.common.adapter3.ResourceStatusList;
import com.galvarex.alive.common.computedmetric.CMCallback;
import com.galvarex.alive.common.computedmetric.CMWhereClause;
import com.galvarex.alive.common.dataobject.EventKey;
import com.galvarex.alive.common.dataobject.ForwardData;
import com.galvarex.alive.common.dataobject.NoiseDTObjectInterface;
import com.galvarex.alive.common.dataobject.Observations;
import com.galvarex.alive.common.dataobject.ResourcePropertyValue;
import com.galvarex.alive.common.dataobject.Threshold;
import com.galvarex.alive.common.dataobject.events.AlertBase;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.EventData;
import com.galvarex.alive.common.dataobject.events.FaultEvent;
import com.galvarex.alive.common.dataobject.events.MessageEvent;
import com.galvarex.alive.common.dataobject.events.NotificationEvent;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.alive.common.dt.DTType;
import com.galvarex.alive.common.dt.dtobject.DTObject;
import com.galvarex.alive.common.email.Email;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.alive.controller.ControllerMain;
import com.galvarex.alive.dbaccess.AlarmDistributorServer;
import com.galvarex.alive.dbaccess.AnalyticsDBUtil;
import com.galvarex.alive.dbaccess.AnalyticsFastLoaderCache;
import com.galvarex.alive.dbaccess.loaderdata.LoaderMetricData;
import com.galvarex.alive.dbaccess.loaderdata.LoaderPropertyData;
import com.galvarex.analytics.AdapterTime;
import com.galvarex.analytics.AlertProcessingThread;
import com.galvarex.analytics.AnalyticsConfiguration;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.AnalyticsTimer;
import com.galvarex.analytics.faults.ResourceFaultState;
import com.galvarex.analytics.vm.ComplianceScoreCache;
import com.vmware.statsplatform.persistence.alert.AlertActionResult;
import com.vmware.statsplatform.persistence.alert.AlertData;
import com.vmware.statsplatform.persistence.alert.IAlertDataService;
import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.statsplatform.persistence.util.HVMUtils;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettings;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettingsWrapper;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentPartitionedCache;
import com.vmware.vcops.analytics.api.model.param.ComputedAndSystemMetricsParamWrapper;
import com.vmware.vcops.analytics.api.model.result.ComputedAndSystemMetricsResult;
import com.vmware.vcops.analytics.symptomdef.PolicyBadgeSettingLocalCache;
import com.vmware.vcops.analytics.symptomdef.SymptomDefinitionCache;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.common.AttributeKey;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.analytics.AnalyticsClient;
import com.vmware.vcops.platform.common.analytics.model.param.ResourceStatusParam;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.geode.DataSerializer;
import org.apache.geode.Delta;
import org.apache.geode.InvalidDeltaException;
import org.apache.log4j.Logger;

/**
 * ResourceCache is responsible for cache of resource related data and for processing of data which are related to the resource
 *
 */
public class ResourceCache
    implements Delta, Serializable {

    private static final long serialVersionUID = -7600788869630769382L;

    private static final Logger logger = Logger.getLogger(ResourceCache.class);

    /**
     * A separate named logger, so the diagnostics written when a resource or observation timestamp
     * comes out as 0 can be routed and filtered apart from the class logger.
     */
    private final static Logger zeroTimestampTrackingLogger = Logger.getLogger("ZERO_TIMESTAMP_LOGGER");

    /**
     * Each change flag is a distinct bit of gemFireDeltaStatusFlag. toDelta writes the combined
     * mask first and then one value per set bit, and fromDelta tests the bits in the same order.
     * For example, a rename plus a new last timestamp gives 1 | 32 = 33: the int 33, then the
     * name, then the long.
     */
    protected static final int flagResourceNameChd = 1 << 0;
    protected static final int flagAirStatusesChd = 1 << 1;
    protected static final int flagHealthAttributesChd = 1 << 2;
    protected static final int flagTimestampForAlertsChd = 1 << 3;
    protected static final int flagLastTimestampChd = 1 << 5;
    protected static final int flagAvailabilityStatusChd = 1 << 6;
    protected static final int flagResourceEventsChd = 1 << 7;
    protected static final int flagExternalEventsChd = 1 << 8;
    protected static final int flagAvailabilityEventChd = 1 << 9;
    protected static final int flagFaultEventsChd = 1 << 10;
    protected static final int flagActiveChd = 1 << 11;
    protected static final int flagReloadingChd = 1 << 12;
    /**
     * The highest bit used is 1 << 17, well below the sign bit, so any combination of these flags
     * is a positive int and hasDelta can test it with "> 0".
     */
    protected static final int flagComputedMetricsChd = 1 << 15;
    protected static final int flagProblemAlertMgrChd = 1 << 16;
    protected static final int flagComparisonAlarmMgrChd = 1 << 17;


    /**
     * The int value is what toDelta writes and fromDelta decodes. calculateHealth also stores it
     * in the AVAILABILITY health slot, so DOWN contributes 0, which getOwnHealthAttributes uses to
     * zero the health.
     */
    public static enum AvailabilityStatus {
        UNKNOWN(-1), DOWN(0), UP(1);

        public final int value;

        private AvailabilityStatus(int value) {
            this.value = value;
        }

        /**
         * Linear scan over the three constants. Any int with no match, such as 7 from a corrupt
         * delta, maps to UNKNOWN instead of throwing.
         */
        public static AvailabilityStatus fromInt(int value) {
            for (AvailabilityStatus status : AvailabilityStatus.values()) {
                if (status.value == value) {
                    return status;
                }
            }

            return UNKNOWN;
        }
    }


    /**
     * Passed into checkThreshold and its helpers. In this class only SYSTEM_METRIC changes
     * behaviour: it enables synchronous loading of missing caches, the configurable skip of
     * symptom evaluation and the smart-threshold check.
     */
    public enum MetricType {
        COMMON_METRIC,
        SYSTEM_METRIC,
        SUPER_METRIC,
        BADGE_METRIC,
        GROUP_METRIC,
        GENERIC_CONTAINER_METRIC
    };

    /**
     * Accumulates change bits between deltas and is reset to 0 only after toDelta has written
     * every flagged field. Because it is transient, Java serialization never carries it. It is
     * updated with plain |= from many paths without a common lock.
     */
    protected transient int gemFireDeltaStatusFlag = 0; // the flag that indicates fields that are changed and should be sent with gemFile delta-mechanism

    /**
     * One static power-state registry shared by all instances. The power-off checks look it up by
     * resourceKindKey to learn which metric or property signals power state and which values mean
     * on and off.
     */
    private static ResourcePowerState resourcePowerState = ResourcePowerState.getInstance();

    protected final int resourceId;
    protected final UUID resourceUuid;
    protected String resourceName;
    protected final int monitoringInterval;
    /**
     * Try-lock flag for health, computed-metric and alert calculations. It is read and written
     * only under synchronized(this) in beginCalculation and endCalculation, and the calculate
     * methods assert that it is set.
     */
    protected transient boolean lockedForCalculation;
    /**
     * Holds one ResourceStatus per adapter instance reporting this resource, looked up by the
     * adapter instance id. Every reader and writer synchronizes on this list object. Note that
     * resourcePreloadCompleted and fromDelta replace the reference outright.
     */
    protected ResourceStatusList resourceStatusList;
    protected HealthAttributes healthAttributes;
    /**
     * Aggregated child health values delivered by setComputedAndSystemMetricsResult and read by
     * applyChildHealthAttributes during calculateHealth. It is volatile so the calculating thread
     * sees the latest reference that another thread stored.
     */
    protected transient volatile AggregatableMetrics childHealthAttributes;
    protected final boolean containerResource;

    /**
     * Filled on first use by getBadgeThresholdSettingsForResource from the resource's policy and
     * kept from then on.
     */
    protected BadgeThresholdSettingsWrapper badgeSettings = null;

    protected AttributeCacheMap attributes = new AttributeCacheMap();

    /**
     * The constructor always sets this, yet every accessor still checks for null, logging an error
     * and returning null or an empty collection.
     */
    protected PropertyCacheMap properties = null;

    protected ComputedMetrics computedMetrics;
    /**
     * Wall-clock time of the last evaluation; it only moves forward. A value of 0 makes
     * processAlertsForResource just stamp the time and skip its first cycle.
     */
    protected transient long lastEvaluationTimestamp = 0;
    /**
     * -1 means no alert-processing cycle is running. While computeMaxAdaptersTimestamp has set it
     * to anything else, updateLastTimestamp leaves lastTimestamp alone and property checks run at
     * this alert time.
     */
    protected long timestampForAlerts = -1;

    /**
     * Largest data timestamp seen for the resource, in milliseconds. 0 means none yet, and
     * getLastTimestamp then substitutes the current analytics time.
     */
    protected long lastTimestamp = 0;
    protected AvailabilityStatus availabilityStatus = AvailabilityStatus.UNKNOWN;

    protected final ResourceKindKey resourceKindKey;
    protected final CommonConstants.ResourceKindType resourceKindType;
    protected ProblemAlertManager problemAlertManager;
    /**
     * Internally managed events, keyed by EventKey and wrapped so the watch and cancel wait cycles
     * can be counted. Externally managed non-fault events live in externalEvents, and fault events
     * are grouped by fault state in faultEvents.
     */
    protected Map<EventKey, EventWrapper> resourceEvents = new ConcurrentHashMap<EventKey, EventWrapper>();
    protected Map<EventKey, EventBase> externalEvents = new ConcurrentHashMap<EventKey, EventBase>();
    protected Map<String, Set<FaultEvent>> faultEvents = new ConcurrentHashMap<String, Set<FaultEvent>>();
    /**
     * At most one resource-down availability event, created in processResourceStatus or addEvent
     * and cleared once its wrapper reports that the no-event cycles completed.
     */
    protected EventWrapper availabilityEvent = null;
    protected boolean active = true;
    protected boolean reloading = false;
    protected EventAlarmManager eventAlarmManager = null;
    protected ComparisonSymptomAlarmManager comparisonSymptomAlarmManager = null;
    protected ResourceFaultState resourceFaultState = null;
    /**
     * Created lazily by addToSymptomIdsAssigned; a null value reads as an empty set.
     */
    protected Set<String> symptomIdsAssigned = null;
    /**
     * Metrics whose caches are not loaded yet but that were requested through bindMetric, mapped
     * to their isString flag. Guarded by synchronized(this) and handed off in processBindMetrics.
     */
    transient Map<MetricKey, Boolean> metricsToBind = null;

    /**
     * Transient, so Java deserialization leaves it null because field initializers do not run
     * then. setPoweredOff and cancelAlarmsOnPowerOff both allow for the null.
     */
    private transient AtomicBoolean poweredOff = new AtomicBoolean(false);

    /**
     * @param cache the fast loader cache that holds the pre-loaded alarms thresholds for the resource.
     * it also holds a reference to the previous alarm manager instance.
     * @param prevResourceCache copy the state from the previous alarm manager
     */
    public void loadComparisonSymptomAlarmManager(AnalyticsFastLoaderCache cache, ResourceCache prevResourceCache) {
        // The manager is built in a local variable and published to the field only if preloading
        // succeeds, so other threads never see a half-built condition tree. If preloading fails
        // the field stays null and every comparison-symptom call becomes a no-op.
        assert comparisonSymptomAlarmManager == null;
        ComparisonSymptomAlarmManager tempComparisonMgr = new ComparisonSymptomAlarmManager(this);
        //protect other threads from getting access to partially loaded condition tree. At the end, self is set to point to the manager
        if (tempComparisonMgr.preloadThresholdsAndAlarm(cache, this, prevResourceCache)) {
            comparisonSymptomAlarmManager = tempComparisonMgr;
            if (logger.isDebugEnabled()) {
                logger.debug("ComparisonSymptomAlarmManager created for resource:" + resourceId);
            }
        }
    }


    /**
     * Forwards a received metric to the comparison-symptom manager; it does nothing when no
     * manager was loaded.
     */
    private void markMetricReceivedInComparisonSymptom(MetricKey metric, Integer metricId) {
        if (comparisonSymptomAlarmManager == null) {
            return;
        }
        comparisonSymptomAlarmManager.markMetricReceivedInComparisonSymptom(metric, metricId);
    }

    /**
     * Forwards a metric that has gone stale, as decided by cancelOutdatedAlarms or
     * cancelAlarmsOnPowerOff, to the comparison-symptom manager.
     */
    private void markMetricOutdatedInComparisonSymptom(MetricKey metric, Integer metricId) {
        if (comparisonSymptomAlarmManager == null) {
            return;
        }
        comparisonSymptomAlarmManager.markMetricOutdatedInComparisonSymptom(metric, metricId);
    }

    /**
     * Evaluates the comparison symptoms at the given timestamp; with outdatedOnly set, the manager
     * is asked only about outdated ones. Without a manager it only logs at debug level.
     */
    public void checkComparisonSymptoms(long timestamp, boolean outdatedOnly) {
        if (comparisonSymptomAlarmManager == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("No ComparisonSymptomAlarmManager for resource:" + resourceId);
            }
            return;
        }
        comparisonSymptomAlarmManager.checkComparisonSymptoms(timestamp, outdatedOnly);
    }

    /**
     * @param cache the fast loader cache that holds the pre-loaded alarms thresholds for the resource
     */
    public void loadEventManager(AnalyticsFastLoaderCache cache) {
        // Same publish-after-success pattern as the comparison manager: the event alarm manager is
        // stored only when preloading thresholds and alarms from the fast loader cache succeeds.
        assert eventAlarmManager == null;
        EventAlarmManager tempEventMgr = new EventAlarmManager(resourceId);
        if (tempEventMgr.preloadThresholdsAndAlarm(cache, this)) {
            eventAlarmManager = tempEventMgr;
            if (logger.isDebugEnabled()) {
                logger.debug("EventAlarmManager created for resource:" + resourceId);
            }
        }
    }



    /**
     * Present only for adapter-instance resources. Because it is transient, readObject rebuilds it
     * through initNotSerializableFields after deserialization.
     */
    private transient ErrorStatusChecker errorStatusChecker;

    /**
     * Recreates the transient helpers that default serialization skips. The resource kind type
     * decides whether an error-status checker is needed.
     */
    private void initNotSerializableFields() {
        if (getResourceKindType() == CommonConstants.ResourceKindType.ADAPTER_INSTANCE) {
            errorStatusChecker = new ErrorStatusChecker();
        }
    }

    /**
     * Needs the global AnalyticsMain.analytics to be set, so building a ResourceCache before
     * analytics starts throws. The ProblemAlertManager receives this instance, so it is created
     * last in the constructor.
     */
    private void initAlertManagers() {
        if (AnalyticsMain.analytics == null) {
            throw new RuntimeException(">>>>>>>>>>>>>>>>>>>> ooops");
        }
        this.problemAlertManager = new ProblemAlertManager(this);
    }

    /**
     * Any failure while reading is logged as fatal and swallowed, so the caller gets an instance
     * holding whatever fields were read before the error.
     */
    private void readObject(ObjectInputStream in) throws IOException,
        ClassNotFoundException {
        try {
            in.defaultReadObject();
            initNotSerializableFields();
        }
        catch (Throwable t) {
            logger.fatal("readObject failed: " + t.getMessage(), t);
        }
    }

    /**
     * Write failures are logged as fatal and swallowed, so the caller is not told through an
     * exception.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        try {
            out.defaultWriteObject();
        }
        catch (Throwable t) {
            logger.fatal("writeObject failed: " + t.getMessage(), t);
        }
    }

    /**
     * Copies identity from the parameter. The resource kind key is the shared reference held by
     * AnalyticsEngine, not the parameter's own object. Adapter instances supplied in the parameter
     * seed the status list before the alert managers are created.
     */
    public ResourceCache(ResourceCacheParam param) {
        resourceId = param.resourceId;
        resourceUuid = param.resourceUuid;
        properties = new PropertyCacheMap(resourceId);
        resourceName = param.resourceName;
        resourceKindKey = AnalyticsEngine.getResourceKindKeyReference(param.resourceKindKey);
        resourceKindType = param.resourceKindType;
        if (resourceKindType == CommonConstants.ResourceKindType.ADAPTER_INSTANCE) {
            errorStatusChecker = new ErrorStatusChecker();
        }

        monitoringInterval = param.monitoringInterval;
        healthAttributes = new HealthAttributes(resourceId, param.monitoringHealthAttributes);
        containerResource = param.containerResource;
        lockedForCalculation = false;
        resourceStatusList = new ResourceStatusList();

        computedMetrics = null;
        // ComputedMetrics exists only when there is at least one super metric or computed metric.
        // For example, two super metrics and a null computed list create it, while both lists
        // empty leave computedMetrics null.
        if ((param.superMetrics != null && param.superMetrics.size() > 0) ||
            (param.computedMetrics != null && param.computedMetrics.size() > 0)) {
            computedMetrics = new ComputedMetrics(this, param.superMetrics, param.computedMetrics);
        }
        if (param.adapterInstances != null && !param.adapterInstances.isEmpty()) {
            resourceStatusList.addOrUpdateAll(param.adapterInstances);
        }

        initAlertManagers();
    }

    @Override
    public String toString() {
        return "{"
            + "resName=" + resourceName
            + ", resKind=" + resourceKindKey.resourceKind
            + ", adKind=" + resourceKindKey.adapterKind
            + ", resId=" + resourceId
            + ", resUuid=" + resourceUuid
            + "}";
    }

    public AttributeCacheMap getAttributeCacheMap() {
        return attributes;
    }

    public PropertyCacheMap getPropertyCacheMap() {
        return properties;
    }

    /**
     * Returns references to parents uuids
     * @return
     */
    public Set<UUID> getParentsUuids() {
        // Relationships are not stored in this object; they are read from the engine's
        // relationship cache on each call. Returns null when the resource has no relationship
        // entry.
        RelationshipCache.ResourceRelationshipInfo relationshipInfo = AnalyticsEngine.getRelationshipInfo(resourceUuid);

        return relationshipInfo != null ? relationshipInfo.getParentsUuids() : null;
    }

    /**
     * Returns references to children uuids
     * @return
     */
    public Set<UUID> getChildrenUuids() {
        // Returns null when the resource has no relationship entry, which getDepth, hasChildren
        // and calculateHealth all treat as having no children.
        RelationshipCache.ResourceRelationshipInfo relationshipInfo = AnalyticsEngine.getRelationshipInfo(resourceUuid);

        return relationshipInfo != null ? relationshipInfo.getChildrenUuids() : null;
    }

    /**
     * Returns a read-only view of the live set, not a copy, and does so without locking.
     */
    public Set<String> getSymptomIdsAssigned() {
        if (symptomIdsAssigned == null) {
            return Collections.emptySet();
        }
        return Collections.unmodifiableSet(symptomIdsAssigned);
    }

    /**
     * A null id is rejected because the set is used for membership checks. Repeated ids are simply
     * ignored by the HashSet.
     */
    public void addToSymptomIdsAssigned(String symptomId) {
        if (symptomId == null) {
            throw new IllegalArgumentException("symptomId can not be null");
        }
        if (symptomIdsAssigned == null) {
            symptomIdsAssigned = new HashSet<String>();
        }
        symptomIdsAssigned.add(symptomId);
    }

    /**
     * Returns copy of resource statuses (!)
     * @param statusesOnly
     * @return
     */
    public ResourceStatusList getResourceStatusList(Set<CommonConstants.ResourceStatusEnum> statusesOnly) {
        ResourceStatusList result = null;
        synchronized (resourceStatusList) {
            if (statusesOnly != null && !statusesOnly.isEmpty()) {
                for (ResourceStatus resStatus : resourceStatusList) {
                    if (statusesOnly.contains(resStatus.getStatus())) {
                        if (result == null) {
                            result = new ResourceStatusList();
                        }
                        result.addOrUpdate(resStatus);
                    }
                }
            }
            else {
                result = new ResourceStatusList(resourceStatusList);
            }
        }

        return result;
    }

    /**
     * True as soon as any status is something other than DATA_RECEIVING or OLD_DATA_RECEIVING, so
     * UNKNOWN, COLLECTOR_DOWN or NO_DATA_RECEIVING count as down. An empty list gives false.
     * processAlertsForResource uses this to skip property checks.
     */
    private boolean isAdapterDown() {
        synchronized (resourceStatusList) {
            for (ResourceStatus resStatus : resourceStatusList) {
                if (resStatus.getStatus() != CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_DATA_RECEIVING &&
                    resStatus.getStatus() != CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_OLD_DATA_RECEIVING) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removals are applied before additions, so a request that lists the same adapter instance in
     * both ends with the new status. Only the entries keyed by this resource's id are used from
     * either map.
     */
    public void updateResourceStatuses(ResourceStatusParam param) {
        synchronized (resourceStatusList) {
            if (param.resourceStatusesToRemove != null) {
                List<Integer> adapterInstResources = param.resourceStatusesToRemove.get(resourceId);
                if (adapterInstResources != null) {
                    for (Integer adapterInstResourceId : adapterInstResources) {
                        resourceStatusList.removeStatus(adapterInstResourceId);
                        gemFireDeltaStatusFlag |= ResourceCache.flagAirStatusesChd;
                    }
                }
            }
            if (param.resourceStatusMap != null) {
                ResourceStatusList statusChanges = param.resourceStatusMap.get(resourceId);
                resourceStatusList.addOrUpdateAll(statusChanges);
                gemFireDeltaStatusFlag |= ResourceCache.flagAirStatusesChd;
                afterStatusChange(statusChanges);
            }
        }
    }

    /**
     * Merges the given statuses, marks the list for the next delta and lets an adapter-instance
     * resource update its own error availability.
     */
    public void updateResourceStatuses(ResourceStatusList statusList) {
        synchronized (resourceStatusList) {
            resourceStatusList.addOrUpdateAll(statusList);
            gemFireDeltaStatusFlag |= ResourceCache.flagAirStatusesChd;
            afterStatusChange(statusList);
        }
    }

    /**
     * Only adapter-instance resources carry an error checker. The status is looked up by this
     * resource's own id as the adapter-instance key, that is, the row the adapter instance reports
     * about itself.
     */
    private boolean afterStatusChange(ResourceStatusList resourceStatusList) {
        if (resourceKindType == CommonConstants.ResourceKindType.ADAPTER_INSTANCE && resourceStatusList != null) {
            ResourceStatus status = resourceStatusList.getStatus(resourceId);
            if (status != null) {
                return afterStatusChange(Collections.singletonList(status));
            }
        }
        return false;
    }

    /**
     * The first status whose parent is this resource decides. ERROR means unavailable and any
     * other status means available. The error checker may then raise or cancel an error event
     * through processEvent.
     */
    private boolean afterStatusChange(Collection<ResourceStatus> statusChanges) {
        if (resourceKindType == CommonConstants.ResourceKindType.ADAPTER_INSTANCE &&
            statusChanges != null && !statusChanges.isEmpty()) {
            assert errorStatusChecker != null;
            for (ResourceStatus statusChange : statusChanges) {
                if (statusChange.getParentResourceId() != null && statusChange.getParentResourceId().intValue() == resourceId) {
                    boolean isAvailable = statusChange.getStatus() != CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_ERROR;
                    return errorStatusChecker.setAvailability(isAvailable);
                }
            }
        }
        return false;
    }

    /**
     * Identity is the integer resource id alone, consistent with hashCode, so two instances for
     * the same resource (for example a reload and its predecessor) are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ResourceCache) {
            ResourceCache other = (ResourceCache) obj;
            return this == other || (resourceId == other.getResourceId());
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return resourceId;
    }

    public int getDepth() {
        return getDepth(new HashSet<ResourceCache>());
    }

    /**
     * Only direct children count, so the result is 0 without children and 1 with them. The visited
     * set is emptied again before returning.
     */
    public int getDepth(Set<ResourceCache> visited) {
        visited.add(this);
        // only direct children are taken into account
        int depth = getChildrenUuids() == null ? 0 : 1;
        visited.remove(this);
        return depth;
    }

    public AttributeCache getExistingAttributeCache(Integer attributeId) {
        return attributes.get(attributeId);
    }

    public AttributeCache getExistingAttributeCache(MetricKey metricKey) {
        return attributes.get(metricKey);
    }

    /**
     * When a previous instance exists, its health, timestamps and status list are carried over.
     * The status list reference is assigned, not copied, so both instances share it. The flags
     * make the next delta ship those fields. With no predecessor, the seeded statuses are pushed
     * into the error checker instead.
     */
    public void resourcePreloadCompleted(ResourceCache prevResourceCache, Boolean isHistoricMode) {
        if (prevResourceCache != null) {
            // A freshly preloaded instance must not have seen data yet, otherwise copying the
            // predecessor's timestamp could move the clock backward.
            assert lastTimestamp == 0;
            healthAttributes.init(prevResourceCache.healthAttributes);
            childHealthAttributes = prevResourceCache.childHealthAttributes;
            lastTimestamp = prevResourceCache.lastTimestamp;
            lastEvaluationTimestamp = prevResourceCache.lastEvaluationTimestamp;
            resourceStatusList = prevResourceCache.resourceStatusList;
            gemFireDeltaStatusFlag |= (flagAirStatusesChd | flagHealthAttributesChd | flagLastTimestampChd);

            applyPreviousAlarmsAndAlerts(prevResourceCache);

            // Aggregated results move over only when both instances define computed metrics, so a
            // resource that lost all of them starts without results.
            if (computedMetrics != null && prevResourceCache.computedMetrics != null) {
                computedMetrics.setComputedMetricsResult(prevResourceCache.computedMetrics.getAggregatedMetrics());
                gemFireDeltaStatusFlag |= flagComputedMetricsChd;
            }
        }
        if (prevResourceCache == null) {
            afterStatusChange(resourceStatusList);
        }
    }

    /**
     * Carries alarm state across a reload by matching caches on metric key: metric alarms and
     * intervals, symptom-based property alarms, all resource-level events, problem alerts and
     * comparison-symptom alarms. Caches with no counterpart in the previous instance start clean.
     */
    public void applyPreviousAlarmsAndAlerts(ResourceCache prevResourceCache) {
        if (prevResourceCache != null) {
            for (AttributeCache attributeCache : attributes.values()) {
                AttributeCache prevAttributeCache = prevResourceCache.getAttributeCache(attributeCache.getMetricKey());
                if (prevAttributeCache != null) {
                    attributeCache.applyPreviousAlarms(prevAttributeCache);
                    attributeCache.applyPreviousInterval(prevAttributeCache);
                }
            }
            for (PropertyCache propertyCache : properties.getSymptomBasedProperties()) {
                PropertyCache prevPropertyCache = prevResourceCache.getPropertyCache(propertyCache.getMetricKey());
                if (prevPropertyCache != null) {
                    propertyCache.applyPreviousAlarms(prevPropertyCache);
                }
            }
            // Add all events of the previous resource object to this one.
            Collection<EventBase> events = prevResourceCache.getResourceExternalEvents();
            if (events != null) {
                for (EventBase event : events) {
                    if (event != null) {
                        addEvent(event);
                    }
                }
            }
            ProblemAlertManager prevProblemAlertManager = prevResourceCache.problemAlertManager;
            // problemAlertManager is always set by the constructor, so it is dereferenced here
            // without a null check.
            boolean changed = problemAlertManager.applyPreviousAlerts(prevProblemAlertManager);
            if (changed) {
                setProblemAlertMgrChdFlag();
            }
            ComparisonSymptomAlarmManager prevComparisonSymptomAlarmManager = prevResourceCache.comparisonSymptomAlarmManager;
            if (comparisonSymptomAlarmManager != null && prevComparisonSymptomAlarmManager != null) {
                changed = comparisonSymptomAlarmManager.applyPreviousAlarms(prevComparisonSymptomAlarmManager);
                if (changed) {
                    setComparisonAlarmMgrChdFlag();
                }
            }
        }
    }

    /**
     * Reuses a cache that is already loaded. Otherwise it asks AnalyticsDBUtil to build one from
     * the loader data and the previous instance. The load counter is bumped only when the resource
     * is reloading itself (this == prevResourceCache).
     */
    public AttributeCache preloadAttributeCache(ResourceCache prevResourceCache, LoaderMetricData attributeData, AnalyticsFastLoaderCache cache) {
        AttributeCache attributeCache = attributes.get(attributeData.getMetricKey());
        if (attributeCache == null) {
            attributeCache = AnalyticsDBUtil.preloadAttributeCache(this, prevResourceCache, attributeData, cache);
            if (attributeCache != null) {
                attributes.add(attributeCache);
                if (this == prevResourceCache) {
                    AnalyticsFastLoaderCache.Statistics.incrementNumberOfLoadedAttributeCaches(1, false);
                }
            }
        }
        return attributeCache;
    }

    /**
     * Delegates expiry to the cache map, passing this instance so the map can act on the resource
     * while removing caches older than expTime.
     */
    public AttributeCacheMap.RemovedAttributeCachesResult removeExpiredAttributeCaches(long expTime) {
        return attributes.removeExpiredAttributeCaches(this, expTime);
    }

    /**
     * Passes lastTimestamp so the property map can judge the lookup against the resource's current
     * data time.
     */
    public PropertyCache getPropertyCache(MetricKey property) {
        if (properties == null) {
            logger.error("Property cache map null in resource cache of resourceId:" + resourceId);
            return null;
        }
        return properties.get(property, lastTimestamp, false);
    }

    public Map<MetricKey, PropertyCache> getPropertyCaches(Set<AttributeKey> attrKeys, Set<MetricKey> propertyKeys) {
        if (properties == null) {
            logger.error("Property cache map null in resource cache of resourceId:" + resourceId);
            return null;
        }
        return properties.get(attrKeys, propertyKeys, lastTimestamp);
    }

    /**
     * A null or empty key set short-circuits to an empty list without touching the map.
     */
    public Collection<PropertyCache> getPropertyCaches(Set<MetricKey> propertyKeys) {
        if (properties == null) {
            logger.error("Property cache map null in resource cache of resourceId:" + resourceId);
            return Collections.emptyList();
        }
        if (propertyKeys == null || propertyKeys.isEmpty()) {
            return Collections.emptyList();
        }
        return properties.get(propertyKeys, lastTimestamp);
    }

    /**
     * Symptom-based property caches are kept in the main map; compare preloadPropertyCacheInLRU,
     * which uses the separate LRU area.
     */
    public PropertyCache preloadSymptomBasedPropertyCache(ResourceCache prevResourceCache, LoaderPropertyData propertyData, AnalyticsFastLoaderCache cache) {
        if (properties == null) {
            logger.error("Property cache map null in resource cache of resourceId:" + resourceId);
            return null;
        }
        MetricKey property = propertyData.getProperty();
        PropertyCache propertyCache = properties.getSymptomBasedPropertyCache(property);
        if (propertyCache == null) {
            propertyCache = AnalyticsDBUtil.preloadPropertyCache(this, prevResourceCache, propertyData, cache);
            if (propertyCache != null) {
                properties.add(propertyCache);
                if (this == prevResourceCache) {
                    AnalyticsFastLoaderCache.Statistics.incrementNumberOfLoadedPropertyCaches(1, false);
                }
            }
        }
        return propertyCache;
    }

    /**
     * The lookup checks only the cached area and a newly built cache goes into the LRU, so a
     * property loaded this way can later be evicted.
     */
    public PropertyCache preloadPropertyCacheInLRU(ResourceCache prevResourceCache, LoaderPropertyData propertyData, AnalyticsFastLoaderCache cache) {
        if (properties == null) {
            logger.error("Property cache map null in resource cache of resourceId:" + resourceId);
            return null;
        }
        MetricKey property = propertyData.getProperty();
        PropertyCache propertyCache = properties.getFromCacheOnly(property);
        if (propertyCache == null) {
            propertyCache = AnalyticsDBUtil.preloadPropertyCache(this, prevResourceCache, propertyData, cache);
            if (propertyCache != null) {
                properties.addToLRU(propertyCache);
                if (logger.isDebugEnabled()) {
                    logger.debug("Property cache created in LRU for property:" + propertyData.getProperty().toString() +
                    " resId:" + resourceId);
                }
            }
        }
        return propertyCache;
    }

    /**
     * Collects active alarms from metric caches (system metrics skipped unless requested), active
     * internal events, and external events except those of classes 5 and 10. Fault events and the
     * availability event are not part of this result.
     */
    public Collection<EventBase> getActiveAnalyticalAlarms(boolean includeSystemAttributes) {
        Collection<EventBase> alarms = new ArrayList<EventBase>();
        for (AttributeCache attributeCache : attributes.values()) {
            if (!includeSystemAttributes && AnalyticsEngine.isSystemAttribute(attributeCache.getAttributeId())) {
                continue; // to make it faster. Otherwise it needs to iterate over all events inside attr cache, if attrCache is system metric
            }
            attributeCache.getActiveAnalyticalAlarms(alarms);
        }
        synchronized (resourceEvents) {
            for (EventWrapper eventWrapper : resourceEvents.values()) {
                if (eventWrapper.isEventActive()) {
                    EventBase event = eventWrapper.getEvent();
                    alarms.add(event);
                }
            }
        }
        synchronized (externalEvents) {
            for (EventBase event : externalEvents.values()) {
                if(event.getEventClass() != 5 &&
                   event.getEventClass() != 10) {
                    alarms.add(event);
                }
            }
        }
        return alarms;
    }

    /**
     * Returns the raw value, including 0 when no data has arrived; compare getLastTimestamp.
     */
    public long getLastDataTimestamp() {
        return lastTimestamp;
    }
    /**
     * Substitutes the current analytics time when no data has arrived, so callers always get a
     * usable time. Use getLastDataTimestamp to tell "no data" apart.
     */
    public long getLastTimestamp() {
        if (lastTimestamp == 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("Resource last timestamp is 0, return analytics current time.");
            }
            return AnalyticsTimer.getCurrentTimeInMillis();
        }
        return lastTimestamp;
    }

    public long getLastEvaluationTimestamp() {
        return lastEvaluationTimestamp;
    }

    /**
     * Having no problem alert manager counts as success, so processEvent does not log a failure
     * for such resources.
     */
    public boolean manageAlerts() {
        assert resourceKindKey != null;

        if (problemAlertManager != null) {
            return problemAlertManager.manage();
        } else {
            return true;
        }
    }

    /**
     * Passes true to the manager so compliance alerts are saved whatever external alert plugins
     * are configured.
     */
    public void manageComplianceProblemAlerts() {
        if (problemAlertManager != null) {
            problemAlertManager.manageAlerts(true); // save compliance alerts, no matter what kind of external alerts plugins
        }
    }

    /**
     * Sized at ten slots per fault group up front. It reads the groups without locking faultEvents
     * and returns a new set, so callers may change it.
     */
    public Set<EventBase> getActiveFaultAlarms() {
        Set<EventBase> alarms = new HashSet<EventBase>(10 * faultEvents.size());
        for (Set<FaultEvent> faultEventSet : faultEvents.values()) {
            alarms.addAll(faultEventSet);
        }

        return alarms;
    }

    /**
     * Takes the newest timestamp from observations. Only if none is found does it look at property
     * changes, and only if those also yield 0 does it look at event start dates. With observations
     * at 100 and 250, the result is 250 whatever the properties hold; with nothing at all,
     * collectorTimestamp is used.
     */
    public long updateLastTimestamp(ForwardData forwardData, long collectorTimestamp) {
    	long maxTimeStamp = 0;
    	//#1. Inspect Observations
    	Observations observation = forwardData.getObservations();
    	if (observation != null) {
    		for (int i = 0; i < observation.timestamps.length; i++) {
    			if (maxTimeStamp < observation.timestamps[i]) {
    				maxTimeStamp = observation.timestamps[i];
    			}
    		}
    	}

    	//#2. Inspect Property Changes
    	if (maxTimeStamp == 0) {
	    	PropertyChanges propertyChanges = forwardData.getPropertyChanges();
	    	if (propertyChanges != null) {
	    		Map<MetricKey, MetricData> propdata = propertyChanges.getPropertyData();

	    	    // Property data is expected whenever a PropertyChanges object is present; null
	    	    // values inside the map are skipped.
	    	    for (Map.Entry<MetricKey, MetricData> entry : propdata.entrySet()) {
	    	        MetricData md = entry.getValue();
	    	        if (md != null && maxTimeStamp < md.getTimestamp()) {
	    	        	maxTimeStamp = md.getTimestamp();
	    	        }
	    	     }
	    	}

    		//#3. Inspect Events
	    	if (maxTimeStamp == 0) {
		    	EventData eventData = forwardData.getEventData();
		    	if (eventData != null) {
		    		for (EventBase event : eventData.getEvents()) {
	    	    		if (maxTimeStamp < event.getStartDate()) {
	    	    			maxTimeStamp = event.getStartDate();
	    	    		}
		    		}
		    	}
	    	}
    	}

    	// A result of 0 means the resource still has no data time even after this batch, so
    	// diagnostics go to the dedicated logger, including whether any observations came at all.
    	long lastTs = updateLastTimestamp(maxTimeStamp != 0 ? maxTimeStamp : collectorTimestamp);
    	if (lastTs == 0) {
    	    zeroTimestampTrackingLogger.error("Updated time for resource " + this.resourceId + " is 0. The collection timestamp for resource is " + collectorTimestamp +
    	        ". Max timestamp is " + maxTimeStamp + ". lastTimestamp is " + this.lastTimestamp + ". ");
    	    if (observation == null) {
                zeroTimestampTrackingLogger.error("No observations found for the resource " + this.resourceId + ".");
    	    } else {
                zeroTimestampTrackingLogger.error(observation.size() + " observations found for resource " + this.resourceId + ".");
    	    }
    	}

    	return lastTs;
    }

    /**
     * Inside an alert-processing cycle this returns lastTimestamp unchanged and does not touch the
     * evaluation time either. Otherwise the timestamp only moves forward. A jump over 45 minutes
     * (2,700,000 ms) is logged: going from 1,000,000 to 4,000,000 logs a diff of 50 minutes.
     */
    private long updateLastTimestamp(long timeStamp) {
        if (isAlertProcessingThread()) {
            return lastTimestamp;
        }
        if (timeStamp > lastTimestamp) {
        	if (logger.isInfoEnabled() &&
        		lastTimestamp != 0) {
        		long diff = timeStamp - lastTimestamp;
        		if (diff > 45*60*1000) {
        			logger.info("Large increase in the last timestamp of resource: " + resourceId + ",new:" + timeStamp + ",prev:" + lastTimestamp + ",diff:" + diff/(60*1000));
        		}
        	}
        	lastTimestamp = timeStamp;

            gemFireDeltaStatusFlag |= flagLastTimestampChd;
        }

        //also update lastEvaluation timestamp
        updateLastEvaluationTimestamp(AnalyticsTimer.getCurrentTimeInMillis());
        return lastTimestamp;
    }

    /**
     * Keeps the evaluation time monotonic. The parameter shadows the field, hence the explicit
     * this references.
     */
    private long updateLastEvaluationTimestamp(long lastTimestamp) {
        if (this.lastEvaluationTimestamp < lastTimestamp) {
            this.lastEvaluationTimestamp = lastTimestamp;
        }
        return this.lastEvaluationTimestamp;
    }

    /**
     * Routes the event by two tests: value event or not, then managed externally or internally.
     * Alerts are managed after every non-null event even when processing failed, and the result is
     * true only if both steps succeed. A null event returns true and manages nothing.
     */
    public boolean processEvent(EventBase event) {
        boolean result = true;

        if (event != null) {
            if (event instanceof ValueEvent) {
                if (event.isManagedExternally()) {
                    result = processExternalValueEvent((ValueEvent) event);
                } else {
                    result = processInternalValueEvent((ValueEvent) event);
                }

            }
            else {
                if (event.isManagedExternally()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(event.getMessageInfo() + ": resId = " + event.getResId() + ", event is set to process as an external event");
                    }
                    result = processExternalEvent(event);
                }
                else {
                    result = processInternalEvent(event);
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("manageAlerts for event msg: " + event.getMessageInfo() + ": resId = " + event.getResId());
            }

            boolean manageResult = this.manageAlerts();
            if (manageResult != true) { //there can be cases like dashboards are saving, if alert cannot be saved,
                                        //it is normal, and we can catch it again later
                logger.error("Failed to manage alert for event msg: " + event.getMessageInfo() + ": resId = " + event.getResId());
            }
            result = result & manageResult;
        }

        return result;
    }

    /**
     * Applies one of four status actions to the given adapter instances. ADD creates rows with a
     * null status; the two down updates only change rows that already exist and log the rest;
     * REMOVE flags a change only if something was removed. Actions that require it then recompute
     * availability and health.
     */
    public void updateAdapterInstances(Set<Integer> airIds, CommonConstants.StatusActionTypeEnum type, boolean forceRecalculate) {
        if (airIds != null && !airIds.isEmpty()) {
            synchronized (resourceStatusList) {
                if (type.equals(CommonConstants.StatusActionTypeEnum.ADD)) {
                    for (Integer airId : airIds) {
                        ResourceStatus rs = new ResourceStatus(resourceId, airId, null);
                        resourceStatusList.addOrUpdate(rs);
                        gemFireDeltaStatusFlag |= ResourceCache.flagAirStatusesChd;
                    }
                }
                else if (type.equals(CommonConstants.StatusActionTypeEnum.COLLECTOR_DOWN_UPDATE)) {
                    for (Integer airId : airIds) {
                        //update collector down status, not delete it
                        ResourceStatus rs = resourceStatusList.getStatus(airId);
                        if (rs != null) {
                            rs.setStatus(CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_COLLECTOR_DOWN);
                            gemFireDeltaStatusFlag |= ResourceCache.flagAirStatusesChd;
                        }
                        else {
                            logger.error("COLLECTOR_DOWN_UPDATE: airStatuses does not contain airId=" + airId);
                        }
                    }
                }
                else if (type.equals(CommonConstants.StatusActionTypeEnum.COLLECTOR_RESOURCE_DOWN_UPDATE)) {
                    for (Integer airId : airIds) {
                        //update adapter down status, not delete it
                        //although its name is COLLECTOR_RESOURCE_DOWN_UPDATE,
                        //the actual status will change to RESOURCE_STATUS_DOWN
                        ResourceStatus rs = resourceStatusList.getStatus(airId);
                        if (rs != null) {
                            rs.setStatus(CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_DOWN);
                            gemFireDeltaStatusFlag |= ResourceCache.flagAirStatusesChd;
                        }
                        else {
                            logger.error("COLLECTOR_RESOURCE_DOWN_UPDATE: airStatuses does not contain airId=" + airId);
                        }
                    }
                }
                else if (type.equals(CommonConstants.StatusActionTypeEnum.REMOVE)) {
                    for (Integer airId : airIds) {
                        if (resourceStatusList.removeStatus(airId)) {
                            gemFireDeltaStatusFlag |= ResourceCache.flagAirStatusesChd;
                        }
                    }
                }

                // The new aggregate lands in availabilityStatus, while getAvailability still
                // returns the value stored at the last health calculation. If that was 1.0 (UP)
                // and the resource is now DOWN (0), they differ and health is recomputed and
                // saved. When another calculation holds the lock, the recomputation is skipped.
                if (type.isRecalculationRequired()) {
                    updateAvailabilityStatus();
                    Double oldAvailability = getAvailability();
                    if (forceRecalculate ||
                        (oldAvailability != null && oldAvailability.intValue() != availabilityStatus.value)) {
                        long timestamp = AnalyticsTimer.getCurrentTimeInMillis();
                        if (beginCalculation(timestamp)) {
                            try {
                                logger.info("RECALCULATE HEALT: availability changed resourceId=" + resourceId);
                                Observations healthObservations = calculateHealth(timestamp);
                                assert healthObservations != null;
                                if (healthObservations.size() > 0) {
                                    try {
                                        AnalyticsMain.analytics.getFsdbClient().saveObservations(resourceId, healthObservations);
                                    }
                                    catch (Exception e) {
                                        logger.error("Could not save health observations: " + e.getMessage(), e);
                                    }
                                }
                            }
                            finally {
                                endCalculation();
                            }
                        }
                    }
                    else {
                        logger.debug("DO NOT RECALCULATE HEALT: availability the same resourceId=" + resourceId);
                    }
                }
            }
        }
    }

    /**
     * Reports whether a status row exists for this adapter instance, whatever the status is.
     */
    public boolean isKnownAIR(Integer airId) {
        boolean exist = false;
        synchronized (resourceStatusList) {
            exist = resourceStatusList.getStatus(airId) != null;
        }
        return exist;
    }

    /**
     * Handles a status report from one adapter instance. DOWN may raise the single resource-down
     * event. NO_DATA_RECEIVING appends a new event to the same EventData instead of processing it
     * here. Any other status counts as receiving and may append a cancellation for an existing
     * no-data event. Then the status is stored and availability recomputed.
     */
    public void processResourceStatus(EventData eventData, long timestamp, int adapterInstanceId) {
        ResourceStatus resourceStatus = null;
        boolean isReceivingData = false;
        if (eventData != null) {
            resourceStatus = eventData.getStatus();
            if (resourceStatus != null) {
                if (resourceStatus.getStatus() == CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_DOWN) { //error message for resource 
                    // When the controller property enables it, the no-data-receiving handler is
                    // told that the adapter went down, before any down alert is considered.
                    if (ControllerMain.controller.getProperties().isEnableNdrArdResconfCleanup()) {
                        NoDataReceivingEventsHandler noDataReceivingEventsHandler = AnalyticsEngine.getNoDataReceivingEventsHandler();
                        noDataReceivingEventsHandler.handleAdapterDownEvent(eventData.getResourceId());
                    }
                    if (eventData.isGenerateDownAlert()) {
                        EventBase newEvent = createResourceDownEvent(resourceStatus.getLocalizedMessage().toString(), timestamp);
                        if (availabilityEvent == null) {
                            if (logger.isInfoEnabled()) {
                                logger.info("Create resource down event for resource=" + resourceName + ", resourceId=" + resourceId +
                                    ", resourceKindKey=" + resourceKindKey);
                            }
                            availabilityEvent = new EventWrapper(newEvent);
                            availabilityEvent.processEvent(newEvent);
                            gemFireDeltaStatusFlag |= flagAvailabilityEventChd;
                        }
                        else {
                            EventBase existingEvent = availabilityEvent.getEvent();
                            // An identical down event needs no action. A different one, such as a
                            // new message, cancels the old wrapper with one no-event cycle (its
                            // cancel wait cycle is 1) and starts a fresh wrapper.
                            if (!existingEvent.equals(newEvent)) {
                                if (logger.isInfoEnabled()) {
                                    logger.info("Recreate resource down event for resource=" + resourceName + ", resourceId=" + resourceId +
                                        ", resourceKindKey=" + resourceKindKey);
                                }
                                assert existingEvent.getCancelWaitCycle() == 1;
                                availabilityEvent.processNoEvent(timestamp);
                                availabilityEvent = new EventWrapper(newEvent);
                                availabilityEvent.processEvent(newEvent);
                                gemFireDeltaStatusFlag |= flagAvailabilityEventChd;
                            }
                            // else - nothing to do
                        }
                    }
                    else { //generateAlarm flag is not set
                        if (logger.isInfoEnabled()) {
                            logger.info("Resource " + resourceName + ", resourceId=" + resourceId +
                                ", resourceKindKey=" + resourceKindKey + " is down, generateDownAlert flag is not set.");
                        }
                    }
                }
                else { //process adapter instance status
                    if (resourceStatus.getStatus() == CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_NO_DATA_RECEIVING) {
                        // if NoDataReceiving Event is enabled, generate this event
                        AnalyticsConfiguration config = AnalyticsMain.analytics.getAnalyticsConfiguration();
                        if (config.isNoDataReceivingAlertEnabled()) {
                            // The status passed in must come from the adapter instance named by
                            // adapterInstanceId, since the event text is built from that id.
                            assert adapterInstanceId == resourceStatus.getParentResourceId();
                            EventBase newEvent = createNoDataReceivingEvent(adapterInstanceId, resourceStatus.getParentResourceName(), timestamp);
                            eventData.addEvent(newEvent);
                            if (logger.isInfoEnabled()) {
                                logger.info("Creating new event for resource=" + resourceName + ", resourceId=" + resourceId + ", resourceKindKey=" + resourceKindKey + ", event=" + newEvent.getMessageInfo());
                            }
                        }
                    }
                    else { //receiving data now
                        isReceivingData = true;
                        // Skips rebuilding the event when there are no external events that could
                        // match.
                        if (externalEvents.size() > 0) {
                            String adapterInstanceName;
                            synchronized (resourceStatusList) {
                                ResourceStatus status = resourceStatusList.getStatus(adapterInstanceId);
                                // The name is taken from the stored status row, falling back to
                                // "", so that the rebuilt message matches the one used when the
                                // event was raised.
                                adapterInstanceName = status != null ? status.getParentResourceName() : "";
                            }
                            EventBase eventToCancel = createNoDataReceivingEvent(adapterInstanceId, adapterInstanceName, timestamp);
                            // A cancellation goes out only when a key built from the rebuilt event
                            // is already present in externalEvents. The cancel date marks it as a
                            // cancel when processExternalEvent later sees it.
                            if (externalEvents.containsKey(new EventKey(eventToCancel))) {
                                eventToCancel.setCancelDate(timestamp);
                                eventData.addEvent(eventToCancel);
                                if (logger.isInfoEnabled()) {
                                    logger.info("Canceling existing event for resource=" + resourceName + ", resourceId=" + resourceId + ", resourceKindKey=" + resourceKindKey + ", event=" + eventToCancel.getMessageInfo());
                                }
                            }
                        }
                    }
                }
            }
            else {
                logger.fatal("resourceStatus can not be null in EventData");
            }
        }
        // The new status is stored only after the branches above, so they still saw the previous
        // row for this adapter instance. Availability is then recomputed across all rows under the
        // same lock.
        synchronized (resourceStatusList) {
            if (resourceStatus != null) {
                resourceStatusList.addOrUpdate(resourceStatus);
                gemFireDeltaStatusFlag |= ResourceCache.flagAirStatusesChd;
                afterStatusChange(Collections.singleton(resourceStatus));
            }
            //after statuses are updated across all collectors
            updateAvailabilityStatus();
        }

        // The down event ends only when this report is a receiving one and the aggregate is not
        // DOWN, so one healthy adapter instance cannot cancel it while another still reports DOWN
        // or ERROR.
        if (availabilityEvent != null && isReceivingData && availabilityStatus != AvailabilityStatus.DOWN) { //receiving data now and aggregated status is not DOWN
            if (logger.isInfoEnabled()) {
                logger.info("Canceling availability event for resource=" + resourceName + ", resourceId=" + resourceId +
                    ", resourceKindKey=" + resourceKindKey);
            }
            // The wrapper is dropped only when processNoEvent reports the cancel wait cycles
            // complete; the flag is set either way because the wrapper's state changed.
            if (availabilityEvent.processNoEvent(timestamp)) {
                availabilityEvent = null;
            }
            gemFireDeltaStatusFlag |= flagAvailabilityEventChd;
        }
    }

    /**
     * The message text starts with the same phrase that processExternalEvent searches for in order
     * to involve the no-data-receiving handler. Marking the event managed externally routes it
     * through that external path.
     */
    private EventBase createNoDataReceivingEvent(int adapterInstanceId, String adapterInstanceName, long timestamp) {
        String errorString = "Not receiving data from adapter instance " + adapterInstanceId + ":" + adapterInstanceName;
        MessageEvent newEvent = new MessageEvent(resourceId, 3, 9, timestamp);
        newEvent.setNotificationMessage(errorString);
        newEvent.setUpdateDate(timestamp);
        newEvent.setType(2);
        newEvent.setState(1);
        newEvent.setCriticality(4); //critical
        newEvent.setWatchWaitCycle(1);
        newEvent.setCancelWaitCycle(1);
        newEvent.setManagedExternally(true);
        return newEvent;
    }

    /**
     * Built with a one-cycle watch and cancel wait, so a single report raises it and a single
     * no-event cycle ends it.
     */
    private EventBase createResourceDownEvent(String errorMessage, long timestamp) {
        MessageEvent newEvent = new MessageEvent(resourceId, 9, 3, timestamp);
        newEvent.setNotificationMessage("Resource is down. " + ((errorMessage != null) ? errorMessage : ""));
        newEvent.setUpdateDate(timestamp);
        newEvent.setType(2);
        newEvent.setState(1);
        newEvent.setCriticality(4); //critical
        newEvent.setWatchWaitCycle(1);
        newEvent.setCancelWaitCycle(1);
        return newEvent;
    }

    /**
     * Aggregates all status rows into one availability. ERROR or DOWN gives DOWN at once. An
     * unknown-type status (COLLECTOR_DOWN, UNKNOWN or NO_DATA_RECEIVING) from the resource's own
     * adapter instance, or from any row when none is identified as its own, gives UNKNOWN and
     * blocks UP afterwards. Receiving rows give UP otherwise.
     */
    private void updateAvailabilityStatus() {
        AvailabilityStatus newStatus = availabilityStatus;
        boolean unknown = false;
        boolean hasStartedParents = false;//whether there are any parent for this resource's adapter instance

        //#availability should be calculated only for ITS OWN adapter instance
        //#two cases:
        //1. resource belongs to its own adapter instance (e.g. any adapter resource)
        //2. resource does not belong to its own adapter instance (e.g. group resource)
        ResourceStatus statusByOwnAdapterInstance = getResourceStatusByOwnAdapterInstance();

        // Callers hold the resourceStatusList lock. A row with a status matching none of the tests
        // leaves the previous value in place, since newStatus starts from availabilityStatus.
        for (ResourceStatus st : resourceStatusList) {
            if (st.getStatus() == CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_NO_PARENT_MONITORING) {
                continue;
            }
            hasStartedParents = true;
            if (st.getStatus() == CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_DOWN ||
                st.getStatus() == CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_ERROR) {
                newStatus = AvailabilityStatus.DOWN;
                break;
            } else if (!unknown &&
            		  (st.getStatus() == CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_COLLECTOR_DOWN ||
                	   st.getStatus() == CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_UNKNOWN ||
                	   st.getStatus() == CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_NO_DATA_RECEIVING) &&
                	  (statusByOwnAdapterInstance == null || statusByOwnAdapterInstance == st)) {
                newStatus = AvailabilityStatus.UNKNOWN;
                unknown = true; //can not set availability up if at least one parent monitoring is unknown
            }
            // Order matters only through the sticky flag. With [DATA_RECEIVING from A,
            // NO_DATA_RECEIVING from the own instance B], UP is set and then overwritten by
            // UNKNOWN; in reverse order UNKNOWN is set first and UP is blocked. If B's row were
            // from another adapter kind, the result would be UP.
            if (!unknown && (st.getStatus() == CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_DATA_RECEIVING
                             || st.getStatus() == CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_OLD_DATA_RECEIVING
                             )) {
                newStatus = AvailabilityStatus.UP;
            }
        }
        // An empty list, or one where every row is NO_PARENT_MONITORING, ends as UNKNOWN.
        if (!hasStartedParents) { //when all parents has NO_PARENT_MONITORING status
            newStatus = AvailabilityStatus.UNKNOWN;
        }
        availabilityStatus = newStatus;

        gemFireDeltaStatusFlag |= ResourceCache.flagAvailabilityStatusChd;
    }

    /**
     * Static cache from adapter-instance resource id to its adapter kind, shared by all resources.
     * The shown code only adds entries.
     */
    private final static Map<Integer, String> aiResourceAdapterKinds = new ConcurrentHashMap<Integer, String>();
    
    /**
     * Finds the status row whose adapter instance has the same adapter kind as this resource,
     * compared without case. Only lists with more than one row are searched, so a single-row list
     * returns null and updateAvailabilityStatus then treats every row as relevant.
     */
    private ResourceStatus getResourceStatusByOwnAdapterInstance() {
        if (resourceStatusList.size() > 1) {
            //WARNING - this code may be called frequently and is has to be performant 
            for (ResourceStatus st : resourceStatusList) {
                Integer aiResID = st.getParentResourceId();
                if (aiResID != null) {
                    String aiAdapterKind = aiResourceAdapterKinds.get(aiResID);
                    
                    // Adapter kinds are resolved through the local resource data cache and
                    // memoized. Failed lookups are not memoized, so they are retried on later
                    // calls.
                    if (aiAdapterKind == null) {
                        IResourceDataCachingService rs = 
                            AnalyticsMain.analytics.getDataServiceContainer().getLocalResourceDataCachingService();
                        
                        com.vmware.statsplatform.persistence.cache.ResourceCache cache = 
                            rs != null ? rs.getResourceCache() : null;
                        
                        if (cache != null) {
                            CachedResourceData crd = cache.getCachedResData(st.getParentResourceId(), false);
                            if (crd != null) {
                                ResourceKey aiResKey = crd.getResourceKey();
                                
                                if (aiResKey != null && aiResKey.getAdapterKind() != null) {
                                    aiAdapterKind = aiResKey.getAdapterKind();
                                    aiResourceAdapterKinds.put(st.getParentResourceId(), aiAdapterKind);
                                }
                            }
                        }
                    }
                    
                    if (aiAdapterKind != null) {
                        if (aiAdapterKind.equalsIgnoreCase(getAdapterKind())) {
                            // A matching row that reports NO_PARENT_MONITORING counts as no own
                            // row at all.
                            return st.getStatus() != CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_NO_PARENT_MONITORING ? st : null;
                        }
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Sorts one batch of events. Class 10 events get a cancel date 900,000 ms (15 minutes) after
     * their start and go the external route. Other external events are processed at once. Internal
     * value events are grouped by attribute id, and other internal events are collected for one
     * snapshot pass at the end.
     */
    public void processEvents(EventData eventData, long timestamp, boolean noObseravtionReceived) {
        Set<EventBase> internalEvents = new HashSet<EventBase>();
        Map<Integer, Set<ValueEvent>> internalValueEvents = new HashMap<Integer, Set<ValueEvent>>();
        if (eventData != null) {
            for (EventBase event : eventData.getEvents()) {
                // When the batch had no observations, event start times are the only data clock,
                // so each one may advance lastTimestamp.
                if (noObseravtionReceived) {
                    updateLastTimestamp(event.getStartDate());
                }
                if(event.getEventClass() == 10) { // change event
                    long cancelTimeMilliseconds = 900000L;
                    event.setCancelDate(event.getStartDate()+cancelTimeMilliseconds);
                    processExternalEvent(event);
                }
                else if(event instanceof ValueEvent) {
                    if (event.isManagedExternally()) {
                        processExternalValueEvent((ValueEvent) event);
                    } else {
                        ValueEvent valueEvent = (ValueEvent) event;
                        Set<ValueEvent> valueEvents = internalValueEvents.get(valueEvent.getAttrId32());
                        if (valueEvents == null) {
                            valueEvents = new HashSet<ValueEvent>();
                            internalValueEvents.put(valueEvent.getAttrId32(), valueEvents);
                        }
                        assert valueEvents != null;
                        valueEvents.add(valueEvent);

                    }
                }
                else if (event.isManagedExternally()) {
                    processExternalEvent(event);
                }
                else {
                    internalEvents.add(event);
                }
            }
        }
        // These run even when eventData is null. The internal pass then sees an empty set, so
        // every existing internal event receives a no-event cycle.
        processInternalEvents(internalEvents, timestamp);
        processInternalValueEvents(internalValueEvents, timestamp);

    }

    /**
     * Fault events go to the fault-group logic. Other external events are reconciled with
     * externalEvents by EventKey under its lock: unknown events are copied and saved, known events
     * with no cancel date are updated, and known events with a cancel date are cancelled in the
     * database and then removed from memory.
     */
    private boolean processExternalEvent(EventBase event) {
        if (!(event instanceof FaultEvent)) {
            EventKey eventKey = new EventKey(event);
            synchronized (externalEvents) {
                EventBase existingEvent = externalEvents.get(eventKey);
                if (existingEvent == null) { //new event
                    // In effect a new event is ignored when it already carries a cancel date and
                    // is not of class 10. A new class 10 event, which processEvents always gives a
                    // cancel date, is therefore still stored.
                    if (event.getCancelDate() != null && (event.getCancelDate() == null || event.getEventClass() != 10)
                        ) {//duplicate or old event
                        if (logger.isDebugEnabled()) {
                            logger.debug("Received an event that is already canceled, ignored! resId: " + resourceId +
                                        " msg: " + event.getNotificationMessage() +
                                        ", start time: " + event.getStartDate() +
                                        ", update time: " + event.getUpdateDate() +
                                        ", cancel time: " + event.getCancelDate());
                        }
                    } else { //create new
                        // The stored object is a copy, so later changes by the sender do not reach
                        // the cached event.
                        existingEvent = event instanceof NotificationEvent ? new NotificationEvent((NotificationEvent)event) : new MessageEvent(event); //make own copy
                        if (logger.isDebugEnabled()) {
                            logger.debug("Before saveEvent, resId: " + resourceId +
                                " msg: " + event.getNotificationMessage() +
                                ", start time: " + event.getStartDate() +
                                ", update time: " + event.getUpdateDate() +
                                ", cancel time: " + event.getCancelDate());
                        }
                        // The no-data-receiving handler can veto such an event: an explicit FALSE
                        // drops it while still reporting success. A null or TRUE answer lets it be
                        // saved.
                        if ((event.getMessageInfo() != null) && (event.getMessageInfo().contains("Not receiving data from adapter instance"))) {
                            Boolean processEvent = AnalyticsEngine.getNoDataReceivingEventsHandler().processNoDataReceivingResourceId(existingEvent, true);
                            if ((processEvent != null) && (processEvent == false)) {
                                return true; // Ignore this event
                            }
                        }
                        if (!EventAlarmManager.saveEvent(existingEvent, this)) {
                            logger.error("External event not processed, resId: " + resourceId +
                                " msg: " + event.getNotificationMessage() +
                                ", start time: " + event.getStartDate() +
                                ", update time: " + event.getUpdateDate() +
                                ", cancel time: " + event.getCancelDate() + 
                                " ---- EventAlarmManager.saveEvent failed");
                            return false;
                        } else { //saved to db
                            externalEvents.put(eventKey, existingEvent);
                            gemFireDeltaStatusFlag |= ResourceCache.flagExternalEventsChd;
                            if ((event.getMessageInfo() != null) && (event.getMessageInfo().contains("Not receiving data from adapter instance"))) {
                                AnalyticsEngine.getNoDataReceivingEventsHandler().processNoDataReceivingResourceId(existingEvent, true);
                            }
                        }
                    }
                } else { //event already exists
                    if (event.getCancelDate() == null) { //update event
                        if (logger.isDebugEnabled()) {
                            logger.debug("Before updateEvent, resId: " + resourceId +
                                " msg: " + event.getNotificationMessage() +
                                ", start time: " + event.getStartDate() +
                                ", update time: " + event.getUpdateDate() +
                                ", cancel time: " + event.getCancelDate());
                        }
                        // Nine fields are saved before the update because, as the restore below
                        // shows, updateEvent can change existingEvent even when it fails. On
                        // failure they are put back so memory keeps matching the database.
                        Long existingUpdateDate = existingEvent.getUpdateDate();
                        int existingCriticality = existingEvent.getCriticality();
                        int existingCancelWaitCycle = existingEvent.getCancelWaitCycle();
                        int existingWatchWaitCycle = existingEvent.getWatchWaitCycle();
                        String existingNotificationMessage = existingEvent.getNotificationMessage();
                        int existingState = existingEvent.getState();
                        boolean existingIsManagedExternally = existingEvent.isManagedExternally();
                        String existingSymptomDefinitionId = existingEvent.getSymptomDefinitionId();
                        boolean existingIsUpdated = existingEvent.isUpdated();

                        boolean res = EventAlarmManager.updateEvent(existingEvent, event);
                        if ((event.getMessageInfo() != null) && (event.getMessageInfo().contains("Not receiving data from adapter instance"))) {
                            AnalyticsEngine.getNoDataReceivingEventsHandler().processNoDataReceivingResourceId(event, true);
                        }
                        if (!res) {
                            //restore original values 
                            //need to revert those changed in updateEvent call
                            existingEvent.setUpdateDate(existingUpdateDate);
                            existingEvent.setCriticality(existingCriticality);
                            existingEvent.setCancelWaitCycle(existingCancelWaitCycle);
                            existingEvent.setWatchWaitCycle(existingWatchWaitCycle);
                            existingEvent.setNotificationMessage(existingNotificationMessage);
                            existingEvent.setState(existingState);
                            existingEvent.setManagedExternally(existingIsManagedExternally);
                            existingEvent.setSymptomDefinitionId(existingSymptomDefinitionId);
                            existingEvent.setUpdated(existingIsUpdated);
                            logger.error("External event not processed, resId: " + resourceId +
                                " msg: " + event.getNotificationMessage() +
                                ", start time: " + event.getStartDate() +
                                ", update time: " + event.getUpdateDate() +
                                ", cancel time: " + event.getCancelDate() +
                                " ---- EventAlarmManager.updateEvent failed");
                        }
                        return res;
                    }
                    else { //cancel event
                        if (event.getEventClass() != 10) {
                            // The cancel date is put on the stored event before the database
                            // cancel and restored if the cancel fails, leaving the in-memory event
                            // active.
                            Long existingCancelDate = existingEvent.getCancelDate(); //save original cancel date to be able restore in case of the error
                            //need to set cancel time before cancelEvent
                            existingEvent.setCancelDate(event.getCancelDate());

                            if (logger.isDebugEnabled()) {
                                logger.debug("Before cancelEvent, resId: " + resourceId +
                                    " msg: " + existingEvent.getNotificationMessage() +
                                    ", start time: " + existingEvent.getStartDate() +
                                    ", update time: " + existingEvent.getUpdateDate() +
                                    ", cancel time: " + existingEvent.getCancelDate());
                            }
                            if(!EventAlarmManager.cancelEvent(existingEvent, event.getCancelDate(), this)) {
                                existingEvent.setCancelDate(existingCancelDate); //restore original cancel date
                                logger.error("External event not processed, resId: " + resourceId +
                                    " msg: " + existingEvent.getNotificationMessage() +
                                    ", start time: " + existingEvent.getStartDate() +
                                    ", update time: " + existingEvent.getUpdateDate() +
                                    ", cancel time: " + existingEvent.getCancelDate() +
                                    " ---- EventAlarmManager.cancelEvent failed");
                                return false;
                            } else { //canceled in DB, need to delete from memory
                                externalEvents.remove(eventKey);
                                gemFireDeltaStatusFlag |= ResourceCache.flagExternalEventsChd;
                                if ((event.getMessageInfo() != null) && (event.getMessageInfo().contains("Not receiving data from adapter instance"))) {
                                    AnalyticsEngine.getNoDataReceivingEventsHandler().processNoDataReceivingResourceId(event, false);
                                }
                            }
                        } else {
                            // A known class 10 event that arrives with a cancel date is ignored,
                            // since processEvents always attaches a cancel date to class 10
                            // events.
                            logger.warn("Got a cancelled change event again, ignored! resId: " + resourceId + " msg: " + event.getNotificationMessage());
                        }
                    }
                }
                return true;
            }
        } else {
            processFaultExternalEvent((FaultEvent) event);
            return true;
        }
    }

    /**
     * The score state is created lazily and receives every fault. isLoading is true when the fault
     * comes from addEvent during a reload and false for live faults.
     */
    private void processFaultEventForScore(FaultEvent faultEvent, boolean isLoading) {
        if (resourceFaultState == null) {
            resourceFaultState = new ResourceFaultState(this);
        }
        resourceFaultState.processFault(faultEvent, isLoading);
    }

    /**
     * Runs entirely under the faultEvents lock. Every fault first updates the score state. Faults
     * of criticality -1 without a cancel date affect only the score. For the rest, the event's
     * rollup and any existing faults with the same fault state decide whether to cancel the group,
     * save a new alarm, or update the single existing one.
     */
    private void processFaultExternalEvent(FaultEvent faultEvent) {
        synchronized (faultEvents) {
            processFaultEventForScore(faultEvent, false);
            // Criticality -1 is reserved for the score faults.
            if(faultEvent.getCriticality() == -1 && faultEvent.getCancelDate() == null)
                return;
            // Only a positive rollup starts out as a new alarm. A rollup of 0 cancels an existing
            // group and, since this stays false, saves nothing new.
            boolean createNewAlarm = faultEvent.getRollup() > 0;
            boolean cancelOtherAlarm = false;
            boolean updateAlarm = false;

            // Look up the existing set of faults with the same state (group)
            Set<FaultEvent> existingFaultEvents = faultEvents.get(faultEvent.getFaultState());


            if (existingFaultEvents != null && existingFaultEvents.size() > 0) { // non-empty faults set

                // A cancel matches by message: the first fault in the group with the same message
                // is cancelled in the database and removed, and the method then returns whether or
                // not a match was found.
                if (faultEvent.getCancelDate() != null) {//  cancel event
                    String message = faultEvent.getMessageInfo();
                    if (message == null) {
                        if (logger.isInfoEnabled()) {
                            logger.info("Cancel event with null message was found for resource id " + resourceId);
                        }
                        return;
                    }
                    for (FaultEvent existingEvent : existingFaultEvents) {
                        if (!message.equals(existingEvent.getMessageInfo())) {
                            continue; // wrong message for this event
                        }

                        if (EventAlarmManager.cancelEvent(existingEvent, faultEvent.getCancelDate(), this)) {
                            existingFaultEvents.remove(existingEvent);
                            gemFireDeltaStatusFlag |= flagFaultEventsChd;
                            if (logger.isInfoEnabled()) {
                                logger.info("Fault was canceled on resource id " + resourceId + " due to reset : " + existingEvent);
                            }
                        } else {
                            logger.error("Failed to cancel existing fault event " + existingEvent + " during fault reset on resource id " + resourceId);
                        }
                        break;
                    }
                    // no-op whether we removed the fault or not
                    return;
                }

                if (faultEvent.getRollup() == 0) { //cancel all, create new alarm
                    cancelOtherAlarm = true;
                } else if (faultEvent.getRollup() > 0 && (faultEvent.isUpdatable() || faultEvent.isUpdateDevices())) { //keep one (the only one allowed) alarm and update it
                    if (existingFaultEvents.size() > 1) { // cancel existing alarms and create a new one.
                        cancelOtherAlarm = true;
                    } else { // update the only existing alarm.
                        updateAlarm = true;
                        createNewAlarm = false;
                    }
                } else { // skip alarm save as it already exists. But will check other events and cancel them if need.
                    // Scans the group: a fault with a different rollup found before any message
                    // match cancels the whole group and the new fault is saved; a message match
                    // found first means the alarm already exists and nothing is saved.
                    for (FaultEvent existingFaultEvent : existingFaultEvents) {
                        if (existingFaultEvent.getRollup() != faultEvent.getRollup()) { //there are faults with different rollup parameter, need to cancel them
                            cancelOtherAlarm = true;
                            break;
                        } else if (existingFaultEvent.getMessageInfo().equals(faultEvent.getMessageInfo())) { // such alarm exists (no need to insert new one)
                            createNewAlarm = false;
                            break;
                        }
                    }
                }
            }
            // If the group cancel fails, the group stays in memory, but a new alarm is still saved
            // when createNewAlarm is set.
            if (cancelOtherAlarm) { //need to cancel all alarms for the rollup group
                if (EventAlarmManager.cancelEvents(existingFaultEvents, faultEvent.getStartDate(), this)) {
                    existingFaultEvents.clear();
                    gemFireDeltaStatusFlag |= flagFaultEventsChd;
                } else {
                    logger.warn("Failed to cancel existing " + existingFaultEvents.size() + " fault alerts for resource " + resourceId);
                }
            }
            if (createNewAlarm) { //need to save new one in db
                if (EventAlarmManager.saveEvent(faultEvent, this)) {
                    // The first saved fault of a fault state creates that state's group.
                    if (existingFaultEvents == null) { // if no alarms with this rollup group exist, will need to create the set first
                        existingFaultEvents = new HashSet<FaultEvent>();
                        faultEvents.put(faultEvent.getFaultState(), existingFaultEvents);
                        gemFireDeltaStatusFlag |= flagFaultEventsChd;
                    }
                    existingFaultEvents.add(faultEvent);
                    gemFireDeltaStatusFlag |= flagFaultEventsChd;
                } else {
                    logger.error("Unable to save the fault alarm. faultEvent:" + faultEvent);
                }
            }
            // Updates the only alarm of the group. The change is first applied to a copy, and the
            // database is written only if the copy differs. If the database rejects the update the
            // group is emptied, so the next matching fault is saved fresh.
            if(updateAlarm){ //need to update the db
                assert existingFaultEvents.size() == 1;
                FaultEvent existingEvent = existingFaultEvents.iterator().next();
                if (faultEvent.isUpdatable()) {
                    FaultEvent copyFaultEvent = new FaultEvent(existingEvent);
                    copyFaultEvent.updateEvent(faultEvent);
                    if (!existingEvent.equals(copyFaultEvent)) {
                        if (EventAlarmManager.updateEvent(existingEvent, faultEvent)) {
                            existingEvent.updateEvent(copyFaultEvent);
                            logger.info("Event stored to DB and updated in ResourceCache.");
                        } else {
                            existingFaultEvents.clear(); //clean memory cache
                            logger.error("There is no alarm with Id = " + faultEvent.getxAlarmID() + ". Cleaning cached events from group = \"" + faultEvent.getFaultState() + "\" for resourceId = " + resourceId);
                        }
                    }
                }
                if (faultEvent.isUpdateDevices()) {
                    if (logger.isInfoEnabled()) {
                        logger.info(String.format("Updating devices %s on fault for %s", faultEvent, resourceName));
                    }
                    // Devices are sent to the alarm distributor on a copy, and the cached fault
                    // takes the new devices only when the call returns TRUE.
                    FaultEvent copyFaultEvent = new FaultEvent(existingEvent); // fail-safe against fail of remote service
                    Map<String, String> devices = faultEvent.getDeviceKeyToDescription();
                    copyFaultEvent.setDeviceKeyToDescription(devices);
                    Boolean devicesUpdated = AlarmDistributorServer.getInstance().updateFaultAlarmDevices(copyFaultEvent);
                    if (devicesUpdated != null && devicesUpdated) { // devices updated for alarm, need to change group
                        existingEvent.setDeviceKeyToDescription(faultEvent.getDeviceKeyToDescription());
                    }
                }
                gemFireDeltaStatusFlag |= flagFaultEventsChd;
            }
        }
    }

    /**
     * Applies one internal event: a wrapper is created for an unknown key, an active event counts
     * one event cycle and a cancel date counts a no-event cycle at that date. Unlike
     * processInternalEvents, the wrapper stays in the map whatever processNoEvent returns.
     */
    private boolean processInternalEvent(EventBase event) {
        boolean result = true;
        EventKey eventKey = new EventKey(event);

        synchronized (resourceEvents) {
            EventWrapper eventWrapper = resourceEvents.get(eventKey);
            if (eventWrapper == null) {
                eventWrapper = new EventWrapper(event);
                resourceEvents.put(eventKey, eventWrapper);
            }

            if (event.getCancelDate() == null) {
                result = eventWrapper.processEvent(event);
            }
            else {
                result = eventWrapper.processNoEvent(event.getCancelDate());
            }
        }
        gemFireDeltaStatusFlag |= ResourceCache.flagResourceEventsChd;
        return result;
    }

    /**
     * Treats the set as the complete list of currently active internal events. Any stored wrapper
     * whose key is absent gets a no-event cycle at the given timestamp and is removed once it
     * reports completion; every present event then gets an event cycle. Events with equal keys
     * collapse, and the last one iterated wins.
     */
    private void processInternalEvents(Set<EventBase> internallyManagedEvents, long timestamp) {
        Map<EventKey, EventBase> internallyManagedEventsMap = new HashMap<EventKey, EventBase>();
        for (EventBase event : internallyManagedEvents) {
            internallyManagedEventsMap.put(new EventKey(event), event);
        }

        synchronized (resourceEvents) {
            //handle removed events
            List<EventKey> eventKeysToRemove = new ArrayList<EventKey>();
            Set<EventKey> internallyManagedEventsKeys = internallyManagedEventsMap.keySet();
            for (Map.Entry<EventKey, EventWrapper> existingEventEntry : resourceEvents.entrySet()) {
                if (!internallyManagedEventsKeys.contains(existingEventEntry.getKey())) {
                    EventWrapper eventWrapper = resourceEvents.get(existingEventEntry.getKey());
                    if (eventWrapper.processNoEvent(timestamp)) {
                        eventKeysToRemove.add(existingEventEntry.getKey());
                    }
                }
            }
            if (!eventKeysToRemove.isEmpty()) {
                // Removing through the key set also drops the mapped wrappers.
                resourceEvents.keySet().removeAll(eventKeysToRemove); //modify only key set (values will be removed accordingly)
            }

            //handle active events
            for (Map.Entry<EventKey, EventBase> newEventEntry : internallyManagedEventsMap.entrySet()) {
                EventWrapper eventWrapper = resourceEvents.get(newEventEntry.getKey());
                if (eventWrapper == null) {
                    eventWrapper = new EventWrapper(newEventEntry.getValue());
                    resourceEvents.put(newEventEntry.getKey(), eventWrapper);
                }
                eventWrapper.processEvent(newEventEntry.getValue());
            }
        }
        gemFireDeltaStatusFlag |= ResourceCache.flagResourceEventsChd;
    }

    /**
     * Value events belong to the metric cache of their 32-bit attribute id. Without a loaded cache
     * the event is logged and reported as not processed.
     */
    public boolean processExternalValueEvent(ValueEvent e) {

        AttributeCache attrCache = getExistingAttributeCache(e.getAttrId32());

        if (attrCache != null) {
            return attrCache.processExternalValueEvent(e);
        }
        else {
            logger.warn("Attribute cache null, so external value event not processed. resId:" + resourceId +
                        " attrId:" + e.getAttrId32() +
                        " msg: " + e.getNotificationMessage());
        }

        return false;
    }

    /**
     * Same lookup as the external variant but uses the attribute cache's internal value-event
     * handling.
     */
    public boolean processInternalValueEvent(ValueEvent e) {

        AttributeCache attrCache = getExistingAttributeCache(e.getAttrId32());

        if (attrCache != null) {
            return attrCache.processInternalValueEvent(e);
        }
        else {
            logger.warn("Attribute cache null, so internal value event not processed. resId:" + resourceId +
                        " attrId:" + e.getAttrId32() +
                        " msg: " + e.getNotificationMessage());
        }

        return false;
    }

    /**
     * Iterates the loaded caches, not the map, so events for attribute ids without a cache are
     * dropped silently.
     */
    public void processInternalValueEvents(Map<Integer, Set<ValueEvent>> internalValueEvents, long timestamp) {
        for (AttributeCache attrCache : attributes.values()) {
            Set<ValueEvent> events = internalValueEvents.get(attrCache.getAttributeId());
            if (events != null && !events.isEmpty()) {
                attrCache.processInternalValueEvents(events, timestamp);
            }
        }
    }

    public int getResourceId() {
        return resourceId;
    }

    public UUID getResourceUuid() {
        return resourceUuid;
    }

    public ResourceKindKey getResourceKindKey() {
        return resourceKindKey;
    }

    public CommonConstants.ResourceKindType getResourceKindType() {
        return resourceKindType;
    }

    public String getResourceName() {
        return resourceName;
    }

    /**
     * Flags the name so the next delta carries it.
     */
    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
        gemFireDeltaStatusFlag |= ResourceCache.flagResourceNameChd;
    }

    /**
     * Get monitoring interval of this resource in minutes
     * @return
     */
    public final int getMonitoringInterval() {
        return monitoringInterval > 0 ? monitoringInterval : PlatformConstants.SYSTEM_ATTRIBUTES_DEFAULT_MONITORING_INTERVAL;
    }

    /**
     * The resource's own interval wins when positive. Otherwise it is the smallest parent interval
     * among the status rows, so parents at 5 and 10 minutes give 5. The default applies when no
     * row has one.
     */
    public final int getSystemMetricCalcInterval() {
        if (monitoringInterval > 0) {
            return monitoringInterval;
        }

        int interval = Integer.MAX_VALUE; //max int
        synchronized (resourceStatusList) {
	        for (ResourceStatus rs : resourceStatusList) {
	            if (rs != null) {
		            Integer parentMonitoringInterval = rs.getParentMonitoringInterval();
		            if (parentMonitoringInterval != null) {
		                interval = Math.min(interval, parentMonitoringInterval);
		            }
	            }
	        }
        }

        return interval != Integer.MAX_VALUE ? interval : CommonConstants.DEFAULT_MONITORING_INTERVAL.intValue();
    }

    /**
     * The first entry of the health timestamps array, as updated by calculateHealth.
     */
    public final long getSystemMetricTime() {
        return healthAttributes.timestamps[0];
    }

    /**
     * Seeds the problem alert manager with the active problem alerts preloaded for this resource
     * under the manager's key.
     */
    public void setActiveAlerts(AnalyticsFastLoaderCache cache) {
        setProblemAlerts(cache.getActiveProblemAlertsForResource(resourceId,
                ProblemAlertManager.getUniqueKey()));
    }

    private void setProblemAlerts(Set<AlertBase> alerts) {
        if (problemAlertManager != null && alerts != null && !alerts.isEmpty()) {
            problemAlertManager.addAlerts(alerts, this);
        }
    }

    /**
     * A null class or subclass matches everything. Events are taken from all internal wrappers,
     * active or not.
     */
    public Set<EventBase> getResourceEventsByType(Integer eventClass, Integer eventSubclass) {
        Set<EventBase> events = new HashSet<EventBase>();

        for (EventWrapper eventWrapper : resourceEvents.values()) {
            EventBase event = eventWrapper.getEvent();
            if ((eventClass != null && event.getEventClass() != eventClass) ||
                (eventSubclass != null && event.getEventSubclass() != eventSubclass)) {
                continue;
            }

            events.add(event);
        }

        return events;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Reloading makes checkAttributeThreshold store values for caches that are missing instead of
     * requesting a load.
     */
    public void setReloading(boolean reloading) {
        this.reloading = reloading;
        gemFireDeltaStatusFlag |= flagReloadingChd;
    }

    /**
     * Restores an event into memory without saving it to the database, as when carrying state over
     * from a previous instance. Availability events with class 9 and subclass 3 go to the single
     * availability wrapper, external faults go to their fault group and the score, other external
     * events go to externalEvents, and internal events get a fresh wrapper that replaces any
     * existing one.
     */
    public void addEvent(EventBase event) {
        if (event.getEventClass() == 9 &&
            event.getEventSubclass() == 3) { // resource down availability event
            if (availabilityEvent == null) {
                availabilityEvent = new EventWrapper(event);
                // The one-cycle watch and cancel waits are forced only when the wrapper is new; an
                // existing wrapper keeps its event's settings.
                event.setWatchWaitCycle(1);
                event.setCancelWaitCycle(1);
            }
            availabilityEvent.processEvent(event);
            gemFireDeltaStatusFlag |= flagAvailabilityEventChd;
        }
        else if (event.isManagedExternally()) {
            if (event instanceof FaultEvent) {
                synchronized (faultEvents) {
                    FaultEvent faultEvent = (FaultEvent) event;
                    String faultState = faultEvent.getFaultState();

                    Set<FaultEvent> faultEventSet = faultEvents.get(faultState);
                    if (faultEventSet == null) {
                        faultEventSet = new HashSet<FaultEvent>();
                        faultEvents.put(faultState, faultEventSet);
                    }

                    faultEventSet.add(faultEvent);
                    processFaultEventForScore(faultEvent, true);
                    gemFireDeltaStatusFlag |= flagFaultEventsChd;
                }
            }
            else {
                synchronized (externalEvents) {
                    externalEvents.put(new EventKey(event), event);
                    gemFireDeltaStatusFlag |= flagExternalEventsChd;
                }
            }
        }
        else {
            synchronized (resourceEvents) {
                resourceEvents.put(new EventKey(event), new EventWrapper(event));
                gemFireDeltaStatusFlag |= flagResourceEventsChd;
            }
        }
    }



    /**
     * Retrieve DT Object for this Resource
     *
     * @param attributeId
     * @param dtType
     * @return
     */
    public DTObject retrieveDTObject(Integer attributeId, DTType dtType) {
        AttributeCache attributeCache = getExistingAttributeCache(attributeId);
        return attributeCache != null ? attributeCache.retrieveDTObject(dtType) : null;
    }

    /**
     * Cache DT Object for this Resource
     *
     * @param dtObject
     */
    public void cacheDTObject(Integer attributeId, DTObject dtObject) {
        cacheDTObject(attributeId, dtObject, null, null);
    }

    // attributeId - should not be null
    public void cacheDTObject(Integer attributeId, DTObject dtObject,
                              AnalyticsFastLoaderCache cache, Boolean dtEnabled) {
        AttributeCache attributeCache = attributes.get(attributeId);

        if (attributeCache != null) {
            if (cache != null) {
                attributeCache.cacheDTObject(dtObject, cache, dtEnabled, this);
            }
            else {
                attributeCache.cacheDTObject(dtObject);
            }

            // For the total-alarm metric the threshold's maximum becomes the health noise. A DT
            // object that also implements NoiseDTObjectInterface then overrides it with its own
            // noise, max and median values.
            if (attributeId.equals(AnalyticsEngine.getTotalAlarmMetricId())) {
                Threshold threshold = dtObject.getThreshold(AnalyticsTimer.getCurrentTimeInMillis());
                if (threshold != null) {
                    double noise = threshold.getMaxThreshold();
                    healthAttributes.setNoise(noise);
                    if (dtObject instanceof NoiseDTObjectInterface) {
                        NoiseDTObjectInterface noiseDT = (NoiseDTObjectInterface) dtObject;
                        healthAttributes.setNoise(noiseDT.getNoise());
                        healthAttributes.setMaxNoise(noiseDT.getMax());
                        healthAttributes.setMedianNoise(noiseDT.getMedian());
                    }

                    gemFireDeltaStatusFlag |= ResourceCache.flagHealthAttributesChd;
                }
            }
        }
    }

    /**
     * Applies one observation. The result is false only when the cache is missing and no reload or
     * binding is pending, which tells checkThreshold to request an asynchronous load. Exceptions
     * are logged and still count as success, so a failing attribute is not queued for loading.
     */
    private boolean checkAttributeThreshold(int attributeKeyId, long timestamp, double value, MetricType metricType,
            PredictionsEventInfo newPredictionsEvents, ObservationList abnormalityData)
    {
    	boolean succeeded = true;

		if ( timestamp == 0 ) {
    		zeroTimestampTrackingLogger.error("Observation timestamp for metric " + attributeKeyId + ", resource " + this.resourceId +
				" is 0. The last processing time for this resource is " + this.lastTimestamp);
		}

    	try {
    		AttributeCache attributeCache = getExistingAttributeCache(attributeKeyId);
    		if ( attributeCache == null ) {
    			// During a reload, or while the metric waits for binding, the value is kept in the
    			// engine and the clock advanced, so alarms are checked only after the cache exists
    			// and this observation's alarm check is lost.
    			if ( reloading || isMetricBinding(attributeKeyId) ) {
               //if last timestamp is updated, will only check alarm after reload
               //will miss value, but we may toleret it to avoid concurrency issue here
               AnalyticsEngine.storeLastValueOfAttribute(resourceId, attributeKeyId, timestamp, value);
               updateLastTimestamp(timestamp);
            }
            else {
                if (logger.isDebugEnabled()) {
                    logger.debug("No attribute cache for resId=" + resourceId + ", attrId=" + attributeKeyId + ". Attribute cache will be loaded asynchronously.");
                }
                succeeded = false;
            }
    		}
    		else {  // attribute cache exist
              attributeCache.update(this, timestamp, value);

              boolean checkTreshold = true;
              boolean checkForSmartAlarm = false;

              // For system metrics, configuration can turn off symptom evaluation. A cache with
              // noise enabled also gets the smart-threshold check.
              if (checkTreshold && (metricType == MetricType.SYSTEM_METRIC)) {
                  AnalyticsConfiguration config = AnalyticsMain.analytics.getAnalyticsConfiguration();
                  if(config.isHealthMetricsSymptomEvalDisabled()) {
                      checkTreshold = false;
                  }
                  if (attributeCache.isEnableNoise()) {
                      checkForSmartAlarm = true;
                  }
              }

              if (checkTreshold) {
                  attributeCache.checkAlarms(timestamp, newPredictionsEvents, abnormalityData);
              }

              if (checkForSmartAlarm) {
                  // A value of -1 is passed in place of the real one when the resource has too few
                  // metrics for smart alarms.
                  double smartValue = isValidForSmartAlarm(attributeKeyId) ? value : -1d;
                  attributeCache.checkSmartThresholds(timestamp, smartValue, newPredictionsEvents, abnormalityData);
              }

              updateLastTimestamp(timestamp);

              // An observation older than the cache's stored last timestamp does not mark the
              // metric as received in comparison symptoms.
              if (timestamp >= attributeCache.getLastTimestamp()) {
                  markMetricReceivedInComparisonSymptom(attributeCache.getMetricKey(), attributeCache.getAttributeId());
              }
        	}
    	}
        catch (Throwable e) {
        	logger.error("Check threshold failed. ResID=" + resourceId + " attrKeyId=" + attributeKeyId + " Message: " + ExceptionUtils.getMessage(e), e);
        }

    	return succeeded;
    }

    /**
     * The base implementation returns the observations unchanged and ignores the id set.
     */
    public Observations updateAggregateMetrics(Observations observations, Set<Long> metricIdsOfUpdatedObservations) {
        return observations;
    }

    /**
     * Applies one property change. A missing cache stores the value in the engine, advances the
     * clock and returns false so checkRule can queue a load. Otherwise the value is stored as a
     * string (the numeric value's toString when no string value came) and the alarms are checked.
     * During alert processing the check uses the alert time.
     */
    private boolean checkPropertyRule(MetricData propData) {

        PropertyCache propertyCache = null;
        try {
            propertyCache = properties!=null ? properties.get(propData.getMetricKey(), lastTimestamp) : null;
            if (propertyCache == null) {
                logger.debug("Property Cache is null");
                AnalyticsEngine.storeLastValueOfProperty(resourceId, propData);
                updateLastTimestamp(propData.getTimestamp());
                if (logger.isDebugEnabled()) {
                    logger.debug("No Property Cache for resId=" + resourceId + ", property=" + propData.getMetricKey()
                        + ". It will be loaded asynchronously.");
                }
            }
            else {
                String value = propData.getStringValue();
                if (value == null && propData.getValue() != null) {
                    value = propData.getValue().toString();
                }
                if (value != null) {
                    propertyCache.update(propData.getTimestamp(), value);
                }
                logger.debug("Property Cache is not null, do rule check");
                propertyCache.checkAlarms(isAlertProcessingThread() ? getTimestampForAlerts() : propData.getTimestamp(), null, null);
                updateLastTimestamp(propData.getTimestamp());
                if (propData.getTimestamp() >= propertyCache.getLastTimestamp()) {
                    markMetricReceivedInComparisonSymptom(propertyCache.getMetricKey(), null);
                }
            }
        }
        catch (Exception e) {
            logger.error("Check threshold failed. ResID=" + resourceId + " property=" + propData.getMetricKey() + " Message: " + e.getMessage(), e);
        }

        // True whenever a cache was found, even if the update or check then threw, so such
        // properties are not queued for loading.
        return propertyCache != null;
    }

    /**
     * With property changes, each change is applied and the missing caches are loaded
     * asynchronously in one request. With null, which processAlertsForResource passes, every
     * symptom-based property is rechecked against its last value at the current data or alert
     * time.
     */
    public void checkRule(PropertyChanges propertyChanges) {
        if (propertyChanges != null) {
            Set<LoaderPropertyData> notLoadedProperties = null;

            Map<MetricKey, MetricData> propdata = propertyChanges.getPropertyData();

      //    process propertychanges
            for (Map.Entry<MetricKey, MetricData> entry : propdata.entrySet()) {
                MetricData propData = entry.getValue();
                if (propData != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(" Property Rule check for resid: " + resourceId + " key : " + propData.getMetricId() + " ts: " + propData.getTimestamp() + " vd : " + propData.getValue() + " vs: " + propData.getStringValue());
                    }
                    if (!checkPropertyRule(propData)) {
                        if (notLoadedProperties == null) {
                            notLoadedProperties = new HashSet<LoaderPropertyData>();
                        }
                        // The loader type is NUMERIC when the change has a numeric value and
                        // STRING otherwise.
                        notLoadedProperties.add(new LoaderPropertyData(propData.getMetricKey(), propData.getValue() != null?Constants.ValueTypeEnum.NUMERIC:Constants.ValueTypeEnum.STRING));
                    }
                }
            }
            if (notLoadedProperties != null) {
                assert notLoadedProperties.size() > 0;
                if (logger.isInfoEnabled()) {
                    logger.info("Load property caches for " + notLoadedProperties.size() + " properties, resourceId = " + resourceId);
                }
                AnalyticsEngine.loadResourcePropertyCaches(Collections.singletonMap(resourceId, notLoadedProperties));
            }
        }
        else {
            if (properties != null) {
                for (PropertyCache propertyCache : properties.getSymptomBasedProperties()) {
                    MetricKey property = propertyCache.getMetricKey();
                    try {
                        if (logger.isDebugEnabled()) {
                            logger.debug(" Property Rule check for resid: " + resourceId + " key : " +
                                property + " ts: " + lastTimestamp + " with lastvalue:" +
                                propertyCache.getLastValue() + " - " + propertyCache.getLastStrValue());
                        }

                        propertyCache.checkAlarms(isAlertProcessingThread() ? getTimestampForAlerts() : lastTimestamp, null, null);

                        markMetricReceivedInComparisonSymptom(property, null);
                    }
                    catch (Exception e) {
                        logger.error("Check threshold failed, resId=" + resourceId + " property=" + property + ", message: " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Loads missing system-metric caches synchronously first, then applies each observation. Ids
     * still lacking a cache are gathered for one asynchronous load, abnormality data is appended
     * to the caller's list only when present, and the new lastTimestamp is returned.
     */
    public long checkThreshold(Observations observations, MetricType metricType, List<Observations> outputAbnormalityObservations) {
    	assert outputAbnormalityObservations != null;

        loadNotLoadedAttributeCaches(observations, metricType);
        Set<Integer> notLoadedAttributes = null;

        ObservationList abnormalityData = new ObservationList();

        for (int i = 0; i < observations.size(); i++) {

            int attrId32=-1;
            try {
                long attrId64 = observations.attrIds[i];

                // Observation ids are 64-bit and converted to the 32-bit attribute key ids that
                // the caches use.
                attrId32 = CommonUtils.getAttributeKeyId(attrId64);
                PredictionsEventInfo predictionsEvents = null;

                if (!checkAttributeThreshold(attrId32, observations.timestamps[i], observations.values[i], metricType, predictionsEvents, abnormalityData)) {
                    if (notLoadedAttributes == null ) {
                        notLoadedAttributes = new HashSet<Integer>();
                    }
                    notLoadedAttributes.add(attrId32);
                }
            }
            catch (Exception e) {
                logger.error("Failed to process collected data for resource: " + resourceId + ", attribute: " + attrId32, e);
            }
         }

        if (!abnormalityData.isEmpty()) {
            //pass abnormality degree observations to the caller
            outputAbnormalityObservations.add(abnormalityData.toAbnormalityDegreeObservations(resourceId));
        }

        if (notLoadedAttributes != null) {
            assert notLoadedAttributes.size() > 0;
            if (logger.isInfoEnabled()) {
                logger.info("Load attribute caches for " + notLoadedAttributes.size() + " metrics, resourceId = " + resourceId);
            }
            AnalyticsEngine.loadResourceAttributeCaches(Collections.singletonMap(resourceId, notLoadedAttributes));
        }

        return lastTimestamp;
    }

    /**
     * A loaded metric returns its id at once. Otherwise the request is queued and binding waits
     * until endCalculation, and the id comes from the engine's name index, so the caller gets an
     * id before the cache exists.
     */
    public Integer bindMetric(MetricKey metricKey, Boolean isString) {
        AttributeCache attrCache = attributes.get(metricKey);
        if (attrCache == null) {
            synchronized (this) {
                if (metricsToBind == null) {
                    metricsToBind = new HashMap<MetricKey, Boolean>();
                }
                metricsToBind.put(metricKey, isString);
            }
            return AnalyticsEngine.getAttributeIdByName(metricKey);
        }
        return attrCache.getAttributeId();
    }

    /**
     * Values arriving for a metric in this queue are stored by checkAttributeThreshold instead of
     * requesting a separate load.
     */
    private boolean isMetricBinding(Integer metricId) {
        assert metricId != null;
        synchronized (this) {
            if (metricsToBind == null) {
                return false;
            }
            MetricKey mk = AnalyticsEngine.getAttributeKeyById(metricId);
            return mk != null ? metricsToBind.containsKey(mk) : false;
        }
    }

    /**
     * The queued requests are passed to the engine in one call and the map is dropped, so each
     * request goes out once; bindMetric then starts a new map.
     */
    private void processBindMetrics() {
        synchronized (this) {
            if (metricsToBind != null && !metricsToBind.isEmpty()) {
                AnalyticsEngine.bindMetricsToResources(Collections.singletonMap(resourceId, metricsToBind));
                metricsToBind = null;
            }
        }
    }

    /**
     * Only system metrics are loaded synchronously before checking. For every other type it
     * returns null, and missing caches go through the asynchronous path.
     */
    protected Set<Integer> retrieveNotLoadedAttrIds(Observations observations, MetricType metricType) {
        if (metricType == MetricType.SYSTEM_METRIC) {
            Set<Integer> notLoadedAttrIds = new HashSet<Integer>();
            for (int i = 0; i < observations.size(); i++) {
                long metricId = observations.attrIds[i];
                Integer attributeId = CommonUtils.getAttributeKeyId(metricId);

                if (attributes.get(attributeId) == null) {
                    notLoadedAttrIds.add(attributeId);
                }
            }

            return notLoadedAttrIds;
        }
        else {
            return null;
        }
    }

    protected Map<Integer, AttributeCache> loadAttributeCaches(Set<Integer> notLoadedAttrIds, MetricType metricType) {
        assert notLoadedAttrIds != null;
        if (!notLoadedAttrIds.isEmpty()) { //paranoid, always true
            return AnalyticsDBUtil.loadAttributeCachesT(resourceId, notLoadedAttrIds, true);
        }
        return null;
    }

    /**
     * Loaded caches are added to the map and counted in the engine's attribute total before any
     * observation is checked.
     */
    private final void loadNotLoadedAttributeCaches(Observations observations, MetricType metricType) {
        Set<Integer> notLoadedAttrIds = retrieveNotLoadedAttrIds(observations, metricType);
        if (notLoadedAttrIds != null && !notLoadedAttrIds.isEmpty()) {
            Map<Integer, AttributeCache> loadedAttributes = loadAttributeCaches(notLoadedAttrIds, metricType);
            if (loadedAttributes != null) {
                int loadedAttrsCount = loadedAttributes.size();
                if (loadedAttrsCount > 0) {
                    attributes.addAll(loadedAttributes.values());
                    AnalyticsEngine.incrementNumberOfAttributes(loadedAttrsCount);
                }
            }
        }
    }

    /**
     * For each attribute that has had data, measures how many minutes it lags the resource's
     * newest data. It cancels the attribute's alarms when the lag exceeds the default cancellation
     * time, or when it exceeds the mean update interval times the timeout factor. Cancelled
     * metrics are also marked outdated for comparison symptoms.
     */
    public void cancelOutdatedAlarms() {
        AnalyticsConfiguration config = AnalyticsMain.analytics.getAnalyticsConfiguration();
        for (AttributeCache attrCache : attributes.values()) {
            if (attrCache.getLastTimestamp() > 0) {
                long timeDiff = lastTimestamp - attrCache.getLastTimestamp();
                // The division is integral before rounding, so 119,999 ms gives 1 minute. A
                // 30-minute lag with a 20-minute default cancels; with a 60-minute default, a mean
                // interval of 5 and a factor of 3 give 15, and 30 > 15 also cancels.
                int curIntervalMinutes = Math.round(timeDiff/60000L);

                if (curIntervalMinutes <= 0) { //still receiving data
                    continue;
                }

                boolean cancelAlarm = false;
                if (curIntervalMinutes > config.getDefaultAlarmCancelationTime()) {
                    cancelAlarm = true;
                }
                else {
                    int meanInterval = attrCache.getMeanUpdateInterval();

                    // While the mean interval cannot be computed yet (-1), only the default
                    // cancellation time can cancel.
                    if (meanInterval == -1) { //cannot compute it yet
                        continue;
                    }

                    int maxInactiveMinutes = meanInterval * config.getAlarmTimeoutFactor();
                    if (curIntervalMinutes > maxInactiveMinutes) {
                        cancelAlarm = true;
                    }
                }

                if (cancelAlarm) {
                    try {
                        attrCache.cancelAlarms(lastTimestamp);
                    }
                    catch (Exception e) {
                        logger.error("Unable to cancel alarms for resource: " + resourceId + " attribute: " + attrCache.attributeId + ". Message: " + e.getMessage(), e);
                    }

                    markMetricOutdatedInComparisonSymptom(attrCache.getMetricKey(), attrCache.attributeId);
                }
            }
        }
    }

    public boolean isContainerResource() {
        return containerResource;
    }

    /**
     * A non-blocking try-lock: it returns false at once when a calculation is already running.
     * Each true result must be paired with exactly one endCalculation, normally in a finally
     * block.
     */
    public boolean beginCalculation(long timestamp) {
        synchronized (this) {
            if (lockedForCalculation) {
                return false;
            }
            else {
                lockedForCalculation = true;
                return true;
            }
        }
    }

    /**
     * The lock is released before the deferred metric binding runs; processBindMetrics
     * synchronizes on this by itself.
     */
    public void endCalculation() {
        synchronized (this) {
            assert lockedForCalculation;
            lockedForCalculation = false;
        }
        processBindMetrics();
    }


    /**
     * Null when no super or computed metrics are registered.
     */
    public Observations calculateComputedMetrics(long timestamp) {
        assert lockedForCalculation;
        if (computedMetrics != null) {
            return computedMetrics.calculateComputedMetrics(timestamp);
        }
        else {
            return null;
        }
    }

    /**
     * The first registration creates ComputedMetrics, and later registrations are added to it.
     */
    public void registerComputedMetrics(Map<MetricKey, ComputedMetricDef> computedMetricsToReg) {
        if (computedMetricsToReg == null || computedMetricsToReg.isEmpty()) {
            return;
        }

        if (computedMetrics == null) {
            assert computedMetricsToReg != null && !computedMetricsToReg.isEmpty();
            computedMetrics = new ComputedMetrics(this, null, computedMetricsToReg.values());
        }
        else {
            computedMetrics.registerComputedMetrics(computedMetricsToReg);
        }
    }

    /**
     * When both super and computed metric counts reach 0, the container is dropped, and
     * calculateComputedMetrics then returns null.
     */
    public void unregisterComputedMetrics(Set<MetricKey> cmKeys) {
        if (cmKeys == null || cmKeys.isEmpty()) {
            return;
        }

        if (computedMetrics == null) {
            return;
        }

        computedMetrics.unregisterComputedMetrics(cmKeys);
        if (computedMetrics.getSuperMetricsCount() + computedMetrics.getComputedMetricsCount() == 0) {
            computedMetrics = null;
        }
    }

    /**
     * Builds a fresh aggregate, seeds availability, counts own metrics, adds the child values,
     * sets total alarms, and derives health from availability. DOWN forces health down and UNKNOWN
     * makes it unknown. The monitored subset is returned, with true as the first argument when the
     * resource has no children.
     */
    public Observations calculateHealth(long timestamp) {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Calculating health for resource %s(id: %d), container: %s, interval: %d min", resourceName, resourceId, containerResource ? "yes" : "no", getMonitoringInterval()));
        }

        assert lockedForCalculation;

        healthAttributes.updateTimestamps(timestamp);
        gemFireDeltaStatusFlag |= ResourceCache.flagHealthAttributesChd;

        AggregatableMetrics aggMetrics = createAggregatableMetrics();
        double[] attrValues = aggMetrics.systemMetricValues;

        // Seeded before the own counts because getOwnHealthAttributes checks this slot: DOWN (0)
        // skips the alarm counts and zeroes health, while UNKNOWN (-1) still counts.
        attrValues[HealthAttributes.AVAILABILITY] = availabilityStatus.value;
        getOwnHealthAttributes(aggMetrics);

        //clear it always before populating and aggregating
        healthAttributes.clearAlertIds();
        applyChildHealthAttributes(aggMetrics);

        // Own and child alarm counts are summed only after both have been filled.
        attrValues[HealthAttributes.TOTAL_ALARMS] = attrValues[HealthAttributes.ACTIVE_ALARMS] + attrValues[HealthAttributes.CHILD_ACTIVE_ALARMS];

        healthAttributes.updateHealthAttributes(attrValues);
        healthAttributes.addAlertIds(aggMetrics.criticalAlertIds, aggMetrics.immediateAlertIds, aggMetrics.warningAlertIds, aggMetrics.infoAlertIds);
        if (availabilityStatus == AvailabilityStatus.DOWN) {
            healthAttributes.setHealthDown();
        }
        else if (availabilityStatus == AvailabilityStatus.UNKNOWN) {
            healthAttributes.setHealthUnknown();
        }
        else {
            healthAttributes.calculateHealth();
        }

        gemFireDeltaStatusFlag |= ResourceCache.flagHealthAttributesChd;

        Observations healthObser = healthAttributes.getMonitoredSubset(getChildrenUuids() == null, true);
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Returning %d health metric(s) for resource %s(id: %d)", healthObser.size(), resourceName, resourceId));
        }

        return healthObser;
    }

    public Observations calculateAnomaly(long timestamp) {
        return null;
    }

    /**
     * Buckets the active alert ids by criticality 4, 3, 2 and 1; any other criticality is ignored.
     * The counts are read after the ids are added, so they include ids healthAttributes already
     * held, such as child ids from calculateHealth. The alert metrics are incremented only when
     * some id exists.
     */
    public Observations updateAlertMetrics() {
        assert lockedForCalculation;

        ArrayList<AlertBase> alerts = getAllActiveAlerts();

        Set<UUID> criticalAlertIds = new HashSet<UUID>();
        Set<UUID> immediateAlertIds = new HashSet<UUID>();
        Set<UUID> warningAlertIds = new HashSet<UUID>();
        Set<UUID> infoAlertIds = new HashSet<UUID>();

        for (AlertBase alert : alerts) {
            if (alert.getCriticality() == 4) {
                criticalAlertIds.add(UUID.fromString(alert.getAlertID().getUUID()));
            } else if (alert.getCriticality() == 3) {
                immediateAlertIds.add(UUID.fromString(alert.getAlertID().getUUID()));
            } else if (alert.getCriticality() == 2) {
                warningAlertIds.add(UUID.fromString(alert.getAlertID().getUUID()));
            } else if (alert.getCriticality() == 1) {
                infoAlertIds.add(UUID.fromString(alert.getAlertID().getUUID()));
            }
        }

        healthAttributes.addAlertIds(criticalAlertIds, immediateAlertIds, warningAlertIds, infoAlertIds);

        int critical = healthAttributes.criticalAlertIds.size();
        int immediate = healthAttributes.immediateAlertIds.size();
        int warning = healthAttributes.warningAlertIds.size();
        int info = healthAttributes.infoAlertIds.size();

        if (critical + immediate + warning + info > 0) {
            int selfAlertCount = alerts.size();

            healthAttributes.incrementAlertMetrics(critical, immediate, warning, info, selfAlertCount);
            gemFireDeltaStatusFlag |= ResourceCache.flagHealthAttributesChd;
        }

        return healthAttributes.getMonitoredAlertSubset();
    }

    /**
     * The base rule leaves system attributes out of health counting; the method is protected so it
     * can be overridden.
     */
    protected boolean isExcludedFromHealthCalculation(AttributeCache attributeCache) {
        return AnalyticsEngine.isSystemAttribute(attributeCache.getAttributeId());
    }

    /**
     * Counts non-excluded metrics. Each counts in ALL_METRICS; in ALL_METRICS_HAS_THRESHOLD when
     * it has an active alarm or a positive hard or dynamic threshold configuration; in KI_METRICS
     * when it has a KPI alarm or a KI condition; in KI_METRICS_HAS_THRESHOLD when it has a KPI
     * alarm or a configuration value of 2. Group totals are also kept when weighting is on.
     */
    protected void getOwnHealthAttributes(AggregatableMetrics aggregatableMetrics) {
        int numberOfAlarmingAttributes = 0;
        int numberOfAlarmingKIAttributes = 0;

        double[] attrValues = aggregatableMetrics.systemMetricValues;
        attrValues[HealthAttributes.ALL_METRICS] = 0;
        attrValues[HealthAttributes.KI_METRICS] = 0;
        attrValues[HealthAttributes.ALL_METRICS_HAS_THRESHOLD] = 0;
        attrValues[HealthAttributes.KI_METRICS_HAS_THRESHOLD] = 0;

        boolean useMetricWeighting = AnalyticsMain.analytics.getAnalyticsConfiguration().useMetricGroupWeightingForHealth();
        Map<String, double[]> groupMetrics = useMetricWeighting ? new HashMap<String, double[]>() : null;

        for (AttributeCache attributeCache : attributes.values()) {
            if (!isExcludedFromHealthCalculation(attributeCache)) {
                double[] groupValues = null;
                if (useMetricWeighting) {
                    groupValues = groupMetrics.get(attributeCache.getTopLevelGroup());

                    if (groupValues == null) {
                        groupValues = new double[HealthAttributes.GROUP_METRIC_COUNT];
                        groupMetrics.put(attributeCache.getTopLevelGroup(), groupValues);
                    }
                }

                boolean alarmExist = false;
                boolean kpiAlarmExist = false;
                attrValues[HealthAttributes.ALL_METRICS] += 1;
                if (attributeCache.hasActiveAlarms()) {
                    numberOfAlarmingAttributes++;
                    attrValues[HealthAttributes.ALL_METRICS_HAS_THRESHOLD] += 1;
                    if (useMetricWeighting) {
                        groupValues[HealthAttributes.GROUP_ACTIVE_ALARMS] += 1;
                    }

                    alarmExist = true;
                }

                int critLevel = attributeCache.getKpiAlarmCriticalitLevel();
                if (critLevel > -1) {
                    numberOfAlarmingKIAttributes++;
                    attrValues[HealthAttributes.KI_METRICS] += 1;
                    attrValues[HealthAttributes.KI_METRICS_HAS_THRESHOLD] += 1;
                    if (useMetricWeighting) {
                        groupValues[HealthAttributes.GROUP_KI_METRICS_HAS_THRESHOLD] += 1;
                        groupValues[HealthAttributes.GROUP_ACTIVE_KI_ALARMS] += 1;
                    }

                    kpiAlarmExist = true;
                } else if (attributeCache.hasKICondition()) {
                    attrValues[HealthAttributes.KI_METRICS] += 1;
                }

                int dtConfInfo = attributeCache.getDtConfInfo();
                int htConfInfo = attributeCache.getHtConfInfo();
                if (alarmExist == false && (htConfInfo > 0 || dtConfInfo > 0)) {
                    attrValues[HealthAttributes.ALL_METRICS_HAS_THRESHOLD] += 1;
                    if (useMetricWeighting) {
                        groupValues[HealthAttributes.GROUP_ALL_METRICS_HAS_THRESHOLD] += 1;
                    }
                }

                if (kpiAlarmExist == false && (htConfInfo == 2 || dtConfInfo == 2)) {
                    attrValues[HealthAttributes.KI_METRICS_HAS_THRESHOLD] += 1;
                    if (useMetricWeighting) {
                        groupValues[HealthAttributes.GROUP_KI_METRICS_HAS_THRESHOLD] += 1;
                    }
                }

            }
        }

        // Counts become alarm figures only when availability is non-zero; otherwise health is set
        // to 0 and the alarm slots keep their zero start.
        if (attrValues[HealthAttributes.AVAILABILITY] != 0) { // availability value set by the caller
            if (useMetricWeighting) {
                attrValues[HealthAttributes.ACTIVE_ALARMS] = 0;
                attrValues[HealthAttributes.KI_METRICS_HAS_THRESHOLD] = 0;
                attrValues[HealthAttributes.ACTIVE_KI_ALARMS] = 0;

                int groupsCount = groupMetrics.size();
                for (double[] groupValues : groupMetrics.values()) {
                    if (groupValues[HealthAttributes.GROUP_ALL_METRICS_HAS_THRESHOLD] == 0) {
                        continue;
                    }
                    // Each group is weighted so that groups count equally. With 6 metrics that
                    // have thresholds in 2 groups, a group with 4 threshold metrics and 2 alarms
                    // weighs 6/(2*4)=0.75 and adds 1.5, and a group with 2 and 1 weighs 1.5 and
                    // adds 1.5, giving 3.0 active alarms.
                    double groupWeight = attrValues[HealthAttributes.ALL_METRICS_HAS_THRESHOLD] / (groupsCount * groupValues[HealthAttributes.GROUP_ALL_METRICS_HAS_THRESHOLD]);
                    attrValues[HealthAttributes.ACTIVE_ALARMS] += groupValues[HealthAttributes.GROUP_ACTIVE_ALARMS] * groupWeight;
                    attrValues[HealthAttributes.KI_METRICS_HAS_THRESHOLD] += groupValues[HealthAttributes.GROUP_KI_METRICS_HAS_THRESHOLD] * groupWeight;
                    attrValues[HealthAttributes.ACTIVE_KI_ALARMS] += groupValues[HealthAttributes.GROUP_ACTIVE_KI_ALARMS] * groupWeight;
                }
            } else {
                attrValues[HealthAttributes.ACTIVE_ALARMS] = numberOfAlarmingAttributes;
                attrValues[HealthAttributes.ACTIVE_KI_ALARMS] = numberOfAlarmingKIAttributes;
            }

            // New alarms are the increase over the previous calculation, never negative: going
            // from 3 to 5 active gives 2, and from 5 to 3 gives 0.
            attrValues[HealthAttributes.NEW_ALARMS] = Math.max(0, attrValues[HealthAttributes.ACTIVE_ALARMS] - healthAttributes.values[HealthAttributes.ACTIVE_ALARMS]);
            attrValues[HealthAttributes.NEW_KI_ALARMS] = Math.max(0, attrValues[HealthAttributes.ACTIVE_KI_ALARMS] - healthAttributes.values[HealthAttributes.ACTIVE_KI_ALARMS]);

        } else {
            attrValues[HealthAttributes.HEALTH] = 0;
        }
    }

    /**
     * Serializable carrier for health slots, indexed by HealthAttributes constants, and for
     * alert-id sets by criticality, passed from children to parents.
     */
    public static class AggregatableMetrics implements Serializable {
        private static final long serialVersionUID = 5630528094635760861L;

        final double[] systemMetricValues = new double[HealthAttributes.HEALTH_ATTRIBUTES_COUNT];

        final Set<UUID> criticalAlertIds = new HashSet<UUID>();
        final Set<UUID> immediateAlertIds = new HashSet<UUID>();
        final Set<UUID> warningAlertIds = new HashSet<UUID>();
        final Set<UUID> infoAlertIds = new HashSet<UUID>();

        /**
         * Adds only the eight CHILD_ slots from the child aggregate's own CHILD_ slots, so the
         * child must already present its totals in those positions, as getChildHealthAttributes
         * does. Alert ids are united.
         */
        public void applyChildHealthAttributes(AggregatableMetrics aggMetric) {
            if (aggMetric != null) {
                double[] childSysMetrics = aggMetric.systemMetricValues;
                systemMetricValues[HealthAttributes.CHILD_ALL_METRICS] += childSysMetrics[HealthAttributes.CHILD_ALL_METRICS];
                systemMetricValues[HealthAttributes.CHILD_KI_METRICS] += childSysMetrics[HealthAttributes.CHILD_KI_METRICS];
                systemMetricValues[HealthAttributes.CHILD_ACTIVE_ALARMS] += childSysMetrics[HealthAttributes.CHILD_ACTIVE_ALARMS];
                systemMetricValues[HealthAttributes.CHILD_NEW_ALARMS] += childSysMetrics[HealthAttributes.CHILD_NEW_ALARMS];
                systemMetricValues[HealthAttributes.CHILD_ACTIVE_KI_ALARMS] += childSysMetrics[HealthAttributes.CHILD_ACTIVE_KI_ALARMS];
                systemMetricValues[HealthAttributes.CHILD_NEW_KI_ALARMS] += childSysMetrics[HealthAttributes.CHILD_NEW_KI_ALARMS];
                systemMetricValues[HealthAttributes.CHILD_ALL_METRICS_HAS_THRESHOLD] += childSysMetrics[HealthAttributes.CHILD_ALL_METRICS_HAS_THRESHOLD];
                systemMetricValues[HealthAttributes.CHILD_KI_METRICS_HAS_THRESHOLD] += childSysMetrics[HealthAttributes.CHILD_KI_METRICS_HAS_THRESHOLD];

                criticalAlertIds.addAll(aggMetric.criticalAlertIds);
                immediateAlertIds.addAll(aggMetric.immediateAlertIds);
                warningAlertIds.addAll(aggMetric.warningAlertIds);
                infoAlertIds.addAll(aggMetric.infoAlertIds);
            }
        }

        /**
         * Adds every slot element by element and unites the id sets; both arrays must be the same
         * length.
         */
        public void merge(AggregatableMetrics aggMetric) {
            assert systemMetricValues.length == aggMetric.systemMetricValues.length;
            for (int i = 0; i < systemMetricValues.length; i++) {
                systemMetricValues[i] += aggMetric.systemMetricValues[i];

            }

            criticalAlertIds.addAll(aggMetric.criticalAlertIds);
            immediateAlertIds.addAll(aggMetric.immediateAlertIds);
            warningAlertIds.addAll(aggMetric.warningAlertIds);
            infoAlertIds.addAll(aggMetric.infoAlertIds);
        }
    }


    /**
     * Protected factory, so the aggregate type can be replaced by an override.
     */
    protected AggregatableMetrics createAggregatableMetrics() {
        return new AggregatableMetrics();
    }

    /**
     * Applied only when a child aggregate has been delivered; a resource without one keeps the
     * child slots at zero.
     */
    protected void applyChildHealthAttributes(AggregatableMetrics aggMetrics) {
        if (childHealthAttributes != null) {
            aggMetrics.applyChildHealthAttributes(childHealthAttributes);
        }
    }

    /**
     * Builds the aggregate that a parent resource folds in through applyChildHealthAttributes.
     */
    public AggregatableMetrics getChildHealthAttributes() {
        AggregatableMetrics aggMetric = createAggregatableMetrics();
        healthAttributes.getChildHealthAttributes(aggMetric.systemMetricValues);
        healthAttributes.getChildAlertIds(aggMetric.criticalAlertIds, aggMetric.immediateAlertIds, aggMetric.warningAlertIds, aggMetric.infoAlertIds);
        return aggMetric;
    }

    public double getHealth() {
        return healthAttributes.getHealth();
    }

    public double getAvailability() {
        return healthAttributes.getAvailability();
    }

    /**
     * Overwrites the stored health and flags the health attributes for the next delta.
     */
    public void setHealth(double health) {
        healthAttributes.setHealth(health);

        gemFireDeltaStatusFlag |= ResourceCache.flagHealthAttributesChd;
    }

    /**
     * Same as getParentsUuids but returns an empty set instead of null.
     */
    public Set<UUID> getParentResourceUuids() {
        Set<UUID> groupIds = getParentsUuids();
        if (groupIds == null)
            groupIds = Collections.emptySet();
        return groupIds;
    }

    public Set<UUID> getChildResourceUuids() {
        Set<UUID> groupIds = getChildrenUuids();
        if (groupIds == null)
            groupIds = Collections.emptySet();
        return groupIds;
    }

    /**
     * Data counts as outdated after five monitoring intervals plus 3 seconds. With a 5-minute
     * interval that is 5*5*60*1000 + 3000 = 1,503,000 ms, so data 1,503,001 ms old is outdated.
     */
    public static boolean isOutdated(long currentTime, long dataTime, int monitoringInterval) {
        final long OUTDATED_CYCLE_COUNT = 5;
        final long DELTA_IN_MILLISECONDS = 3000; // 3 second
        if ((currentTime - dataTime) > (OUTDATED_CYCLE_COUNT * monitoringInterval * 60 * 1000) + DELTA_IN_MILLISECONDS) {
            return true;
        }
        return false;
    }

    /**
     * Returns false when the configuration does not enable clearing alarms on power-off.
     * Observations are checked first and property changes only if they do not detect power-off.
     */
    public boolean checkIfResoucePoweredOff(ForwardData forwardData) {
        if (!AnalyticsMain.analytics.getAnalyticsConfiguration().isClearAlarmsOnPowerOffEnabled()) {
            return false;
        }
        return checkIfResoucePoweredOff(forwardData.getObservations()) || checkIfResoucePoweredOff(forwardData.getPropertyChanges());
    }

    /**
     * Synchronized, and recreates the AtomicBoolean when deserialization has left it null.
     */
    public synchronized void setPoweredOff(boolean poweredOff) {
        if (this.poweredOff == null) {
            this.poweredOff = new AtomicBoolean(poweredOff);
        }
        else {
            this.poweredOff.set(poweredOff);
        }
    }

    /**
     * Detects a transition rather than a state: the incoming value must be in the power-off set
     * and the value already stored in the property cache must be in the power-on set. A second
     * consecutive power-off report therefore returns false.
     */
    private boolean checkIfResoucePoweredOff(PropertyChanges propertyChanges) {
        if (propertyChanges == null || propertyChanges.getPropertyData() == null) {
            return false;
        }
        PowerStateData powerState = resourcePowerState.getPowerState(resourceKindKey);
        if (powerState != null && powerState.isProperty()) {
            MetricData metricData = propertyChanges.getPropertyData().get(powerState.getMetricKey());
            if (metricData == null) {
                return false;
            }
            if ((powerState.getPowerOffDoubleValue() != null && metricData.getValue() != null && powerState.getPowerOffDoubleValue().contains(metricData.getValue())) ||
                (powerState.getPowerOffStringValue() != null && metricData.getStringValue() != null && powerState.getPowerOffStringValue().contains(metricData.getStringValue()))) {
                PropertyCache propertyCache = getPropertyCache(powerState.getMetricKey());
                if (propertyCache != null &&
                    ((powerState.getPowerOnDoubleValue() != null && propertyCache.getLastValue() != null && powerState.getPowerOnDoubleValue().contains(propertyCache.getLastValue()) ||
                    (powerState.getPowerOnStringValue() != null && propertyCache.getLastStrValue() != null && powerState.getPowerOnStringValue().contains(propertyCache.getLastStrValue()))))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Numeric variant for kinds whose power state is a metric: an observation of the power
     * attribute with a power-off value, while the cached last value is in the power-on set,
     * signals the transition.
     */
    private boolean checkIfResoucePoweredOff(Observations observations) {
        if (observations == null) {
            return false;
        }
        PowerStateData powerState = resourcePowerState.getPowerState(resourceKindKey);
        if (powerState != null && !powerState.isProperty()) {
            long[] attributeIds = observations.attrIds;
            for (int i = 0; i < attributeIds.length; i++) {
                if ((CommonUtils.getAttributeKeyId(attributeIds[i]) == powerState.getAttributeId()) && (powerState.getPowerOffDoubleValue() != null && powerState.getPowerOffDoubleValue().contains(observations.values[i]))) {
                    AttributeCache attributeCache = getAttributeCache(powerState.getMetricKey());
                    Double lastValue = attributeCache != null ? attributeCache.getLastValue() : null;
                    if ((lastValue != null && powerState.getPowerOnDoubleValue() != null && powerState.getPowerOnDoubleValue().contains(lastValue))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Mean update interval per requested metric that has a loaded cache; -1 appears when a mean
     * cannot be computed yet.
     */
    public Map<MetricKey, Integer> getDataIntervals(Set<MetricKey> metricKeys) {
        Map<MetricKey, Integer> map = new HashMap<MetricKey, Integer>();
        if (metricKeys == null || metricKeys.isEmpty()) {
            return map;
        }
        for (MetricKey metricKey : metricKeys) {
            AttributeCache attrCache = attributes.get(metricKey);
            if (attrCache != null) {
                map.put(metricKey, attrCache.getMeanUpdateInterval());
            }
        }
        return map;
    }
    /**
     * Same transition test over a map of property values, but it logs when the property cache is
     * missing before returning false.
     */
    public boolean checkIfResoucePoweredOff(Map<MetricKey, ResourcePropertyValue.PropertyValue> propertyChanges) {
        if (propertyChanges == null || propertyChanges.isEmpty()) {
            return false;
        }
        PowerStateData powerState = resourcePowerState.getPowerState(resourceKindKey);
        if (powerState != null && powerState.isProperty()) {
            ResourcePropertyValue.PropertyValue propertyValue = propertyChanges.get(powerState.getMetricKey());
            if (propertyValue == null) {
                return false;
            }
            if ((powerState.getPowerOffDoubleValue() != null &&
                 propertyValue.getValue() != null && powerState.getPowerOffDoubleValue().contains(propertyValue.getValue())) ||
                (powerState.getPowerOffStringValue() != null &&
                 propertyValue.getStringValue() != null &&
                 powerState.getPowerOffStringValue().contains(propertyValue.getStringValue()))) {
                PropertyCache propertyCache = getPropertyCache(powerState.getMetricKey());
                if (propertyCache == null) {
                    logger.info("property cache null for property : " +
                                powerState.getMetricKey() + " resourceId:" + resourceId +
                                " , when checking for powerstate change");
                    return false;
                }
                if ((powerState.getPowerOnDoubleValue() != null &&
                     propertyCache.getLastValue() != null &&
                     powerState.getPowerOnDoubleValue().contains(propertyCache.getLastValue())) ||
                    (powerState.getPowerOnStringValue() != null &&
                     propertyCache.getLastStrValue() != null &&
                     powerState.getPowerOnStringValue().contains(propertyCache.getLastStrValue()))) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * The compareAndSet both checks and clears the flag, so each power-off signal cancels alarms
     * once. Only attributes with a known mean interval below the configured maximum are cancelled
     * and marked outdated.
     */
    public void cancelAlarmsOnPowerOff() {
        //don't do anything if poweredOff flag is not set
        if (poweredOff == null || !poweredOff.compareAndSet(true, false)) {
            return;
        }

        AnalyticsConfiguration config = AnalyticsMain.analytics.getAnalyticsConfiguration();

        for (AttributeCache attrCache : attributes.values()) {
            try {
                int attributeMeanInterval = attrCache.getMeanUpdateInterval();
                if (attributeMeanInterval != -1 && attributeMeanInterval < config.getMaxAttributeIntervalForPoweredOffResources()) {
                    attrCache.cancelAlarms(lastTimestamp);
                    markMetricOutdatedInComparisonSymptom(attrCache.getMetricKey(), attrCache.attributeId);
                }
            }
            catch (Exception e) {
                logger.error("Unable to cancel alarms for resource: " + resourceId + " attribute: " + attrCache.attributeId + ". Message: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Last cached value, or null when the key is null or has no cache.
     */
    public Double getMetricValue(MetricKey metricKey, boolean skipOutdatedValue) {//skipOutdatedValue is not used
        if (metricKey != null) {
            AttributeCache attributeCache = attributes.get(metricKey);
            if (attributeCache != null) {
                return attributeCache.getLastValue();
            }
        }
        return null;
    }

    /**
     * Last data time of the metric's cache, or null when the key is null or has no cache.
     */
    public Long getLastTimeStamp(MetricKey metricKey) {
        if (metricKey != null) {
            AttributeCache attributeCache = attributes.get(metricKey);
            if (attributeCache != null) {
                return attributeCache.getLastTimestamp();
            }
        }
        return null;
    }

    /**
     * Returns the last value of the condition's own metric only when that metric has a cache with
     * data; otherwise null, so checkCondition falls back to the aggregated value.
     */
    private Double getConditionMetricValue(CMWhereClause condition) {
        if (condition != null && condition.metric != null) {
		    AttributeCache attrCache = getExistingAttributeCache(condition.metric);
		    if (attrCache != null && attrCache.isDataReceived()) {
		        return attrCache.getLastValue();
		    }

		    return null;
        }
        return null;
    }

	/**
	 * A null condition passes. Otherwise the test uses the condition metric's value when there is
	 * one: a condition on another metric whose value is 3 tests 3, not this metric's value.
	 */
	private boolean checkCondition(CMWhereClause condition, Double thisMetricValue, Double conditionMetricValue) {
        if (condition != null) {
            assert thisMetricValue != null;
        	double value = conditionMetricValue != null ? conditionMetricValue : thisMetricValue;
        	boolean result = condition.checkCondition(value);
        	return result;
        }

		return true;
	}


    /**
     * Returns an empty aggregate when the cache is missing, has no data, holds a null value or
     * fails the condition. Outdated data is logged but still used.
     */
    public CMCallback.AggrMetric getAggregatedMetric(MetricKey metricKey, long timestamp, CMWhereClause condition) {
        CMCallback.AggrMetric result = new CMCallback.AggrMetric();
        AttributeCache attrCache = getExistingAttributeCache(metricKey);

        if (attrCache == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Attribute cache is null for metric " + metricKey + ", resName=" + resourceName + ", resId=" + resourceId);
            }
            return result;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("attrCache=" + attrCache + ", dataReceived=" + attrCache.isDataReceived() + ", timestamp=" + new Date(attrCache.getLastTimestamp()) + ", value=" + attrCache.getLastValue()
                + ", resName=" + resourceName + ", resId=" + resourceId);
        }

        if (!attrCache.isDataReceived()) {
            if (logger.isDebugEnabled()) {
                logger.debug("No data received for metric " + metricKey + ", resName=" + resourceName + ", resId=" + resourceId);
            }
            return result;
        }

        final long dataTime = attrCache.getLastTimestamp();
        if (isOutdated(timestamp, dataTime, getMonitoringInterval())) {// outdated data is only logged
            if (logger.isDebugEnabled()) {
                logger.debug("Data is outdated for metric " + metricKey + ", resName=" + resourceName + ", resId=" + resourceId);
            }
        }
        Double value = attrCache.getLastValue();
        if (value == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Value is null for metric " + metricKey + ", resName=" + resourceName + ", resId=" + resourceId);
            }
            return result;
        }

    	Double conditionMetricValue = getConditionMetricValue(condition);
        if (!checkCondition(condition, value, conditionMetricValue)) {
            if (logger.isDebugEnabled()) {
                String msg = "Value " + value +" of metric " + metricKey + ", resName=" + resourceName + ", resId=" + resourceId + " does not match the condition " + condition;
            	if (condition.metric != null) {
                    msg += " with condition metric value " + conditionMetricValue;
            	}

                logger.debug(msg);
            }
            return result;
        }

        return result.add(dataTime, value);
    }

    /**
     * An attribute key can match several caches, such as instances of one metric, so all equal
     * matches are added. The condition metric value is computed once for the loop; caches with
     * null values or a failing condition are skipped.
     */
    public CMCallback.AggrMetric getAggregatedMetric(AttributeKey attrKey, long timestamp, CMWhereClause condition) {
        CMCallback.AggrMetric result = new CMCallback.AggrMetric();

        if (logger.isDebugEnabled()) {
            logger.debug("attrKey=" + attrKey + ", timestamp=" + new Date(timestamp) + ", attributes count=" + attributes.size() + ", resName=" + resourceName + ", resId=" + resourceId);
        }


        Collection<AttributeCache> attributeCaches = attributes.get(attrKey);
        if (attributeCaches != null) {
            Double conditionMetricValue = getConditionMetricValue(condition);    
            for (AttributeCache attrCache : attributeCaches) {
                if (logger.isDebugEnabled()) {
                    logger.debug("attrCache=" + attrCache);
                }

                boolean matchSuccessful = attrKey.equals(attrCache.getAttribute());
                if (matchSuccessful) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Matched!!! dataReceived=" + attrCache.isDataReceived() + ", timestamp=" + new Date(attrCache.getLastTimestamp()) + ", value=" + attrCache.getLastValue() +
                            ", resName=" + resourceName + ", resId=" + resourceId);
                    }

                    if (attrCache.isDataReceived()) {
                        final long dataTime = attrCache.getLastTimestamp();
                        if (isOutdated(timestamp, dataTime, getMonitoringInterval()) && logger.isDebugEnabled()) {
                            logger.debug("Data is outdated for metric " + attrCache.getMetricKey() + ", resName=" + resourceName + ", resId=" + resourceId);
                        }
                        //Accept the outdated data anyway

                        Double value = attrCache.getLastValue();
                        if (value == null) {
                            logger.info("Value is null for metric " + attrCache.getMetricKey() + ", resName=" + resourceName + ", resId=" + resourceId);
                            continue;
                        }

                        if (!checkCondition(condition, value, conditionMetricValue)) {
                            if (logger.isDebugEnabled()) {
                                String msg = "Value " + value +" of metric " + attrCache.getMetricKey() + ", resName=" + resourceName + ", resId=" + resourceId + " does not match the condition " + condition;
                                if (condition.metric != null) {
                                    msg += " with condition metric value " + conditionMetricValue;
                                }

                                logger.debug(msg);
                            }
                            continue;
                        }

                        if (logger.isDebugEnabled()) {
                            logger.debug("Adding value=" + value + " for calculation, resName=" + resourceName + ", resId=" + resourceId);
                        }
                        result.add(dataTime, value);
                    }
                }
            }
        }

        return result;
    }

    public int getAttributeCount() {
        return attributes.size();
    }

    public int getPropertiesCount() {
        return properties == null ? 0 : properties.size();
    }

    /**
     * Only valid for the total-alarm metric. Own plus child metric counts must reach the
     * configured minimum, so 30 own and 25 child against a minimum of 50 qualifies.
     */
    public boolean isValidForSmartAlarm(Integer attrKeyId) {
        assert attrKeyId.intValue() == AnalyticsEngine.getTotalAlarmMetricId().intValue();

        AnalyticsConfiguration config = AnalyticsMain.analytics.getAnalyticsConfiguration();

        double totalMetrics = healthAttributes.values[HealthAttributes.ALL_METRICS] + healthAttributes.values[HealthAttributes.CHILD_ALL_METRICS];
        if (totalMetrics >= config.getMinMetricCountForSmartAlert()) {
            return true;
        }

        return false;
    }

    /**
     * Flags the active state for the next delta.
     */
    public void setActive(boolean active) {
        this.active = active;
        gemFireDeltaStatusFlag |= flagActiveChd;
    }

    public Collection<AttributeCache> getAttributeCache() {
        return attributes.values();
    }

    public AttributeCache getAttributeCache(MetricKey metricKey) {
        return attributes.get(metricKey);
    }

    public Collection<AttributeCache> getAttributeCache(AttributeKey attKey) {
       return attributes.get(attKey);
    }

    /**
     * Returns a new list, so callers may change it without affecting the map.
     */
    public Collection<PropertyCache> getSymptomBasedPropertyCaches() {
        if (properties == null) {
            logger.error("Property cache map null in resource cache of resourceId:" + resourceId);
            return Collections.emptyList();
        }
        List<PropertyCache> caches = new ArrayList<PropertyCache>(properties.getSymptomBasedProperties());
        return caches;
    }

    /**
     * A new empty list when there is no manager, so callers can still add to it.
     */
    public ArrayList<AlertBase> getAllActiveAlerts() {
        if (problemAlertManager != null) {
            return problemAlertManager.getActiveAlerts();
        } else {
            return new ArrayList<AlertBase>();
        }
    }

    /**
     * Administrative alerts are returned only for resource kinds that the engine treats as part of
     * system health.
     */
    public List<AlertBase> getAllActiveAdministrativeAlerts() {
        if (problemAlertManager == null) {
            return Collections.emptyList();
        }

        if (AnalyticsEngine.isSystemHealthConsideredResource(resourceKindKey.adapterKind, resourceKindKey.resourceKind)) {
            return problemAlertManager.getActiveAdministrativeAlerts();
        }

        return Collections.emptyList();

    }

    /**
     * Adds each metric cache's external events to the resource-level list built by
     * getResourceExternalEvents.
     */
    public Collection<EventBase> getExternalEvents() {
        List<EventBase> alarms = getResourceExternalEvents();

        for (AttributeCache attrCache : attributes.values()) {
            alarms.addAll(attrCache.getExternalEvents());
        }

        return alarms;
    }

    /**
     * Despite its name, it also returns every internal event wrapper's event, active or not, and
     * the availability event, after the fault and external events.
     */
    public List<EventBase> getResourceExternalEvents() {
        List<EventBase> alarms = new ArrayList<EventBase>();

        for (Set<FaultEvent> faultEventSet : faultEvents.values()) {
            alarms.addAll(faultEventSet);
        }

        for (EventBase event : externalEvents.values()) {
            alarms.add(event);
        }

        for (EventWrapper eventWrap : resourceEvents.values()) {
            alarms.add(eventWrap.getEvent());
        }

        if (availabilityEvent != null) {
            alarms.add(availabilityEvent.getEvent());
        }

        return alarms;
    }

    public boolean hasChildren() {
        return getChildrenUuids() != null;
    }

    public void fillDTHistoryInfo(Map<Integer, Integer> engineIdAttrCount) {
        for (AttributeCache attrCahce : attributes.values()) {
            attrCahce.incrementDTEngineCount(engineIdAttrCount);
        }
    }


    public String getAdapterKind() {
        return resourceKindKey.adapterKind;
    }

    public String getResourceKind() {
        return resourceKindKey.resourceKind;
    }

    /**
     * Walks this resource's children and keeps those whose relationship entry has kind type GROUP.
     */
    public Set<UUID> getParentGroupIds() {
        Set<UUID> groupIds = new HashSet<UUID>();
        for (UUID id : getChildResourceUuids()) {
            RelationshipCache.ResourceRelationshipInfo relationshipInfo = AnalyticsEngine.getRelationshipCache().getRelaltioshipInfo(id);
            if (relationshipInfo != null && relationshipInfo.resKindType == CommonConstants.ResourceKindType.GROUP)
                groupIds.add(id);
        }
        return groupIds;
    }

    /**
     * Reads the mask, then each flagged field in toDelta's exact order, then the attribute and
     * property deltas. lastTimestamp only moves forward. The availability event and fault events
     * come with a presence boolean. InvalidDeltaException is rethrown; any other failure is logged
     * and swallowed, leaving later fields unread.
     */
    @Override
    public void fromDelta(DataInput in) throws IOException, InvalidDeltaException {
        try {
            int status = in.readInt();

            if ((status & flagResourceNameChd) > 0) {
                resourceName = DataSerializer.<String> readObject(in);
            }
            if ((status & flagAirStatusesChd) > 0) {
                resourceStatusList = DataSerializer.<ResourceStatusList> readObject(in);
            }
            if ((status & flagHealthAttributesChd) > 0) {
                healthAttributes = DataSerializer.<HealthAttributes> readObject(in);
            }
            if ((status & flagTimestampForAlertsChd) > 0) {
                timestampForAlerts = DataSerializer.<Long> readObject(in);
            }
            if ((status & flagComputedMetricsChd) > 0) {
                computedMetrics = DataSerializer.<ComputedMetrics> readObject(in);
            }
            if ((status & flagLastTimestampChd) > 0) {
                long ts = in.readLong();
                if (ts > lastTimestamp) {
                    if (logger.isInfoEnabled()) {
                        long diff = ts - lastTimestamp;
                        if (diff > 45*60*1000) {
                            logger.info("(HA delta propagation) large increase in the last timestamp of resource: " + resourceId + ",new:" + ts + ",prev:" + lastTimestamp + ",diff:" + diff/(60*1000));
                        }
                    }
                    lastTimestamp = ts;
                }
                else {
                    logger.warn("Attempted to update lastTimestamp with a lower value, resource: " + resourceId + ", new:" + ts + " ,prev:" + lastTimestamp);
                }
            }
            if ((status & flagAvailabilityStatusChd) > 0) {
                availabilityStatus  = AvailabilityStatus.fromInt(in.readInt());
            }
            if ((status & flagResourceEventsChd) > 0) {
                resourceEvents = DataSerializer.<Map<EventKey, EventWrapper>> readObject(in);
            }
            if ((status & flagExternalEventsChd) > 0) {
                externalEvents = DataSerializer.<Map<EventKey, EventBase>> readObject(in);
            }
            if ((status & flagAvailabilityEventChd) > 0) {
                if (in.readBoolean()) {
                    availabilityEvent = DataSerializer.<EventWrapper> readObject(in);
                }
                else {
                    availabilityEvent = null;
                }
            }
            if ((status & flagFaultEventsChd) > 0) {
                if (in.readBoolean()) {
                    faultEvents = DataSerializer.<Map<String, Set<FaultEvent>>> readObject(in);
                }
                else {
                    faultEvents = null;
                }
            }
            if ((status & flagActiveChd) > 0) {
                active = in.readBoolean();
            }
            if ((status & flagReloadingChd) > 0) {
                reloading = in.readBoolean();
            }
            if ((status & flagProblemAlertMgrChd) > 0) {
                problemAlertManager = DataSerializer.readObject(in);
            }
            if ((status & flagComparisonAlarmMgrChd) > 0) {
                comparisonSymptomAlarmManager = DataSerializer.readObject(in);
                if (comparisonSymptomAlarmManager != null) {
                    // A deserialized comparison manager needs its symptom conditions fixed up
                    // before use.
                    comparisonSymptomAlarmManager.fixSymptomConditions();
                }
            }

            if (attributes == null) {
                logger.error("fromDelta: attributes is null for resourceId:" + resourceId);
                throw new InvalidDeltaException("fromDelta: attributes is null for resourceId:" + resourceId);
            }
            attributes.fromDelta(in);

            // Properties are read only when this instance has a property map, so sender and
            // receiver must agree on that.
            if (properties != null) {
                properties.fromDelta(in);
            }
        }
        catch (InvalidDeltaException ex) {
            logger.warn("fromDelta invalid delta for resId:" + resourceId, ex);
            throw ex;
        }
        catch (Throwable t) { //this is required because GemFire only prints warning for exceptions
            logger.fatal("fromDelta failed: " + t.getMessage() + " for resourceId:" + resourceId, t);
        }
    }

    @Override
    public boolean hasDelta() {
        // True for any flagged field or pending attribute or property delta.
        return gemFireDeltaStatusFlag > 0 ||
               attributes.hasDelta() ||
               (properties != null && properties.hasDelta());
    }

    /**
     * Counts the flagged fields plus the attribute and property delta counts: a mask of 33 with no
     * map deltas gives 2.
     */
    public int getDeltaCount() {
        int result = Integer.bitCount(gemFireDeltaStatusFlag);
        result += attributes.getDeltaCount();
        result += properties != null ? properties.getDeltaCount() : 0;
        return result;
    }

    /**
     * Writes the mask and then each flagged field in a fixed order that fromDelta mirrors, holding
     * the status-list lock while writing it. The mask is reset only after everything is written,
     * so if writing fails the flags remain for the next delta.
     */
    @Override
    public void toDelta(DataOutput out) throws IOException {
        try {
            out.writeInt(gemFireDeltaStatusFlag);
            if ((gemFireDeltaStatusFlag & flagResourceNameChd) > 0) {
                DataSerializer.writeObject(resourceName, out);
            }
            if ((gemFireDeltaStatusFlag & flagAirStatusesChd) > 0) {
                synchronized(resourceStatusList) {
                    DataSerializer.writeObject(resourceStatusList, out);
                }

            }
            if ((gemFireDeltaStatusFlag & flagHealthAttributesChd) > 0) {
                DataSerializer.writeObject(healthAttributes, out);
            }
            if ((gemFireDeltaStatusFlag & flagTimestampForAlertsChd) > 0) {
                DataSerializer.writeObject(timestampForAlerts, out);
            }
            if ((gemFireDeltaStatusFlag & flagComputedMetricsChd) > 0) {
                DataSerializer.writeObject(computedMetrics, out);
            }
            if ((gemFireDeltaStatusFlag & flagLastTimestampChd) > 0) {
                out.writeLong(lastTimestamp);
            }
            if ((gemFireDeltaStatusFlag & flagAvailabilityStatusChd) > 0) {
                out.writeInt(availabilityStatus.value);
            }
            if ((gemFireDeltaStatusFlag & flagResourceEventsChd) > 0) {
                DataSerializer.writeObject(resourceEvents, out);
            }
            if ((gemFireDeltaStatusFlag & flagExternalEventsChd) > 0) {
                DataSerializer.writeObject(externalEvents, out);
            }
            if ((gemFireDeltaStatusFlag & flagAvailabilityEventChd) > 0) {
                out.writeBoolean(availabilityEvent != null);
                if (availabilityEvent != null) {
                    DataSerializer.writeObject(availabilityEvent, out);
                }
            }
            if ((gemFireDeltaStatusFlag & flagFaultEventsChd) > 0) {
                out.writeBoolean(faultEvents != null);
                if (faultEvents != null) {
                    DataSerializer.writeObject(faultEvents, out);
                }
            }
            if ((gemFireDeltaStatusFlag & flagActiveChd) > 0) {
                out.writeBoolean(active);
            }
            if ((gemFireDeltaStatusFlag & flagReloadingChd) > 0) {
                out.writeBoolean(reloading);
            }
            if ((gemFireDeltaStatusFlag & flagProblemAlertMgrChd) > 0) {
                DataSerializer.writeObject(problemAlertManager, out);
            }
            if ((gemFireDeltaStatusFlag & flagComparisonAlarmMgrChd) > 0) {
                DataSerializer.writeObject(comparisonSymptomAlarmManager, out);
            }

            attributes.toDelta(out);
            if (properties != null) {
                properties.toDelta(out);
            }

            gemFireDeltaStatusFlag = 0;
        }
        catch (Throwable t) { //this is required because GemFire only prints warning for exceptions
            logger.fatal("toDelta failed: " + t.getMessage() + " for resourceId:" + resourceId, t);
        }
    }

    /**
     * Adds a non-null cache and increments the engine's attribute count; the key id argument is
     * not consulted.
     */
    public void addAttributeCache(int attributeKeyId, AttributeCache attributeCache) {
        if (attributeCache != null) {
            attributes.add(attributeCache);
            AnalyticsEngine.incrementNumberOfAttributes(1);
        }
    }

    /**
     * The base implementation publishes no badges, and the badge getters below return -1.0.
     */
    public Observations publishBadges(long timestamp) {
        return null;
    }

    public void calculateBadges() {
    }

    public double getHealthBadge() {
        return -1.0;
    }

    public double getRiskBadge() {
        return -1.0;
    }

    public double getEfficiencyBadge() {
        return -1.0;
    }

    public Observations computeBadges(Observations observations, long timestamp) {
        return observations;
    }

    protected UUID getDefaultNamedSettingsUuid() {
        return null;
    }

    /**
     * Public so the alert managers can mark their state for the next delta.
     */
    public void setComparisonAlarmMgrChdFlag() {
        gemFireDeltaStatusFlag |= ResourceCache.flagComparisonAlarmMgrChd;
    }

    public void setProblemAlertMgrChdFlag() {
        gemFireDeltaStatusFlag |= ResourceCache.flagProblemAlertMgrChd;
    }

    /**
     * The adapter kind and resource kind joined with "|".
     */
    public String getResourceKindId() {
        return getAdapterKind() + "|" + getResourceKind();
    }

    /** Clears expired change events in the resource
     * @return true if any change events were removed, false otherwise
     */
    public boolean clearExpiredChangeEvents() {
        boolean removed = false;
        synchronized (externalEvents) {
            Set<EventKey> eventsKeysToRemove = new HashSet<EventKey>();
            for (Map.Entry<EventKey, EventBase> entry : externalEvents.entrySet()) {
                EventKey eventKey = entry.getKey();
                if (eventKey.getChangeCancelTime() != null && eventKey.getChangeCancelTime() <= lastTimestamp) {
                    eventsKeysToRemove.add(eventKey);
                }
            }

            if (!eventsKeysToRemove.isEmpty()) {
                externalEvents.keySet().removeAll(eventsKeysToRemove);
                removed = true;
                gemFireDeltaStatusFlag |= flagExternalEventsChd;
            }
        }

        return removed;
    }

    /**
     * @param eventIds
     * @return set of canceled events ids. If empty, some internal error occurred during event cancellation
     */
    public Set<UUID> cancelEvents(Set<UUID> eventIds) {
        Set<UUID> cancelledAlarms = new HashSet<UUID>();

        synchronized (externalEvents) {
            Set<EventKey> keysToRemove = new HashSet<EventKey>();
            Set<EventBase> events = new HashSet<EventBase>();
            EventBase event;
            UUID alarmUuid;

            for (Map.Entry<EventKey, EventBase> entry : externalEvents.entrySet()) {
                event = entry.getValue();
                alarmUuid = UUID.fromString(event.getxAlarmID().getUUID());
                if (eventIds.contains(alarmUuid)) {
                    events.add(event);
                    keysToRemove.add(entry.getKey());
                    cancelledAlarms.add(alarmUuid);
                }
            }

            if (!keysToRemove.isEmpty()) {
                if (EventAlarmManager.cancelEvents(events, System.currentTimeMillis(), this)) {
                    externalEvents.keySet().removeAll(keysToRemove);
                    gemFireDeltaStatusFlag |= flagExternalEventsChd;
                } else {
                    cancelledAlarms.clear();
                }
            }
        }

        synchronized (resourceEvents) {
            Set<UUID> reCancelledAlarms = new HashSet<UUID>();

            Set<EventKey> keysToRemove = new HashSet<EventKey>();
            Set<EventBase> events = new HashSet<EventBase>();
            EventBase event;
            UUID alarmUuid;

            for (Map.Entry<EventKey, EventWrapper> entry : resourceEvents.entrySet()) {
                event = entry.getValue().getEvent();
                alarmUuid = UUID.fromString(event.getxAlarmID().getUUID());
                if (eventIds.contains(alarmUuid)) {
                    events.add(event);
                    keysToRemove.add(entry.getKey());
                    reCancelledAlarms.add(alarmUuid);
                }
            }

            if (!keysToRemove.isEmpty()) {
                if (EventAlarmManager.cancelEvents(events, System.currentTimeMillis(), this)) {
                    resourceEvents.keySet().removeAll(keysToRemove);
                    gemFireDeltaStatusFlag |= flagResourceEventsChd;
                } else {
                    reCancelledAlarms.clear();
                }
            }

            if (!reCancelledAlarms.isEmpty()) {
                cancelledAlarms.addAll(reCancelledAlarms);
            }
        }

        if (availabilityEvent != null) {
            EventBase availEvent = availabilityEvent.getEvent();
            UUID alarmUuid = UUID.fromString(availEvent.getxAlarmID().getUUID());
            if (availEvent != null && eventIds.contains(alarmUuid)) {
                EventAlarmManager.cancelEvent(availEvent, System.currentTimeMillis(), this);
                cancelledAlarms.add(alarmUuid);
                availabilityEvent = null;
                gemFireDeltaStatusFlag |= flagAvailabilityEventChd;
            }
        }

        return cancelledAlarms;
    }

    /**
     * Each attribute cache cancels the value events listed for it; attributes without a cache are
     * skipped.
     */
    public Set<UUID> cancelValueEvents(Map<Integer, Set<UUID>> valueEventIds) {
        Set<UUID> cancelledAlarms = new HashSet<UUID>();

        for (Map.Entry<Integer, Set<UUID>> entry : valueEventIds.entrySet()) {
            Integer attrId = entry.getKey();
            AttributeCache attrCache = getExistingAttributeCache(attrId);
            if (attrCache != null) {
                cancelledAlarms.addAll(attrCache.cancelEvents(entry.getValue()));
            }
        }

        return cancelledAlarms;
    }

    /**
     * Changes the caller's set: ids cancelled as faults, events or value events are removed, so on
     * return it holds only the ids not found. Faults get a cancel date and go through
     * processEvent, where the fault logic matches them by message.
     */
    public void cancelAlarms(Set<UUID> alarmIds) {
        if (alarmIds != null && !alarmIds.isEmpty()) {
            Set<FaultEvent> faultEvents = new HashSet<FaultEvent>();
            for (EventBase eventBase : getActiveFaultAlarms()) {
                if (!(eventBase instanceof FaultEvent)) {
                    continue;
                }

                FaultEvent faultEvent = (FaultEvent) eventBase;
                UUID alarmUuid = UUID.fromString(faultEvent.getxAlarmID().getUUID());
                if (alarmIds.contains(alarmUuid)) {
                    faultEvent.setCancelDate(System.currentTimeMillis()); //it is canceled in one go after the list is obtained
                    faultEvents.add(faultEvent);
                    alarmIds.remove(alarmUuid);
                }
            }

            if (!faultEvents.isEmpty()) {
                for (FaultEvent event : faultEvents) {
                    processEvent(event);
                }
            }

            if (!alarmIds.isEmpty()) {//not all alerts were fault alerts
                Set<UUID> resultTmp = cancelEvents(alarmIds);
                if (resultTmp != null && !resultTmp.isEmpty()) {
                    alarmIds.removeAll(resultTmp);
                }
            }

            if (!alarmIds.isEmpty()) {//not all alerts were events
                //find value alerts
                for (AttributeCache attrCache : attributes.values()) {
                    Set<UUID> resultTmp = attrCache.cancelEvents(alarmIds);
                    if (resultTmp != null && !resultTmp.isEmpty()) {
                        alarmIds.removeAll(resultTmp);
                    }

                    if (alarmIds.isEmpty()) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * This and the following alert operations call the problem alert manager directly, so they
     * need one to exist.
     */
    public void cancelAllAlerts() {
        problemAlertManager.cancelAllAlerts();
    }

    public Map<UUID, Long> cancelAlerts(Set<UUID> alertIds) {
        return problemAlertManager.cancelAlerts(alertIds);
    }

    public AlertActionResult suspendAlerts(Collection<UUID> alertIds, int minutes) {
        return problemAlertManager.suspendAlerts(alertIds, minutes);
    }

    public AlertActionResult takeOwnershipAlerts(Collection<UUID> alertIds) {
        return problemAlertManager.takeOwnershipAlerts(alertIds);
    }

    public AlertActionResult releaseOwnershipAlerts(Collection<UUID> alertIds) {
        return problemAlertManager.releaseOwnershipAlerts(alertIds);
    }

    public void updateExpiredSuspendedAlerts(Collection<UUID> alertIds) {
        problemAlertManager.updateExpiredSuspendedAlerts(alertIds);
    }

    /**
     * No-op in the base implementation.
     */
    public void updateEffectivePolicyID() {
        //NOOP
    }

    /**
     * The settings are found once through the resource's policy id and cached, and the shown code
     * never resets the cache. A missing setting is logged with a stack trace and gives null.
     */
    public BadgeThresholdSettings getBadgeThresholdSettingsForResource() {
        if (badgeSettings == null) {
            final UUID policyId = AlertSymptomAssignmentPartitionedCache.getInstance().getPolicyIdForResourceFromCache(resourceId);
            badgeSettings = PolicyBadgeSettingLocalCache.getInstance().getBadgeThresholdSetting(policyId, resourceKindKey.adapterKind, resourceKindKey.resourceKind);
        }

        if(badgeSettings == null) {
            Exception e = new IllegalStateException("badge setting wrapper for resourceId: " + resourceId + " should not be null here.");
            logger.error(e.getMessage(), e);
            return null;
        }

        return badgeSettings.getBadgeThresholdSetting();
    }

    /**
     * Unlike getActiveAnalyticalAlarms, this includes external events of every class, the active
     * availability event, fault alarms and symptom-based property alarms.
     */
    public List<EventBase> getAllActiveAlarms(boolean includeSystemAttributes) {
        List<EventBase> alarms = new ArrayList<EventBase>();
        for (EventWrapper eventWrapper : resourceEvents.values()) {
            if (eventWrapper.isEventActive()) {
                alarms.add(eventWrapper.getEvent());
            }
        }

        alarms.addAll(externalEvents.values());

        if (availabilityEvent != null && availabilityEvent.isEventActive()) {
            alarms.add(availabilityEvent.getEvent());
        }

        alarms.addAll(getActiveFaultAlarms());

        for (AttributeCache attributeCache : attributes.values()) {
            if (!includeSystemAttributes && AnalyticsEngine.isSystemAttribute(attributeCache.getAttributeId())) {
                continue; // to make it faster. Otherwise it needs to iterate over all events inside attr cache, if attrCache is system metric
            }
            attributeCache.getActiveAlarms(alarms);
        }
        if (properties != null) {
            for (PropertyCache propertyCache : properties.getSymptomBasedProperties()) {
                ValueEvent alarm = propertyCache.getAlarm();
                if (alarm != null) {
                    alarms.add(alarm);
                }
            }
        }
        return alarms;
    }

    /**
     * Collects symptom infos from every event store, metric cache, property cache and comparison
     * manager, limited to symptomId when given. A symptom without a metric key that is not a
     * metric-event type gathers nothing from metric caches; an instanced symptom, or one without a
     * key, checks all caches; otherwise only that key's cache is checked.
     */
    public List<IProblemSymptomInfo> getAllActiveAlarms(String symptomId) {
        List<IProblemSymptomInfo> alarms = new ArrayList<IProblemSymptomInfo>();
        SymptomDefinitionData symptomData = null;
        if (symptomId != null) {
        	symptomData = SymptomDefinitionCache.getInstance().getSymptomDefinitionData(symptomId);
        	if (symptomData == null) {
        		logger.warn("Cannot get symptom definition for symptom id " + symptomId + " in getAllActiveAlarms");
        	}
        }
        for (EventWrapper eventWrapper : resourceEvents.values()) {
            if (eventWrapper.isEventActive() && eventWrapper.getEvent().getSymptomDefinitionId() != null
                && (symptomId == null || eventWrapper.getEvent().getSymptomDefinitionId().equals(symptomId))) {
                Collection<String> symptomIds = Collections.singletonList(eventWrapper.getEvent().getSymptomDefinitionId());
                alarms.add(AlarmUtil.constructProblemSymptomInfo(eventWrapper.getEvent(), symptomIds, symptomData));
            }
        }


        for (EventBase event : externalEvents.values()) {
            if (event != null && event.getSymptomDefinitionId() != null
                && (symptomId == null || event.getSymptomDefinitionId().equals(symptomId))) {
                Collection<String> symptomIds = Collections.singletonList(event.getSymptomDefinitionId());
                alarms.add(AlarmUtil.constructProblemSymptomInfo(event, symptomIds, symptomData));
            }
        }

        if (availabilityEvent != null && availabilityEvent.isEventActive() && availabilityEvent.getEvent().getSymptomDefinitionId() != null
            && (symptomId == null || availabilityEvent.getEvent().getSymptomDefinitionId().equals(symptomId))) {
            Collection<String> symptomIds = Collections.singletonList(availabilityEvent.getEvent().getSymptomDefinitionId());
            alarms.add(AlarmUtil.constructProblemSymptomInfo(availabilityEvent.getEvent(), symptomIds, symptomData));
        }


        for (Set<FaultEvent> faultEventSet : faultEvents.values()) {
            for (FaultEvent event : faultEventSet) {
                if (event.getSymptomDefinitionId() != null
                    && (symptomId == null || event.getSymptomDefinitionId().equals(symptomId))) {
                    Collection<String> symptomIds = Collections.singletonList(event.getSymptomDefinitionId());
                    alarms.add(AlarmUtil.constructProblemSymptomInfo(event, symptomIds, symptomData));
                }
            }
        }

        if (symptomId != null && symptomData != null) {

        	MetricKey symptomMetricKey = symptomData.getMetricKey();
        	if (symptomMetricKey == null && symptomData.getType() != Constants.ConditionTypeEnum.CONDITION_METRIC_EVENT) {
        		// Should not have null metric key at this point, nothing to collect.
        	} else if (symptomData.isInstanced() || symptomMetricKey == null){
            	for (AttributeCache attributeCache : attributes.values()) {
                    List<IProblemSymptomInfo> alarmList = attributeCache.getActiveAlarms(symptomId, symptomData);
                    if (alarmList != null) {
                        alarms.addAll(alarmList);
                    }
                }
        	} else {
            	//get alarm for that metric only
            	AttributeCache attributeCache = attributes.get(symptomMetricKey);
            	if (attributeCache != null) {
                    List<IProblemSymptomInfo> alarmList = attributeCache.getActiveAlarms(symptomId, symptomData);
                    if (alarmList != null) {
                        alarms.addAll(alarmList);
                    }
            	}
        	}
        } else {

            for (AttributeCache attributeCache : attributes.values()) {
                List<IProblemSymptomInfo> alarmList = attributeCache.getActiveAlarms(null, null);
                if (alarmList != null) {
                    alarms.addAll(alarmList);
                }
            }
        }

        if (properties != null) {
            for (PropertyCache propertyCache : properties.getSymptomBasedProperties()) {
                ValueEvent alarm = propertyCache.getAlarm();
                if (alarm != null && alarm.getSymptomDefinitionId() != null && (symptomId == null || alarm.getSymptomDefinitionId().equals(symptomId))) {
                    Collection<String> symptomIds = Collections.singletonList(alarm.getSymptomDefinitionId());
                    alarms.add(AlarmUtil.constructProblemSymptomInfo(alarm, symptomIds, symptomData));
                }
            }
        }
        if (comparisonSymptomAlarmManager != null) {
            List<IProblemSymptomInfo> alarmList = comparisonSymptomAlarmManager.getActiveAlarms(symptomId, symptomData);
            if (alarmList != null) {
                alarms.addAll(alarmList);
            }
        }
        return alarms;
    }

    /**
     * A separate hook, so which children feed health attributes can differ from getChildrenUuids.
     */
    public Set<UUID> getChildrenUuidsForHealthAttributes() {
        return getChildrenUuids();
    }

    /**
     * Adds the computed metrics and the child resources of this resource to the request.
     *
     * @param paramWrapper
     */
    public void resolveEntries(ComputedAndSystemMetricsParamWrapper paramWrapper) {
        if (computedMetrics != null) { //set list of computed metrics
            computedMetrics.resolveEntries(paramWrapper);
        }

        //set list of child resources - should be prepared for calculation of health attributes
        Set<UUID> childrenUuids = getChildrenUuidsForHealthAttributes();
        if (childrenUuids != null && !childrenUuids.isEmpty()) {
            paramWrapper.param.systemMetricsResources.put(resourceUuid, childrenUuids);
            paramWrapper.allResources.addAll(childrenUuids);
        }
    }

    /**
     * Enters calculated system metrics and computed metrics
     *
     * @param request
     * @param result
     */
    public void setComputedAndSystemMetricsResult(ComputedAndSystemMetricsParamWrapper.ComputedAndSystemMetricsParam request, ComputedAndSystemMetricsResult.ComputedAndSystemMetrics result) {
        assert result != null;
        if (computedMetrics != null) {
            computedMetrics.setComputedMetricsResult(result.computedMetrics);
        }

        childHealthAttributes = result.systemMetrics;
    }

    /**
     * Queries the alert service for this resource's active alerts using its document id and
     * converts each record to an AlertBase.
     */
    private ArrayList<AlertBase> getAllActiveAlertsFromDatabase() {
        ArrayList<AlertBase> activeAlerts = new ArrayList<AlertBase>();
        IAlertDataService alertSvc = AnalyticsMain.analytics.getAlertShardingClient();
        List<XDBDocumentID> resourceIds = new ArrayList<XDBDocumentID>();
        IResourceDataCachingService cachingService = 
            AnalyticsMain.analytics.getDataServiceContainer().getLocalResourceDataCachingService();
        XDBDocumentID docId = cachingService.getIdByIntegerId(getResourceId());
        resourceIds.add(docId);
        Map<XDBDocumentID, Set<AlertData>> results = alertSvc.getAllActiveAlerts(resourceIds, null);
        if (logger.isDebugEnabled()) {
            logger.debug("HVM this.getResourceId()" + getResourceId());
            logger.debug("HVM docId" + docId);
            logger.debug("HVM results" + results);
        }
        
        if (results != null) {
            Set<AlertData> alertSet = results.get(docId);
            if (alertSet != null) {
                Iterator<AlertData> iter = alertSet.iterator();
                while (iter.hasNext()) {
                    AlertData alert = iter.next();
                    AlertBase alertBase = AlertData.alertFromAlertData(alert);
                    activeAlerts.add(alertBase);
                }
            }
        }
        return activeAlerts;
    }

    /**
     * A null filter set means no filtering on that field; null alerts are skipped.
     */
    private List<AlertBase> getActiveAlertsFromDatabase(Set<CommonConstants.AlertStateEnum> states, Set<String> impacts) {
        ArrayList<AlertBase> result = new ArrayList<AlertBase>();
        List<AlertBase> alertList = getAllActiveAlertsFromDatabase();
        if (alertList != null) {
            for (AlertBase alert : alertList) {
                if (alert == null) {
                    continue;
                }
                if (states != null && !states.contains(alert.getControlState())) {
                    continue;
                }
                if (impacts != null && !impacts.contains(alert.getImpact())) {
                    continue;
                }

                result.add(alert);
            }
        }
        return result;
    }

    /**
     * When HVMUtils.isHistoricViewModeEnabled is set the alerts come from the database, otherwise
     * from the in-memory manager.
     */
    public List<AlertBase> getActiveAlerts(Set<CommonConstants.AlertStateEnum> states, Set<String> impacts) {
        if (HVMUtils.isHistoricViewModeEnabled) {
            return getActiveAlertsFromDatabase(states, impacts);
        } 
        else {
            if (problemAlertManager == null) {
                return Collections.emptyList();
            }
            else {
                return problemAlertManager.getActiveAlerts(states, impacts);
            }
        }
    }

    public int getSuperMetricsCount() {
        return (computedMetrics != null) ? computedMetrics.getSuperMetricsCount() : 0;
    }

    /**
     * All internal system metrics are launch constants and they are always placed first
     * @param excludeChildAttributes
     * @param excludeAlertAttributes
     * @return
     */
    public int getHealthAttributesCount(boolean excludeChildAttributes, boolean excludeAlertAttributes) {
        return healthAttributes.getCount(excludeChildAttributes, excludeAlertAttributes);
    }

    public Observations getComplianceMetric(long timestamp) {
        return null;
    }
    
    public boolean isComplianceAlertsEnabled() {
        return AnalyticsEngine.getPolicyService().areComplianceAlertsEnabled(AnalyticsEngine.getEffectivePolicyId(resourceUuid), resourceKindKey);
	}

    /**
     * Periodic alert pass. The first call only stamps the evaluation time. Later calls run only
     * after two monitoring intervals without an evaluation: with a 5-minute interval, an
     * evaluation at 10:00 blocks runs until after 10:10. The pass runs only if the calculation
     * lock is free.
     */
    public Observations processAlertsForResource() {
        long startProcessTime = 0;
        final long timestamp = AnalyticsTimer.getCurrentTimeInMillis();

        //if last evaluation time is zero, then
        //just update lastEvaluationTime and return, next
        //iteration will do evaluation
        if (lastEvaluationTimestamp == 0) {
            updateLastEvaluationTimestamp(timestamp);
            return null;
        }

        //double-check that resource got new data for processing
        final long ts = lastEvaluationTimestamp + TimeUnit.MINUTES.toMillis(2 * getMonitoringInterval());
        if (timestamp <= ts) { //no new data for processing
            if (logger.isDebugEnabled()) {
                logger.debug("ResourceId: " + resourceId + " not processed for alerts. lastEvalTime: " + lastEvaluationTimestamp);
            }
            return null;
        }
        if (beginCalculation(timestamp)) {
            try {
                if (logger.isDebugEnabled()) {
                    logger.debug("EVALUATE ALERTS:  resourceId=" + resourceId);
                }

                long adapterTs = 0;
                // Sets timestampForAlerts as a side effect, which stops data timestamps from
                // moving during this pass.
                adapterTs = computeMaxAdaptersTimestamp(); // set timestampForAlerts

                if (adapterTs == -1) { //paranoid
                    if (logger.isDebugEnabled()) {
                        logger.debug("Timestamp for alert is -1, skip alert checking. resID:" + resourceId);
                    }
                    return null;
                }

                //cancel outdated alarms - need to cancel alarms
                //even no data from adapter for certain period of time
                if (logger.isDebugEnabled()) {
                    startProcessTime = System.currentTimeMillis();
                }

                cancelOutdatedAlarms();

                if (logger.isDebugEnabled()) {
                    logger.debug("ResourceId=" + resourceId + ". cancel outdated alarms in " + (System.currentTimeMillis() - startProcessTime) + " ms");
                    startProcessTime = System.currentTimeMillis();
                }

                //property alarms are checked only when no adapter is down
                if (!isAdapterDown()) {
                    checkRule(null);
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("ResourceId=" + resourceId + ". check property alarms in " + (System.currentTimeMillis() - startProcessTime) + " ms");
                    startProcessTime = System.currentTimeMillis();
                }

                manageAlerts();

                // Updated only after a full pass, so an early return leaves the next run due.
                updateLastEvaluationTimestamp(timestamp);

                if (logger.isDebugEnabled()) {
                    logger.debug("ResourceId=" + resourceId + ". Manage alerts in " + (System.currentTimeMillis() - startProcessTime) + " ms");
                }

                // While ComplianceScoreCache.isVCMRegistered reports true the compliance metric is
                // skipped and no observations are returned.
                if (ComplianceScoreCache.isVCMRegistered()) {
                    return null;
                } else {
                    Observations complianceObservations = getComplianceMetric(getTimestampForAlerts());
                    if (complianceObservations != null && complianceObservations.size() > 0) {
	                    checkThreshold(complianceObservations, MetricType.COMMON_METRIC, new ArrayList<Observations>());
                    }

                    //after compliance metric was processes compliance-score alerts are generated/updated
                    //manage them the same way as external events, no matter what alert external plugins are configured
                    manageComplianceProblemAlerts();

                    return complianceObservations;
                }
            }
            finally {
                // The alert timestamp is cleared before the lock is released, so the next holder
                // starts outside alert mode.
                clearTimestampForAlerts();
                endCalculation();
            }
        }
        return null;
    }

    /**
     * Outside alert processing this is getLastTimestamp; otherwise the later of the alert and data
     * times, so alert time 900 with data time 1,000 gives 1,000.
     */
    public long getTimestampForAlerts() {
        if (timestampForAlerts == -1) {
            return getLastTimestamp();
        }
        return Math.max(timestampForAlerts, lastTimestamp);
    }

    private boolean isAlertProcessingThread() {
        if (timestampForAlerts == -1) {
            return false;
        }
        return true;
    }

    public void clearTimestampForAlerts() {
        timestampForAlerts = -1;
        gemFireDeltaStatusFlag |= ResourceCache.flagTimestampForAlertsChd;
    }

    /**
     * Newest timestamp among this resource's adapter instances, stored in timestampForAlerts and
     * returned; -1 when none is known. Cached adapter times are used as they are. Missing ones are
     * skipped when the adapter is inactive, except for one adapter kind named by a string literal,
     * which uses the current time. Active adapters ask the analytics client. For example, 100 and
     * 250 give 250.
     */
    public long computeMaxAdaptersTimestamp() {

        timestampForAlerts = -1;
        gemFireDeltaStatusFlag |= ResourceCache.flagTimestampForAlertsChd;//doesn't matter if below code fails, no partial update expected

        if (logger.isDebugEnabled()) {
            logger.debug("setTimestampForAlerts called for resID:" + resourceId);
        }
        IResourceDataCachingService srv = AnalyticsMain.analytics.getDataServiceContainer().getLocalResourceDataCachingService();
        XDBDocumentID resDocId = srv.getDocIdFromResourceIntId(resourceId, false);
        if (resDocId == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("resDocId null for resID:" + resourceId);
            }
            return timestampForAlerts;//-1
        }
        Set<XDBDocumentID> adapters = srv.getAdaptersForResource(resDocId);
        if (adapters == null || adapters.isEmpty()) {
            if (logger.isDebugEnabled()) {
                logger.debug("adapters null or empty for resID:" + resourceId + " == " + adapters);
            }
            return timestampForAlerts;//-1
        }
        if (logger.isDebugEnabled()) {
            logger.debug("adapters for resID:" + resourceId + " == " + adapters);
        }
        long maxTs = -1;
        for (XDBDocumentID adapter : adapters) {
            Integer adapterId = adapter.getInternalId();
            Long adTime = AlertProcessingThread.getAdapterTime(adapterId);
            if (adTime == null) {
                String adapterKind = srv.getResourceKeyByUUID(adapter.getUUID()).getAdapterKind();
                if (!isActiveAdapter(adapterId) && !adapterKind.equals("vCenter Operations Adapter")) {
                    continue;
                }
                if (!isActiveAdapter(adapterId) && adapterKind.equals("vCenter Operations Adapter")) {
                    adTime = AnalyticsTimer.getCurrentTimeInMillis(); //let alert generation happen for this adapter instance
                } else {
                    AnalyticsClient client = AnalyticsMain.analytics.getInitParam().analyticsClient;
                    Result<Long> ts = client.getLastTimestamp(adapter.getInternalId());
                    // A failed query caches -1 for the adapter so later passes do not ask again; a
                    // null, 0 or -1 answer is skipped without caching.
                    if (ts.isFailedCompletely()) {
                        AdapterTime adapterTime = new AdapterTime(-1L);
                        AlertProcessingThread.addToAdapterInstanceTimestamp(adapter.getInternalId(), adapterTime);
                        continue;
                    }
                    if (ts.getValue() != null && ts.getValue() != -1 && ts.getValue() != 0) {
                        adTime = ts.getValue();
                    } else {
                        continue;
                    }
                }
                AdapterTime adapterTime = new AdapterTime(adTime);
                AlertProcessingThread.addToAdapterInstanceTimestamp(adapter.getInternalId(), adapterTime);
            }
            if (adTime != null && maxTs < adTime) {
                maxTs = adTime;
            }
        }

        timestampForAlerts = maxTs;

        gemFireDeltaStatusFlag |= ResourceCache.flagTimestampForAlertsChd;//doesn't matter if below code fails, no partial update expected
        if (logger.isDebugEnabled()) {
            logger.debug("alert ts for resID:" + resourceId + " == " + timestampForAlerts);
        }

        return timestampForAlerts;
    }

    /**
     * The first status row for this resource from that adapter decides: DATA_RECEIVING,
     * OLD_DATA_RECEIVING and NO_DATA_RECEIVING count as active. No matching row logs a warning and
     * counts as inactive.
     */
    private boolean isActiveAdapter(Integer adapterId) {
        if (adapterId == null) {
            return false;
        }
        synchronized (resourceStatusList) {
        for (ResourceStatus resStatus : resourceStatusList) {
            if (resStatus != null &&
                resStatus.getResourceId() != null &&
                resStatus.getParentResourceId() != null &&
                resStatus.getStatus() != null &&
                resStatus.getResourceId() == resourceId &&
                resStatus.getParentResourceId().equals(adapterId)) {
                switch (resStatus.getStatus()) {
                    case RESOURCE_STATUS_DATA_RECEIVING:
                    case RESOURCE_STATUS_OLD_DATA_RECEIVING:
                    case RESOURCE_STATUS_NO_DATA_RECEIVING:
                        return true;
                    default:
                        return false;
                }
            }
        }
        }
        logger.warn("no matching ResourceStatus for adapter " + adapterId);
        return false;
    }

    /**
     * Parent ids of the rows in NO_DATA_RECEIVING, or null when there are none.
     */
    public Set<Integer> getAirIdsOfNoDataReceivingAlarmGenerated() {
        ResourceStatusList ndrResStatus = getResourceStatusList(Collections.singleton(CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_NO_DATA_RECEIVING));
        if (ndrResStatus != null && !ndrResStatus.isEmpty()) {
            Set<Integer> ndrParentIds = new HashSet<Integer>();
            for(ResourceStatus resourceStatus : ndrResStatus) {
                Integer parentResourceId = resourceStatus.getParentResourceId();
                ndrParentIds.add(parentResourceId);
            }
            return ndrParentIds;
        }
        return null;
    }

    /**
     * Non-static, so it reaches the enclosing resource's id and processEvent. An availability
     * change becomes an error event handled through processEvent, which also runs alert
     * management.
     */
    private class ErrorStatusChecker extends AnalyticsAvailabilityChecker {
        private final String MESSAGE = "Object has error status";

        public ErrorStatusChecker() {
            super(1, 1, true);
        }

        @Override
        protected boolean sendAvailabilityEvent(boolean available) {
            EventBase event = getEvent(available);
            if (event != null) {
                int resId = event.getResId();
                assert resId == resourceId;
                return processEvent(event);
            }
            return false;
        }

        public Email getEmail(boolean available) {
            // An email is built only for the unavailable case and only when the resource key can
            // be found; otherwise null.
            if (!available) {
                IResourceDataCachingService resourceDataCachingService = AnalyticsEngine.getResourceDataCachingService();
                ResourceKey resourceKey = resourceDataCachingService.getResourceKeyByIntegerId(resourceId);
                if (resourceKey != null) {
                    String message = "Adapter Instance object \"" + resourceKey.getResourceName() + "\" has error status";
                    Email email = new Email("System Alert: Adapter Instance object has error status", message);
                    return email;
                }
                logger.error("resource key not found for id = " + resourceId);
            }

            return null;
        }

        @Override
        public EventBase getEvent(boolean available) {
            return getDefaultEvent(resourceId, MESSAGE, available);
        }

        @Override
        protected EventBase getDefaultEvent(int resourceId, String message, boolean available) {
            // Starts from the base default event and sets class 3, subclass 4 and one-cycle waits,
            // so one report raises the event and one clear cancels it.
            EventBase event = super.getDefaultEvent(resourceId, message, available);
            event.setEventClass(3);
            event.setEventSubclass(4);
            event.setWatchWaitCycle(1);
            event.setCancelWaitCycle(1);
            return event;
        }
    }
}
