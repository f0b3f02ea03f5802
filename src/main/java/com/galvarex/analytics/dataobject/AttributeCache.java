/*
 * Keeps per-attribute state for one resource metric: the latest value and timestamp, a rolling
 * estimate of how often values arrive, and up to three threshold managers (hard, dynamic and
 * noise-based "smart") whose active events become this attribute's alarms. Incoming points pass
 * through update and updateValue, which refresh the last value, feed the interval estimate and,
 * once a consumer has started draining it, a buffer of combined-metric points. The threshold
 * checks then read that last value. The object replicates through Geode deltas: each mutator sets
 * bits in gemFireDeltaStatusFlag, toDelta writes only the marked or modified parts, and fromDelta
 * must read them back in exactly the same order.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.availability.AlarmUtil;
import com.galvarex.alive.common.computedmetric.CMCallback;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.Symptom;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.alive.common.dt.DTType;
import com.galvarex.alive.common.dt.dtobject.DTObject;
import com.galvarex.alive.dbaccess.AnalyticsFastLoaderCache;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.AnalyticsTimer;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.statsplatform.persistence.util.HVMUtils;
import com.vmware.vcops.analytics.symptomdef.EvaluationPlanLeaf;
import com.vmware.vcops.common.violation.MetricViolation;
import com.vmware.vcops.platform.api.model.common.result.ResourceAttributeLastValueResult;
import com.vmware.vcops.platform.common.fsdb.model.request.LastDataPointRequest;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.prefs.BackingStoreException;

import org.apache.geode.DataSerializer;
import org.apache.geode.Delta;
import org.apache.geode.InvalidDeltaException;
import org.apache.log4j.Logger;

/**
 * Per-attribute cache that also serves as its own Geode delta, so only changed managers, flags and
 * points travel between members.
 */
public class AttributeCache extends CommonDataCache implements Delta {

    private static final long serialVersionUID = 6961983070374546556L;

    private static final Logger logger = Logger.getLogger(AttributeCache.class.getName());
    /**
     * Default number of mean update intervals a value may age before getFreshValue treats it as
     * outdated.
     */
    private static final int OUTDATED_CYCLE_COUNT = 5;
    /**
     * 1440 minutes, used in getFreshValue in place of the measured mean for excluded metrics, so
     * they are allowed to age far longer.
     */
    private static final int EXCLUDE_METRICS_MEAN_UPDATE_INTERVAL = 60 * 24;

    protected final int attributeId;

    /**
     * The last four observed gaps between points, in whole minutes, oldest first; null until the
     * second recorded point.
     */
    private short[] updateInterval = null;

    /**
     * Integer average of updateInterval in minutes, or -1 while any of the four slots is still
     * unfilled.
     */
    private short meanUpdateInterval = -1;

    /**
     * Packs the string, noise-enabled and exclude flags into one byte; read and written only
     * through the setters and is* methods below.
     */
    private byte bitfield;
    private final static byte flagIsString = 0b0000_0001;
    private final static byte flagEnableNoise = 0b0000_0010;
    private final static byte flagExclude = 0b0000_0100;

    // Hard threshold manager
    protected HardThresholdManager hardThresholdManager;

    // Dynamic Threshold Plugin
    protected DynamicThresholdManager dynamicThresholdManager;

    // Smart Threshold Plugin
    private DynamicThresholdManager smartThresholdManager;

    // Last data
    protected Double lastValue = null;
    /**
     * Points gathered since getCombinedMetrics last drained them; stays null, and so collects
     * nothing, until the first getCombinedMetrics call.
     */
    private CMCallback.PointArray combinedMetrics;

    /**
     * Delta status bit marking that combinedMetrics changed; its value, 0b1000, lies above the
     * three bitfield flags, so it can be set together with the flagExclude bit.
     */
    protected static final int flagCombinedMetricsChd = 1 << 3;

    @Override
    public void toDelta(DataOutput out) throws IOException {
        // The superclass part is written first, and fromDelta reads it first; every later write
        // here has a matching read in the same position.
        super.toDelta(out);

        // The status bit with flagExclude's value is reused as a delta marker; updateValue and
        // setExclude both set it, so the exclude flag and the last value travel together.
        if ((gemFireDeltaStatusFlag & flagExclude) > 0) {
            out.writeBoolean(isExclude());
        }

        // Each manager always gets a boolean marker, so the reader knows whether an object
        // follows.
        if (hardThresholdManager != null && hardThresholdManager.isModified()) {
            out.writeBoolean(true);
            // The modified flag is cleared before writing, so the next delta does not resend an
            // unchanged manager.
            hardThresholdManager.setModified(false);
            DataSerializer.writeObject(hardThresholdManager, out);
        } else {
            out.writeBoolean(false);
        }

        if (dynamicThresholdManager != null && dynamicThresholdManager.isModified()) {
            out.writeBoolean(true);
            dynamicThresholdManager.setModified(false);
            DataSerializer.writeObject(dynamicThresholdManager, out);
        } else {
            out.writeBoolean(false);
        }

        if (smartThresholdManager != null && smartThresholdManager.isModified()) {
            out.writeBoolean(true);
            smartThresholdManager.setModified(false);
            DataSerializer.writeObject(smartThresholdManager, out);
        } else {
            out.writeBoolean(false);
        }

        if ((gemFireDeltaStatusFlag & flagExclude) > 0) {
            // A null last value is sent as a false marker with no double after it, because
            // writeDouble needs a value.
            if (lastValue == null) {
                out.writeBoolean(false);
            } else {
                out.writeBoolean(true);
                DataSerializer.writeDouble(lastValue, out);
            }
        }

        // The whole buffer is sent, not just the added points, so a receiver replaces its copy
        // rather than merging.
        if ((gemFireDeltaStatusFlag & flagCombinedMetricsChd) > 0) {
            DataSerializer.writeObject(combinedMetrics, out);
        }
    }

    @Override
    public void fromDelta(DataInput in, int status) throws IOException, InvalidDeltaException {
        // Reads mirror toDelta field for field, so status must carry the same bits the writer
        // tested; a mismatch would shift every later read.
        super.fromDelta(in, status);
        try {
            if ((status & flagExclude) > 0) {
                setExcludeInternal(in.readBoolean());
            }

            if (in.readBoolean()) {
                hardThresholdManager = (HardThresholdManager) DataSerializer.readObject(in);
                // Symptom conditions on the freshly deserialized manager are re-linked here, the
                // same step fixSymptomConditions runs for an existing one.
                hardThresholdManager.fixSymptomConditions();
            }

            if (in.readBoolean()) {
                dynamicThresholdManager = (DynamicThresholdManager) DataSerializer.readObject(in);
            }

            if (in.readBoolean()) {
                smartThresholdManager = (DynamicThresholdManager) DataSerializer.readObject(in);
            }

            if ((status & flagExclude) > 0) {
                if (in.readBoolean()) {
                    lastValue = DataSerializer.readDouble(in);
                }
            }

            if ((status & flagCombinedMetricsChd) > 0) {
                combinedMetrics = (CMCallback.PointArray) DataSerializer.readObject(in);
            }

        } catch (ClassNotFoundException e) {
            logger.error("fromDelta failed with ClassNotFoundException: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean hasDelta() {
        return isModified();
    }

    @Override
    public boolean isModified() {
        // The managers track their own modified state, so any one of them changing makes the whole
        // cache count as modified, even when no status bit of this class is set.
        boolean mgrs = false;
        mgrs |= hardThresholdManager == null ? false : hardThresholdManager.isModified();
        mgrs |= dynamicThresholdManager == null ? false : dynamicThresholdManager.isModified();
        mgrs |= smartThresholdManager == null ? false : smartThresholdManager.isModified();

        return super.isModified() || mgrs;
    }

    /**
     * The hard and dynamic managers start empty and are built on demand; only the noise manager is
     * built here, and only when noise is enabled.
     */
    public AttributeCache(AttributeCacheParam param) {
        super(param.resourceId, param.metricKey);
        attributeId = param.attributeId;
        setIsString(param.isString);
        setEnableNoise(param.enableNoise);
        dynamicThresholdManager = null; // will be created later, if needed
        hardThresholdManager = null; // will be created later, if needed
        combinedMetrics = null;
        // If noise is enabled, create smart threshold manager
        smartThresholdManager = (isEnableNoise()) ? new DynamicThresholdManager(resourceId, attributeId,
                                                                                getMetricKey(), DTType.noise)
                : null;
    }

    public void setExclude(boolean exclude) {
        setExcludeInternal(exclude);
        // Marks the exclude bit for the next delta, so toDelta also resends the last value.
        gemFireDeltaStatusFlag |= flagExclude;
    }

    @Override
    public String toString() {
        return getMetric();
    }

    /**
     * Equality and hashCode rest on attributeId alone, so caches for different resources that
     * share an attribute id compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AttributeCache) {
            AttributeCache other = (AttributeCache) obj;
            return this == other || attributeId == other.attributeId;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return attributeId;
    }

    /**
     * Runs the threshold managers against the stored lastValue; the timestamp only decides whether
     * the check happens at all.
     */
    @Override
    public void checkAlarms(
            long timestamp,
            PredictionsEventInfo newPredictionsEvents,
            ObservationList abnormalityData)
                    throws Exception {

        String stringValue = null;
        if (isString()) {
            // For string attributes the double held in lastValue is turned back into its string
            // form by AnalyticsEngine before the managers see it.
            stringValue = AnalyticsEngine.getStringValue(lastValue);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Check Attr Threadhold" + resourceId + "-" + attributeId);
        }

        // Data points older than the last processed one are skipped
        if (timestamp >= lastTimestamp) {
            // Hard thresholds are checked even for excluded metrics, and are passed no abnormality
            // data.
            if (hardThresholdManager != null) {
                hardThresholdManager.checkThreshold(timestamp, lastValue, stringValue, newPredictionsEvents, null);
            }

            // If metric is excluded, no dt alarm should be analyzed.
            if (!isExclude()) {
                // Dynamic thresholds need three things: the metric is not excluded, a DT manager
                // exists, and DT is not switched off engine-wide.
                if (dynamicThresholdManager != null && !AnalyticsMain.analytics.isDtDisabled()) {
                    dynamicThresholdManager.checkThreshold(timestamp, lastValue, stringValue, newPredictionsEvents,
                                                           abnormalityData);
                }
            }
        } else {
            logger.warn(
                        String.format("Received data point for attribute kind %s (RID:%d, ATTRID:%d) will be skipped because its timestamp is less than the timestamp of last processed data point (lastTimestamp=%d, currentTimestamp=%d).",
                                      this.getAttribute(), resourceId, attributeId, lastTimestamp, timestamp));
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Complete Attr Threadhold" + resourceId + "-" + attributeId);
        }

    }

    /*
     * This function should be called only for total_alarm, only for containers and
     * for smart threshold
     */
    public void checkSmartThresholds(
            long timestamp,
            double value,
            PredictionsEventInfo newPredictionsEvents,
            ObservationList abnormalityData)
                    throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("Check Smart Threadhold " + resourceId + "-" + attributeId);
        }

        // Data points older than the last processed one are skipped
        if (timestamp >= lastTimestamp) {
            // Only the noise manager is used here, and it receives the passed value rather than
            // lastValue; any attribute without noise enabled is just logged as a misuse.
            if (isEnableNoise() && smartThresholdManager != null) {
                smartThresholdManager.checkThreshold(timestamp, value, null, newPredictionsEvents, abnormalityData);
            } else {
                logger.error("This function can be called only for containers resources and only for total_alarm ID="
                        + AnalyticsEngine.getTotalAlarmMetricId() + ". but was called for " + resourceId + "-"
                        + attributeId);
            }
        } else {
            logger.warn(
                        String.format("Received data point for attribute kind %s (RID:%d, ATTRID:%d) will be skipped because its timestamp is less than the timestamp of last processed data point (lastTimestamp=%d, currentTimestamp=%d).",
                                      this.getAttribute(), resourceId, attributeId, lastTimestamp, timestamp));
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Complete Smart Threadhold " + resourceId + "-" + attributeId);
        }

    }

    /**
     * Null when no hard manager exists or it has no active event.
     */
    public ValueEvent getHtAlarm() {
        if (hardThresholdManager != null) {
            return hardThresholdManager.getActiveEvent();
        } else {
            return null;
        }
    }

    public ValueEvent getDtAlarm() {
        return dynamicThresholdManager != null ? dynamicThresholdManager.getActiveEvent() : null;
    }

    public ValueEvent getSmartAlarm() {
        if (isEnableNoise() && smartThresholdManager != null) {
            return smartThresholdManager.getActiveEvent();
        } else {
            return null;
        }
    }

    /**
     * Only KPI hard-threshold alarms count as analytical here, while any active DT alarm is added;
     * smart alarms are not included.
     */
    @Override
    public void getActiveAnalyticalAlarms(Collection<EventBase> alarms) {
        ValueEvent alarm = null;
        if (hardThresholdManager != null) {
            alarm = hardThresholdManager.getActiveEvent();
        }
        if (alarm != null && alarm.isKeyPerformanceIndicator()) {
            alarms.add(alarm);
        }
        alarm = dynamicThresholdManager != null ? dynamicThresholdManager.getActiveEvent() : null;
        if (alarm != null) {
            alarms.add(alarm);
        }
        super.getActiveAnalyticalAlarms(alarms);
    }

    @Override
    public void getActiveAlarms(Collection<EventBase> alarms) {
        ValueEvent alarm = null;
        if (hardThresholdManager != null) {
            alarm = hardThresholdManager.getActiveEvent();
        }
        if (alarm != null) {
            alarms.add(alarm);
        }
        alarm = dynamicThresholdManager != null ? dynamicThresholdManager.getActiveEvent() : null;
        if (alarm != null) {
            alarms.add(alarm);
        }
        super.getActiveAlarms(alarms);
    }

    @Override
    public List<IProblemSymptomInfo> getActiveAlarms(String symptomId, SymptomDefinitionData symptomData) {
        List<IProblemSymptomInfo> alarms = null;
        ValueEvent alarm = null;
        if (hardThresholdManager != null) {
            alarm = hardThresholdManager.getActiveEvent();
            if (alarm != null) {
                // A hard alarm can satisfy several symptom definitions, so the set of active ones
                // is both matched and passed along.
                Set<String> activeSymptoms = hardThresholdManager.getActiveSymptomDefIds(alarm);
                if (symptomId == null || activeSymptoms.contains(symptomId)) {
                    if (alarms == null) {
                        alarms = new ArrayList<IProblemSymptomInfo>(1);
                    }
                    alarms.add(AlarmUtil.constructProblemSymptomInfo(alarm, activeSymptoms, symptomData));
                }
            }
        }
        if (dynamicThresholdManager != null) {
            alarm = dynamicThresholdManager.getActiveEvent();
            // DT and smart alarms carry a single symptom definition id; alarms with none are
            // skipped.
            if (alarm != null && alarm.getSymptomDefinitionId() != null) {
                if (symptomId == null || symptomId.equals(alarm.getSymptomDefinitionId())) {
                    Collection<String> symptomIds = Collections.singletonList(alarm.getSymptomDefinitionId());
                    if (alarms == null) {
                        alarms = new ArrayList<IProblemSymptomInfo>(1);
                    }
                    alarms.add(AlarmUtil.constructProblemSymptomInfo(alarm, symptomIds, symptomData));
                }
            }
        }

        if (isEnableNoise() && smartThresholdManager != null) {
            alarm = smartThresholdManager.getActiveEvent();
            if (alarm != null && alarm.getSymptomDefinitionId() != null) {
                if (symptomId == null || symptomId.equals(alarm.getSymptomDefinitionId())) {
                    Collection<String> symptomIds = Collections.singletonList(alarm.getSymptomDefinitionId());
                    if (alarms == null) {
                        alarms = new ArrayList<IProblemSymptomInfo>(1);
                    }
                    alarms.add(AlarmUtil.constructProblemSymptomInfo(alarm, symptomIds, symptomData));
                }
            }
        }

        List<IProblemSymptomInfo> alarmList = super.getActiveAlarms(symptomId, symptomData);
        if (alarmList != null) {
            if (alarms == null) {
                // When only the superclass found alarms, its list is returned as is rather than
                // copied.
                alarms = alarmList;
            } else {
                alarms.addAll(alarmList);
            }
        }
        return alarms;
    }

    /**
     * Returns how many of the up to three managers reported a cancel, so 0 to 3; the logged diff
     * is the gap in whole minutes between cancelTime and the last point.
     */
    public int cancelAlarms(long cancelTime) throws BackingStoreException {
        int count = 0;
        if (hardThresholdManager != null) {
            if (logger.isInfoEnabled() && hardThresholdManager.getActiveEvent() != null) {
                logger.info("Canceling HT alarm for inactive attribute, resource: " + resourceId + ", attribute:"
                        + attributeId + ", rsrc ts:" + cancelTime + ", attr ts:" + lastTimestamp + ", diff: "
                        + (cancelTime - lastTimestamp) / 60000 + ", cur ts:" + System.currentTimeMillis());
            }
            if (hardThresholdManager.cancelAlarm(cancelTime)) {
                count++;
            }
        }
        if (dynamicThresholdManager != null) {
            if (logger.isInfoEnabled() && dynamicThresholdManager.getActiveEvent() != null) {
                logger.info("Canceling DT alarm for inactive attribute, resource: " + resourceId + ", attribute:"
                        + attributeId + ", rsrc ts:" + cancelTime + ", attr ts:" + lastTimestamp + ", diff: "
                        + (cancelTime - lastTimestamp) / 60000 + ", cur ts:" + System.currentTimeMillis());
            }
            if (dynamicThresholdManager.cancelAlarm(cancelTime)) {
                count++;
            }
        }
        if (isEnableNoise() && smartThresholdManager != null) {
            if (logger.isInfoEnabled() && smartThresholdManager.getActiveEvent() != null) {
                logger.info("Canceling smart threshold alarm for inactive attribute, resource: " + resourceId
                        + ", attribute:" + attributeId + ", rsrc ts:" + cancelTime + ", attr ts:" + lastTimestamp
                        + ", diff: " + (cancelTime - lastTimestamp) / 60000 + ", cur ts:" + System.currentTimeMillis());
            }
            if (smartThresholdManager.cancelAlarm(cancelTime)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void loadAlarmsFromDatabase(Boolean dtEnabled, ResourceCache resourceCache) {
        // Expects to run once, before any hard manager exists; the new manager is kept only when
        // loading reports success, otherwise the field stays null.
        assert hardThresholdManager == null;
        HardThresholdManager tempNumericChecker = new HardThresholdManager(resourceId, attributeId, getMetricKey());
        if (tempNumericChecker.loadThresholdsAndAlarm(true, resourceCache, false)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Hard threshold manager created for resource: " + resourceId + " ,attribute: "
                        + getMetric());
            }
            hardThresholdManager = tempNumericChecker;
        }
        // DT and noise managers are not created here, only refreshed if they already exist, for
        // example from cacheDTObject or a delta.
        if (dynamicThresholdManager != null) {
            dynamicThresholdManager.loadThresholdsAndAlarm(dtEnabled, resourceCache, false);
        }
        if (isEnableNoise() && smartThresholdManager != null) {
            smartThresholdManager.loadThresholdsAndAlarm(dtEnabled, resourceCache, false);
        }
    }

    @Override
    public void loadAlarmsFromCache(AnalyticsFastLoaderCache cache, Boolean dtEnabled, ResourceCache resourceCache) {
        // Same flow as loadAlarmsFromDatabase, but thresholds and alarms come from the preloaded
        // fast-loader cache.
        assert hardThresholdManager == null;
        HardThresholdManager tempNumericChecker = new HardThresholdManager(resourceId, attributeId, getMetricKey());
        if (tempNumericChecker.preloadThresholdsAndAlarm(cache, true, resourceCache, false)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Hard threshold manager created for resource: " + resourceId + " attribute: "
                        + getMetric());
            }
            hardThresholdManager = tempNumericChecker;
        }
        if (dynamicThresholdManager != null) {
            dynamicThresholdManager.preloadThresholdsAndAlarm(cache, dtEnabled, resourceCache, false);
        }
        if (isEnableNoise() && smartThresholdManager != null) {
            smartThresholdManager.preloadThresholdsAndAlarm(cache, dtEnabled, resourceCache, false);
        }
    }

    @Override
    public void reloadAlarms(AnalyticsFastLoaderCache cache, ResourceCache resourceCache) {
        // The manager is built whenever missing; if it ends up with neither plain nor composite
        // checkers it is dropped again, so the field only holds a manager that has some checker.
        if (hardThresholdManager == null) {
            hardThresholdManager = new HardThresholdManager(resourceId, attributeId, getMetricKey());
        }
        if (hardThresholdManager != null) {
            if (hardThresholdManager.initializeAlarmCheckers(cache, resourceCache, false)) {
                ValueEvent activeEvent = hardThresholdManager.getActiveEvent();
                if (activeEvent != null) {
                    // Re-wraps the surviving active event so the rebuilt checkers keep tracking
                    // it.
                    hardThresholdManager.setWrapperEvent(activeEvent);
                }
            } else if (!hardThresholdManager.initializeCompositeCheckers(cache, resourceCache)) {
                hardThresholdManager = null;
            }
        }
    }

    /**
     * Returns the DT object of the requested kind. Alarm objects always yield null, and a noise
     * request on a cache with noise disabled logs a warning and yields null.
     */
    public DTObject retrieveDTObject(DTType dtType) {

        // We can retrieve DT objects only for attribute cache. Containers should have DT plugin set to NULL!
        if (dynamicThresholdManager != null && dtType == DTType.dt) {
            return dynamicThresholdManager.retrieveDTObject();
        } else if (dtType == DTType.alarm) {
            // In smart threshold implementation, alarm objects are actually not needed, so just return here...
            return null;
        } else if (dtType == DTType.noise && smartThresholdManager != null) {
            if (isEnableNoise()) {
                return smartThresholdManager.retrieveDTObject();
            } else {
                logger.warn("Resource=" + resourceId + " attrKey=" + attributeId
                        + " must be total_alarm of container because tring to retrieve Noise DT object, but noise disabled for this attribute cache");
            }
        }
        return null;
    }

    /**
     * The short form passes no cache, so a DT manager created here starts without preloaded
     * thresholds or alarms.
     */
    public void cacheDTObject(DTObject dtObject) {
        cacheDTObject(dtObject, null, null, null);
    }

    void cacheDTObject(DTObject dtObject, AnalyticsFastLoaderCache cache, Boolean dtEnabled,
            ResourceCache resourceCache) {
        if (dtObject != null) {
            if (dtObject.getType() == DTType.dt) {
                // The DT manager is created on the first DT object and, when a cache is given,
                // loaded right away, so it checks thresholds from the start.
                if (dynamicThresholdManager == null) {
                    dynamicThresholdManager = new DynamicThresholdManager(resourceId, attributeId, getMetricKey(),
                                                                          DTType.dt);
                    if (cache != null) {
                        dynamicThresholdManager.preloadThresholdsAndAlarm(cache, dtEnabled, resourceCache, false);
                    }
                }
                dynamicThresholdManager.cacheDTObject(dtObject);
            } else if (dtObject.getType() == DTType.alarm) {
                // alarm objects are not cached
            } else if (dtObject.getType() == DTType.noise) {
                // Noise objects for an attribute without noise enabled are silently dropped.
                if (isEnableNoise() && smartThresholdManager != null) {
                    smartThresholdManager.cacheDTObject(dtObject);
                }
            } else {
                logger.warn("Unexpected plugin type provided while caching DT objects: " + dtObject.getType());
            }
        }

    }

    @Override
    public boolean hasActiveAlarms() {
        // Only hard and DT events are checked before deferring to the superclass; the smart
        // manager's event does not count.
        if ((hardThresholdManager != null && hardThresholdManager.getActiveEvent() != null)
                || (dynamicThresholdManager != null && dynamicThresholdManager.getActiveEvent() != null)) {
            return true;
        } else {
            return super.hasActiveAlarms();
        }
    }

    public boolean hasKIAlarms() {
        if ((hardThresholdManager != null && hardThresholdManager.getActiveEvent() != null
                && hardThresholdManager.getActiveEvent().isKeyPerformanceIndicator())
                || (dynamicThresholdManager != null && dynamicThresholdManager.getActiveEvent() != null
                        && dynamicThresholdManager.getActiveEvent().isKeyPerformanceIndicator())) {
            return true;
        } else {
            // The event maps are read under the same lock that guards updateValue, as they belong
            // to shared state.
            synchronized (this) {
                if (externalManagedEvents != null) {
                    for (ValueEvent event : externalManagedEvents.values()) {
                        if (event.isKeyPerformanceIndicator()) {
                            return true;
                        }
                    }
                }
                if (internalManagedEvents != null) {
                    for (EventWrapper eventWrap : internalManagedEvents.values()) {
                        // Internal events are assumed to wrap ValueEvents; any other kind would
                        // fail this cast.
                        ValueEvent event = (ValueEvent) eventWrap.getEvent();
                        if (event.isKeyPerformanceIndicator()) {
                            return true;
                        }
                    }
                }
            }

            return false;
        }
    }

    @Override
    public boolean hasKICondition() {
        return (hardThresholdManager != null && hardThresholdManager.hasKICondition())
                || (dynamicThresholdManager != null && dynamicThresholdManager.hasKICondition());
    }

    /**
     * True once any value has arrived through update, a delta or the historic-view lookup.
     */
    public boolean isDataReceived() {
        return lastValue != null;
    }

    public Double getLastValue() {
        // In historic view mode every call queries the data store again before returning.
        if (HVMUtils.isHistoricViewModeEnabled) {
            updateTimeValueIfHVM();
        }

        return lastValue;
    }

    @Override
    public long getLastTimestamp() {
        if (HVMUtils.isHistoricViewModeEnabled) {
            updateTimeValueIfHVM();
        }

        return super.getLastTimestamp();
    }

    /**
     * Returns lastValue, or null once it is older than the cycle count times the mean interval.
     * Example: mean 5 min and a null count give a 25-minute limit, so a 30-minute-old value yields
     * null; an excluded metric with a known mean gets 5 × 1440 = 7200 minutes.
     */
    public Double getFreshValue(Integer outdatedCycleCount) {
        if (HVMUtils.isHistoricViewModeEnabled) {
            // No freshness check in historic view mode
            return getLastValue();
        } else {
            // A count of zero or less turns the freshness check off.
            if (outdatedCycleCount == null || outdatedCycleCount > 0) {
                int actualMeanUpdateInterval = (isExclude() && meanUpdateInterval != -1)
                        ? EXCLUDE_METRICS_MEAN_UPDATE_INTERVAL
                        : meanUpdateInterval;
                // Age in minutes, rounded to nearest, measured on the analytics clock rather than
                // the system clock.
                long lastValueAgeMinute = Math.round((AnalyticsTimer.getCurrentTimeInMillis() - lastTimestamp) / 60000.0);
                long outdateLimitMinute = (outdatedCycleCount != null ? outdatedCycleCount : OUTDATED_CYCLE_COUNT)
                        * actualMeanUpdateInterval;
                if (logger.isDebugEnabled()) {
                    logger.debug("attribute key = " + getMetricKey() + ", value = " + lastValue + ", value age = "
                            + lastValueAgeMinute + " min., outdate limit = " + outdateLimitMinute + " min.");
                }
                // While the mean is still -1, the interval is unknown and the value is always
                // treated as fresh.
                if (actualMeanUpdateInterval != -1 && lastValueAgeMinute >= outdateLimitMinute) {
                    // The last value age bigger than allowed outdate period...
                    return null;
                } else {
                    // The last value is considered fresh...
                    return lastValue;
                }
            } else {
                // The check for the freshness is disabled...
                return lastValue;
            }
        }
    }

    @Override
    public void getActiveKPIAlarms(Collection<ValueEvent> alarms, int eventClass) {
        ValueEvent alarm = null;
        if (hardThresholdManager != null) {
            alarm = hardThresholdManager.getActiveEvent();
        }
        if (alarm != null && alarm.isKeyPerformanceIndicator() && alarm.getEventClass() == eventClass) {
            alarms.add(alarm);
        }
        alarm = dynamicThresholdManager != null ? dynamicThresholdManager.getActiveEvent() : null;
        if (alarm != null && alarm.isKeyPerformanceIndicator() && alarm.getEventClass() == eventClass) {
            alarms.add(alarm);
        }
        super.getActiveKPIAlarms(alarms, eventClass);
    }

    /**
     * The lock keeps the value, timestamp, interval history and combined-metric buffer consistent
     * with each other for readers that use the same lock.
     */
    protected void updateValue(long timestamp, double value) {
        synchronized (this) {
            lastValue = value;
            // A zero lastTimestamp means no earlier point, so there is no gap to measure yet.
            if (lastTimestamp != 0L) {
                long timeDiff = timestamp - lastTimestamp;
                updateInterval(timeDiff);
            }
            lastTimestamp = timestamp;
            // Marks the exclude bit so the next delta carries the new lastValue.
            gemFireDeltaStatusFlag |= flagExclude;

            if (combinedMetrics != null) {
                combinedMetrics.add(new CMCallback.Point(timestamp, value));
                gemFireDeltaStatusFlag |= flagCombinedMetricsChd;
            }

        }
    }

    public void update(ResourceCache resourceCache, long timestamp, double value) {
        // Points with equal timestamps are accepted and overwrite the value; older ones are only
        // logged.
        if (timestamp >= lastTimestamp) {
            updateValue(timestamp, value);
        } else {
            logger.info("Data Coming out of order New=" + timestamp + ", Last=" + lastTimestamp + ", metric='"
                    + getMetric() + "', attrId=" + attributeId + ", Resource='" + resourceCache.getResourceName()
                    + ", resId=" + resourceId);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Updated attribute " + attributeId + " of Resource " + resourceId + ", " + "timestamp="
                    + timestamp + ", value=" + value);
        }
    }

    /**
     * The first call only creates the buffer, which arms collection in updateValue; later calls
     * move all buffered points into arr and empty the buffer. So the first caller receives
     * nothing.
     */
    public void getCombinedMetrics(CMCallback.PointArray arr) {
        synchronized (this) {
            if (combinedMetrics == null) {
                combinedMetrics = new CMCallback.PointArray();
                gemFireDeltaStatusFlag |= flagCombinedMetricsChd;
            } else {
                arr.addAll(combinedMetrics);
                combinedMetrics.clear();
                gemFireDeltaStatusFlag |= flagCombinedMetricsChd;
            }
        }
    }

    public int getAttributeId() {
        return attributeId;
    }

    /**
     * Checks only symptoms carrying both a class and a subclass; class 2 is answered by the hard
     * manager and class 1 by the DT manager, and any other class gives false.
     */
    public boolean hasKIMetricsForSymptom(Symptom s) {
        Integer eventClass = s.getEventClass();
        Integer eventSubClass = s.getEventSubClass();
        if (eventClass != null && eventSubClass != null) {
            if (eventClass.intValue() == 2
                    && hardThresholdManager != null
                    && hardThresholdManager.hasKIConditionBySubClass(eventSubClass)) {
                return true;
            } else if (eventClass.intValue() == 1
                    && dynamicThresholdManager != null
                    && dynamicThresholdManager.hasKIConditionBySubClass(eventSubClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches the newest stored point from the last seven days and, if one exists, overwrites
     * lastValue and lastTimestamp. Any failure is logged at info and leaves both unchanged.
     */
    private void updateTimeValueIfHVM() {
        try {
            long currentTime = System.currentTimeMillis();
            // get last value within the 7 days range of time
            long gap = TimeUnit.DAYS.toMillis(7);
            LastDataPointRequest request = new LastDataPointRequest(Collections.singletonMap(resourceId,
                                                                                             Collections.singleton(attributeId)));
            request.setTimeRange(currentTime - gap, currentTime);
            ResourceAttributeLastValueResult result = AnalyticsMain.analytics.getFsdbClient().getLastDataPoints(request);
            ResourceAttributeLastValueResult.TimeValue tv = result.getLastTimeValue(resourceId, attributeId);
            if (tv != null) {
                lastValue = tv.value;
                lastTimestamp = tv.time;
            }
        } catch (Exception e) {
            logger.info(
                        "Cannot get last value for resource " + resourceId + " and attribute " + attributeId + " "
                                + e.getLocalizedMessage(),
                        e);
        }
    }

    /**
     * Counts DT and noise objects per engine id; with both objects on engine 3 and no entry yet,
     * engineInfo gets 3 → 2.
     */
    public void incrementDTEngineCount(Map<Integer, Integer> engineInfo) {

        DTObject[] dtObjects = { dynamicThresholdManager != null ? dynamicThresholdManager.retrieveDTObject() : null,
                                 smartThresholdManager != null ? smartThresholdManager.retrieveDTObject() : null };

        for (DTObject dtObject : dtObjects) {

            Integer engineId = dtObject != null ? dtObject.getEngineId() : null;

            if (engineId != null) {
                Integer oldValue = engineInfo.get(engineId);
                engineInfo.put(engineId, (oldValue != null ? oldValue : 0) + 1);
            }
        }

    }

    /**
     * Returns 0 without a DT object, 2 when the DT manager has a KI condition, otherwise 1.
     */
    public int getDtConfInfo() {
        int dtConfInfo = 0;
        if (dynamicThresholdManager != null && dynamicThresholdManager.retrieveDTObject() != null) {
            dtConfInfo = dynamicThresholdManager.hasKICondition() ? 2 : 1;
        }
        return dtConfInfo;
    }

    /**
     * Same scheme as getDtConfInfo, with thresholds on the hard manager in place of a DT object.
     */
    public int getHtConfInfo() {
        int htConfInfo = 0;
        if (hardThresholdManager != null && hardThresholdManager.hasThresholds()) {
            htConfInfo = hardThresholdManager.hasKICondition() ? 2 : 1;
        }
        return htConfInfo;
    }

    /**
     * Returns the highest criticality among active KPI events from both managers and both event
     * maps, or -1 when there are none.
     */
    public int getKpiAlarmCriticalitLevel() {
        int criticality = -1;
        int critLevel = -1;
        // highest criticality among the active KPI events
        if (hardThresholdManager != null && hardThresholdManager.getActiveEvent() != null
                && hardThresholdManager.getActiveEvent().isKeyPerformanceIndicator()) {
            criticality = hardThresholdManager.getActiveEvent().getCriticality();
        }
        if (dynamicThresholdManager != null && dynamicThresholdManager.getActiveEvent() != null
                && dynamicThresholdManager.getActiveEvent().isKeyPerformanceIndicator()) {
            critLevel = dynamicThresholdManager.getActiveEvent().getCriticality();
            if (critLevel > criticality) {
                criticality = critLevel;
            }
        }
        synchronized (this) {
            if (externalManagedEvents != null) {
                for (ValueEvent event : externalManagedEvents.values()) {
                    if (event.isKeyPerformanceIndicator()) {
                        critLevel = event.getCriticality();
                        if (critLevel > criticality) {
                            criticality = critLevel;
                        }
                    }
                }
            }
            if (internalManagedEvents != null) {
                for (EventWrapper eventWrap : internalManagedEvents.values()) {
                    ValueEvent event = (ValueEvent) eventWrap.getEvent();
                    if (event.isKeyPerformanceIndicator()) {
                        critLevel = event.getCriticality();
                        if (critLevel > criticality) {
                            criticality = critLevel;
                        }
                    }
                }
            }
        }
        return criticality;
    }

    @Override
    public boolean getCompositeConditionState(int key, List<MetricViolation> violationList) {
        // With no hard manager there are no composite conditions, so the state is reported as
        // false.
        if (hardThresholdManager == null) {
            logger.error("hard threshold manager is null: resource=" + resourceId + " attributeId:" + attributeId
                    + " attributeName:" + getMetric() + " key: " + key);
            return false;
        }
        return hardThresholdManager.getCompositeConditionState(key, violationList);
    }

    @Override
    public int getCompositeConditionStateLookup(EvaluationPlanLeaf leaf) {
        // Returns -1 as the lookup result when no hard manager exists.
        if (hardThresholdManager == null) {
            logger.error("hard threshold manager is null: resource=" + resourceId + " attributeId:" + attributeId
                    + " attributeName:" + getMetric());
            return -1;
        }
        return hardThresholdManager.getCompositeConditionStateLookup(leaf);
    }

    /**
     * The first node of the metric key names the group; the assert expects at least one node.
     */
    public String getTopLevelGroup() {
        assert getMetricKey().getNodes().size() > 0;
        return getMetricKey().getNodes().get(0).name;
    }

    public void fixSymptomConditions() {
        if (hardThresholdManager != null) {
            hardThresholdManager.fixSymptomConditions();
        }
    }

    /**
     * Not supported; fromDelta(DataInput, int) is used instead.
     */
    public void fromDelta(DataInput in) throws IOException, InvalidDeltaException {
        throw new RuntimeException("default from delta not implemented");
    }

    /**
     * Shifts the latest gap, in rounded minutes, into the four-slot window and recomputes the
     * mean. The first call only allocates zeros, so the mean is known from the sixth point onward.
     * Example: gaps 5, 5, 5 and 6 give 21 / 4 = 5.
     */
    private void updateInterval(long timeDiff) {
        if (updateInterval == null) {
            updateInterval = new short[] { 0, 0, 0, 0 };
        } else {
            long curIntervalMinutes = Math.round(timeDiff / 60000.0);
            // Gaps that round to zero (under 30 seconds) or do not fit in a short are ignored,
            // leaving the window and mean as they were.
            if (0 < curIntervalMinutes && curIntervalMinutes <= Short.MAX_VALUE) {
                updateInterval[0] = updateInterval[1];
                updateInterval[1] = updateInterval[2];
                updateInterval[2] = updateInterval[3];
                updateInterval[3] = (short) curIntervalMinutes;

                int sum = 0;
                for (int i = 0; i < updateInterval.length; ++i) {
                    // Any empty slot means the window is not yet full, so the mean stays unknown.
                    if (updateInterval[i] <= 0) {
                        setMeanUpdateInterval((short) -1);
                        return;
                    } else {
                        sum += updateInterval[i];
                    }
                }
                setMeanUpdateInterval((short) (sum / updateInterval.length));
            }
        }
    }

    public int getMeanUpdateInterval() {
        return meanUpdateInterval;
    }

    public void setMeanUpdateInterval(short meanUpdateInterval) {
        this.meanUpdateInterval = meanUpdateInterval;
    }

    private void setIsString(boolean isString) {
        if (isString) {
            bitfield |= flagIsString;
        } else {
            bitfield &= ~flagIsString;
        }
    }

    private void setEnableNoise(boolean enableNoise) {
        if (enableNoise) {
            bitfield |= flagEnableNoise;
        } else {
            bitfield &= ~flagEnableNoise;
        }
    }

    private void setExcludeInternal(boolean exclude) {
        if (exclude) {
            bitfield |= flagExclude;
        } else {
            bitfield &= ~flagExclude;
        }
    }

    public boolean isString() {
        return (bitfield & flagIsString) != 0;
    }

    public boolean isEnableNoise() {
        return (bitfield & flagEnableNoise) != 0;
    }

    public boolean isExclude() {
        return (bitfield & flagExclude) != 0;
    }

    /**
     * Carries active events from a replaced cache into this one. Each manager kind is handled only
     * when both caches have one, and a null previous event clears the new manager's active event.
     */
    public void applyPreviousAlarms(AttributeCache prevCache) {
        if (prevCache.hardThresholdManager != null && hardThresholdManager != null) {
            ValueEvent prevActiveEvent = prevCache.hardThresholdManager.getActiveEvent();
            if (prevActiveEvent != null) {
                hardThresholdManager.setWrapperEvent(prevActiveEvent);
            }
            hardThresholdManager.setActiveEvent(prevActiveEvent);
        }
        if (prevCache.dynamicThresholdManager != null && dynamicThresholdManager != null) {
            ValueEvent prevActiveEvent = prevCache.dynamicThresholdManager.getActiveEvent();
            if (prevActiveEvent != null) {
                dynamicThresholdManager.setWrapperEvent(prevActiveEvent);
            }
            dynamicThresholdManager.setActiveEvent(prevActiveEvent);
        }
        if (prevCache.smartThresholdManager != null && smartThresholdManager != null) {
            ValueEvent prevActiveEvent = prevCache.smartThresholdManager.getActiveEvent();
            if (prevActiveEvent != null) {
                smartThresholdManager.setWrapperEvent(prevActiveEvent);
            }
            smartThresholdManager.setActiveEvent(prevActiveEvent);
        }

        // The event maps are reset first so the previous cache's events replace, rather than join,
        // any already held here.
        externalManagedEvents = null;
        Collection<ValueEvent> externalEvents = prevCache.getExternalManagedEvents();
        if (externalEvents != null) {
            for (ValueEvent event : externalEvents) {
                addEvent(event);
            }
        }

        internalManagedEvents = null;
        Collection<EventBase> internalEvents = prevCache.getInternalManagedEvents();
        if (internalEvents != null) {
            for (EventBase event : internalEvents) {
                addInternalEvent(event);
            }
        }
    }

    /**
     * Copies the four slots into a new array so the two caches do not share one; the mean is
     * copied even when the previous window is null.
     */
    public void applyPreviousInterval(AttributeCache prevCache) {
        if (prevCache.updateInterval != null) {
            updateInterval = new short[4];
            updateInterval[0] = prevCache.updateInterval[0];
            updateInterval[1] = prevCache.updateInterval[1];
            updateInterval[2] = prevCache.updateInterval[2];
            updateInterval[3] = prevCache.updateInterval[3];
        }
        setMeanUpdateInterval(prevCache.meanUpdateInterval);
    }
}
