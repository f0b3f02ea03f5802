/*
 * Adds badge scoring to the per-resource cache. Preload stores badge attribute caches in slots
 * indexed by badge metric id, and incoming badge observations are rewritten so classic risk and
 * efficiency come from their component metrics. Classic health and anomaly are later derived from
 * system health, workload and the cached fault score. Alert-driven health, risk and efficiency
 * start from a baseline and move with each active alert's criticality. Workload is demand plus
 * overhead over capacity per container, instance and sub-container, rolled up by maximum, and
 * outgoing values are filtered by the resource's policy package.
 */
package com.galvarex.analytics.vm;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.MetricKey.NodeList;
import com.galvarex.alive.common.adapter3.events.EventConstants.AlertCriticalityEnum;
import com.galvarex.alive.common.dataobject.Observations;
import com.galvarex.alive.common.dataobject.events.AlertBase;
import com.galvarex.alive.common.dataobject.events.AlertBase.SymptomSetAlarmSymptomDef;
import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.galvarex.alive.common.dataobject.vm.VMConstants.BadgeMetricEnum;
import com.galvarex.alive.common.dataobject.vm.VMConstants.ResourceKindEnum;
import com.galvarex.alive.common.util.CommonConstants.AlertStateEnum;
import com.galvarex.alive.common.util.CommonConstants.GenericObjectDefinitionEnum;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.alive.dbaccess.AnalyticsFastLoaderCache;
import com.galvarex.alive.dbaccess.loaderdata.LoaderMetricData;
import com.galvarex.analytics.AnalyticsConfiguration;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.AttributeCache;
import com.galvarex.analytics.dataobject.PropertyCache;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.galvarex.analytics.dataobject.ResourceCacheParam;
import com.vmware.statsplatform.persistence.metadata.CapacityDefinition;
import com.vmware.statsplatform.persistence.metadata.CapacityMetricsDefinition;
import com.vmware.statsplatform.persistence.metadata.ResourceContainer;
import com.vmware.vcops.alerts.badges.Badge;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertDefinition;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertState;
import com.vmware.vcops.platform.common.MetricKeyReferences;
import com.vmware.vcops.platform.common.policy.PolicyAttributePackage;
import com.vmware.vcops.platform.metric.MetricKeyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class encapsulates the badge metrics and other data needed for badge
 * calculation for a given resource.
 */
public class BadgeResourceCache extends ResourceCache
{
    private static final long serialVersionUID = -4354457549024104168L;

    private static final Logger logger = Logger.getLogger(BadgeResourceCache.class);

    // Double constant to represent unknown state
    private static final double BADGE_UNKNOWN_VALUE = -1.0d;
    /**
     * Replaces the configured staleness threshold for the custom datacenter resource kind in
     * isAttributeCacheUpdatedRecentlyForWorkload; like the elapsed times it is compared with, it
     * is in milliseconds, here 3,600,000.
     */
    private static final long CUSTOM_DATACENTER_WORKLOAD_TIME_LIMIT = 60 * 60 * 1000L; //one hour

    // Long constant to represent invalid metric id
    public static long INVALID_METRICID = 0;

    // enum on resourceKind
    private final ResourceKindEnum resourceKindEnum;

    // badge metrics and the corresponding configuration parameters
    private volatile BadgeAttributeCache[] badgeAttributes;

    // health badge related attributes
    private long healthBadgeMetricId;

    /**
     * Full metric id of the anomaly badge, or INVALID_METRICID. It is taken from the incoming
     * anomaly observation in updateBadgeMetrics and otherwise resolved at the start of
     * calculateAnomaly, which resets it after each publication.
     */
    private long anomalyBadgeMetricId;

    /**
     * Timestamp of the received classic risk entry, stored by updateBadgeMetrics only when the
     * caller passes a set of updated metric ids. When non-zero, calculateAnomaly stamps classic
     * health and anomaly with it instead of its own argument. Each updateBadgeMetrics call clears
     * it to 0 first.
     */
    private long timestampInHistoricMode;

    // Cached Fault score for the lifetime of processing
    private int faultScore;

    /**
     * Alert-driven scores set by calculateBadges(). Null means availability is unknown, and
     * publishBadges turns that into BADGE_UNKNOWN_VALUE. Risk rises from 0 as alerts are applied,
     * while health and efficiency fall from 100.
     */
    private Double risk;
    private Double efficiency;
    private Double health;

    /**
     * Per-criticality alert counters. Active alerts feed them in updateAlertMetrics and children
     * add through the aggregatable metrics. Preload completion carries them over from the previous
     * cache, and calculateHealth resets them.
     */
    private final BadgeAlertCount badgeAlertCount = new BadgeAlertCount(this);

    // container setting key -> workload enabled in policy
    private Map<String, Boolean> workloadSettingsMap = null;
    /**
     * Guards workloadSettingsMap. Because the lock is reentrant, isWorkloadEnabledContainer can
     * call refreshWorkloadPolicySettings, which takes the same lock, while it already holds it.
     */
    private ReentrantLock workloadSettingsLock = null;

    /**
     * Maximum age, in milliseconds, of a cached metric value that the workload code may still fall
     * back to. It is read once from configuration in the constructor.
     */
    private long workloadTimeLimit;

    public BadgeResourceCache(ResourceCacheParam cacheParam)
    {
        super(cacheParam);

        // Null when the resource kind has no matching enum value. getChildHealthAttributes then
        // skips collecting child alert counts.
        resourceKindEnum = ResourceKindEnum.fromResourceKind(resourceKindKey.resourceKind);

        // Stays null until preload registers the first badge attribute or calculateBadges()
        // allocates the array. While it is null, updateAggregateMetrics takes the superclass path.
        badgeAttributes = null;

        // The health id is set only by updateBadgeMetrics when a health observation arrives, so
        // classic health is produced only after such a batch.
        healthBadgeMetricId = INVALID_METRICID;
        anomalyBadgeMetricId = INVALID_METRICID;

        timestampInHistoricMode = 0L;

        risk = null;
        efficiency = null;
        health = null;

        workloadSettingsLock = new ReentrantLock();
        // The staleness threshold is captured once here, so a configuration change does not reach
        // a cache that already exists.
        AnalyticsConfiguration config = AnalyticsMain.analytics.getAnalyticsConfiguration();
        workloadTimeLimit = config.getWorkloadDataStalenessThreshold();
    }

    @Override
    public Observations updateAggregateMetrics(Observations observations, Set<Long> metricIdsOfUpdatedObservations)
    {
        // The badge path needs the slot array and a non-empty batch, both of which
        // updateBadgeMetrics asserts. Otherwise the superclass aggregation runs unchanged.
        if(badgeAttributes != null && observations.size() > 0)
        {
            return updateBadgeMetrics(observations, metricIdsOfUpdatedObservations);
        }
        else
        {
            return super.updateAggregateMetrics(observations, metricIdsOfUpdatedObservations);
        }
    }

    @Override
    public AttributeCache preloadAttributeCache(ResourceCache prevResourceCache, LoaderMetricData attributeData, AnalyticsFastLoaderCache cache)
    {
        // Comparing the attribute map size before and after the superclass call shows whether a
        // new attribute cache was created. A cache carried over from the previous one is left as
        // already configured, so thresholds and slot registration are not repeated.
        int oldSize = attributes.size();

        AttributeCache attributeCache = super.preloadAttributeCache(prevResourceCache, attributeData, cache);

        if(oldSize < attributes.size())
        {
            if(attributeCache instanceof BadgeAttributeCache)
            {
                // update threshold settings for badge metrics
                BadgeAttributeCache badgeAttrCache = (BadgeAttributeCache)attributeCache;
                // Only newly created badge caches receive the resource's threshold settings. Each
                // is then stored in the slot for its badge metric id, which all later lookups
                // index directly.
                badgeAttrCache.updateBadgeState(getBadgeThresholdSettingsForResource());

                addBadgeAttribute((BadgeAttributeCache)attributeCache);
            }

            // Every newly created attribute cache, badge or not, is passed to the alert counter.
            badgeAlertCount.attributeCacheLoaded(attributeCache);

            // Attributes on the exclude list get the exclude flag, which
            // isExcludedFromHealthCalculation reads to keep them out of health.
            if(VMConstants.isExcludeMetric(attributeCache.getMetric()))
            {
                attributeCache.setExclude(true);
            }
        }

        return attributeCache;
    }

    @Override
    public void resourcePreloadCompleted(ResourceCache prevResourceCache, Boolean isHistoricMode)
    {
        super.resourcePreloadCompleted(prevResourceCache, isHistoricMode);

        if(null != prevResourceCache)
        {
            // Alert counts carry over from the cache this one replaces. The cast requires the
            // previous cache to be a BadgeResourceCache as well.
            badgeAlertCount.init(((BadgeResourceCache)prevResourceCache).badgeAlertCount);
        }
    }

    @Override
    public Observations calculateAnomaly(long timestamp)
    {
        Observations anomalyObser = null;

        // The alert counter receives the cycle timestamp before any badge value is derived.
        badgeAlertCount.updateTimestamp(timestamp);

        // The anomaly id is looked up on every call because it is reset at the end of each
        // publication below. The health id, in contrast, comes only from updateBadgeMetrics.
        if(anomalyBadgeMetricId == INVALID_METRICID)
        {
            anomalyBadgeMetricId = createAndGetGeneratedMetricId(GenericObjectDefinitionEnum.BADGE.getKey(), null, GenericObjectDefinitionEnum.ANOMALY.getKey(), null);
        }

        if(healthBadgeMetricId != INVALID_METRICID || anomalyBadgeMetricId != INVALID_METRICID)
        {
            // Anomaly is the complement of system health, so a health of 83 gives an anomaly of
            // 17. An unknown health of -1 leaves anomaly at -1.
            double systemHealth = getHealth();
            // anomaly is the complement of the system health
            Double anomaly = (systemHealth == BADGE_UNKNOWN_VALUE) ? BADGE_UNKNOWN_VALUE : 100d - systemHealth;
            ObservationHolder classicHealth = null;

            if(healthBadgeMetricId != INVALID_METRICID)
            {
                // Workload is the last value in the workload badge slot, or null when no such
                // attribute was registered. The slot array is non-null here because the health id
                // is set only inside updateBadgeMetrics, which requires the array.
                Double workload = (badgeAttributes[BadgeMetricEnum.WORKLOAD.id] != null) ? badgeAttributes[BadgeMetricEnum.WORKLOAD.id].getLastValue() : null;
                Double fault;
                // Fault is reported unknown whenever system health is unknown. Otherwise the score
                // last cached by computeFaultBadgeScore is used.
                if(systemHealth == BADGE_UNKNOWN_VALUE)
                {
                    fault = BADGE_UNKNOWN_VALUE;
                }
                else
                {
                    fault = (double)faultScore;
                }
                // Null when the classic health metric cannot be bound. In that case only anomaly
                // may be emitted.
                classicHealth = calculateHealthBadge(workload, anomaly, fault);
            }

            // The arrays are sized for the entries actually emitted. With classic health bound and
            // the anomaly id resolved, len is 2; with only the anomaly id, len is 1; with neither,
            // no observations are built, because the enclosing check fails.
            int len = ((classicHealth != null) ? 1 : 0) + ((anomalyBadgeMetricId != INVALID_METRICID) ? 1 : 0);
            long[] attrIds = new long[len];
            long[] timestamps = new long[len];
            double[] values = new double[len];
            int i = 0;

            if(classicHealth != null)
            {
                assert healthBadgeMetricId != INVALID_METRICID;

                if(logger.isDebugEnabled())
                    logger.debug("Classic health is " + classicHealth + " for resource '" + resourceName + ", resId=" + resourceId + ".");

                attrIds[i] = classicHealth.attrId;
                // A non-zero timestamp remembered from the classic risk entry takes precedence
                // over the cycle timestamp, so the derived health lines up with the risk value it
                // accompanies.
                timestamps[i] = (timestampInHistoricMode != 0L) ? timestampInHistoricMode : timestamp;
                values[i++] = classicHealth.value;
            }

            if(anomalyBadgeMetricId != INVALID_METRICID)
            {
                attrIds[i] = anomalyBadgeMetricId;
                timestamps[i] = (timestampInHistoricMode != 0L) ? timestampInHistoricMode : timestamp;
                // Rounded to a whole number. An unknown anomaly stays -1, because Math.round(-1.0)
                // is -1.
                values[i++] = Math.round(anomaly);
            }

            anomalyObser = new Observations(attrIds, timestamps, values);

            // reset until the next badge metrics update
            healthBadgeMetricId = INVALID_METRICID;
            anomalyBadgeMetricId = INVALID_METRICID;
        }

        return anomalyObser;
    }

    @Override
    protected boolean isExcludedFromHealthCalculation(AttributeCache attributeCache)
    {
        // Attributes flagged as excluded during preload, and engine system attributes, do not
        // count toward health.
        return attributeCache.isExclude() || AnalyticsEngine.isSystemAttribute(attributeCache.getAttributeId());
    }

    public static class BadgeAggregatableMetrics extends AggregatableMetrics
    {
        private static final long serialVersionUID = 479297847244386626L;

        /**
         * One slot per alert-count metric key. getChildHealthAttributes fills it from this
         * resource's counter, and applyChildHealthAttributes hands it to the parent's counter.
         */
        public final int[] badgeAlertCountValues = new int[BadgeAlertCount.METRIC_KEYS.length];
    }

    @Override
    protected AggregatableMetrics createAggregatableMetrics()
    {
        // Returns the badge-aware subtype, so the casts in the two child-health methods below hold
        // for aggregates this class creates.
        return new BadgeAggregatableMetrics();
    }


    @Override
    protected void applyChildHealthAttributes(AggregatableMetrics aggMetrics)
    {
        // Children's alert counts are applied only when child health attributes exist and the
        // aggregate is the badge subtype. Otherwise only the superclass handling runs, or nothing
        // at all.
        if(childHealthAttributes != null)
        {
            super.applyChildHealthAttributes(aggMetrics);

            if(aggMetrics instanceof BadgeAggregatableMetrics)
            {
                badgeAlertCount.updateAlertCountMetrics(((BadgeAggregatableMetrics)aggMetrics).badgeAlertCountValues);
            }
        }
    }

    @Override
    public AggregatableMetrics getChildHealthAttributes() 
    {
        AggregatableMetrics aggMetric = super.getChildHealthAttributes();

        if (resourceKindEnum != null)
        {
            // The cast assumes the superclass built the aggregate through
            // createAggregatableMetrics above. The collection is skipped when the resource kind is
            // not a known enum value.
            badgeAlertCount.getChildBadgeAlertCounts(((BadgeAggregatableMetrics)aggMetric).badgeAlertCountValues);
        }

        return aggMetric;
    }

    @Override
    public Observations updateAlertMetrics()
    {
        // The superclass alert observations come first. The badge alert-count observations are
        // appended after them when there are any.
        Observations result = super.updateAlertMetrics();
        int critical = 0;
        int immediate = 0;
        int warning = 0;
        int info = 0;

        // alerts
        ArrayList<AlertBase> alerts = new ArrayList<AlertBase>();
        
        // active alerts
        if (problemAlertManager != null)
            alerts.addAll(problemAlertManager.getActiveAlerts());

        for(AlertBase alert : alerts)
        {
            // Criticality levels 4, 3, 2 and 1 count as critical, immediate, warning and info. Any
            // other level is not counted.
            if(alert.getCriticality() == 4)
            {
                critical++;
            }
            else if(alert.getCriticality() == 3)
            {
                immediate++;
            }
            else if(alert.getCriticality() == 2)
            {
                warning++;
            }
            else if(alert.getCriticality() == 1)
            {
                info++;
            }
        }

        // The counters are incremented only when at least one alert was counted, so a cycle
        // without alerts leaves them unchanged.
        if(critical + immediate + warning + info > 0)
        {
            badgeAlertCount.incrementAlertCountMetrics(critical, immediate, warning, info);
        }

        // get observations for the pushing the metrics
        Observations badgeAlertCountObservations = badgeAlertCount.getBadgeAlertCountObservations();

        // Null means the counter has nothing to publish, and the base result is returned alone.
        if(badgeAlertCountObservations != null)
        {
            result = result.appendObservations(badgeAlertCountObservations);
        }

        return result;
    }

    public void getChildBadgeAlertCounts(int[] attrValues)
    {
        // Public pass-through so that other code can fill an array with this resource's child
        // alert counts.
        badgeAlertCount.getChildBadgeAlertCounts(attrValues);
    }

    private void addBadgeAttribute(BadgeAttributeCache attributeCache)
    {
        // Created lazily with one slot per badge metric enum value; each value's id is its index.
        if(badgeAttributes == null)
        {
            badgeAttributes = new BadgeAttributeCache[BadgeMetricEnum.values().length];
        }

        badgeAttributes[attributeCache.getBadgeMetricEnum().id] = attributeCache;
    }

    /**
     * Helper function to calculate the attribute values and the
     * relationships rollups
     *
     * @param observations
     *            - observations to be processed
     * @param metricIdsOfUpdatedObservations
     *            - If non-null, any new metricIds for which aggregation was
     *            done will be added to this set
     *
     * @return Observations to be pushed to the CIQ. The details of the child
     *         metric value should be part of the return value (for the same
     *         timestamps)
     */
    private Observations updateBadgeMetrics(Observations observations, Set<Long> metricIdsOfUpdatedObservations)
    {
        assert (badgeAttributes != null);
        assert (observations != null);
        assert (observations.size() > 0);

        // Ids of the alert-count attributes. Observations of these are queued for removal instead
        // of being matched against the badge slots.
        Set<Integer> badgeAlertCountAttrIds = badgeAlertCount.getBadgeAlertCountAttributeIds();

        // Remove the entry from observations which are of
        // alert metrics for health, risk and efficiency
        List<Integer> observationsToRemove = new ArrayList<Integer>(10);

        // Cleared so that a classic-risk timestamp from an earlier call cannot carry into
        // calculateAnomaly when this batch has none.
        timestampInHistoricMode = 0L;

        // find the observations to remove
        Double[] badgeValues = new Double[badgeAttributes.length];
        // Each index records where a badge metric sits in the batch, or -1 when absent. Later
        // steps overwrite, reuse or drop those entries in place.
        int healthIndex = -1;
        int riskIndex = -1;
        int anomalyIndex = -1;
        int efficiencyIndex = -1;

        int efficiencyIndex_classic = -1;
        int riskIndex_classic = -1;
        int healthIndex_classic = -1;
        int complianceBadgeIndex = -1;
        
        // Newest timestamp in the batch. Derived values and values refilled from the last known
        // state are stamped with it.
        long timestamp = 0L;

        for(int i = 0; i < observations.attrIds.length; i++)
        {
            // Only the attribute part of the full metric id is compared with slot attribute ids.
            // The resource part is the same for the whole batch.
            int attrId = CommonUtils.getAttributeKeyId(observations.attrIds[i]);
            double value = observations.values[i];
            if (timestamp < observations.timestamps[i])
                timestamp = observations.timestamps[i];

            if(!badgeAlertCountAttrIds.contains(attrId))
            {
                // Linear scan over the badge slots. The first slot whose attribute id matches
                // takes the value, and the inner loop stops.
                for(int j = 0; j < badgeAttributes.length; j++)
                {
                    BadgeAttributeCache attrCache = badgeAttributes[j];
                    if(attrCache != null && attrCache.getAttributeId() == attrId)
                    {
                        badgeValues[j] = value;
                        if(j == BadgeMetricEnum.HEALTH.id)
                        {
                            healthIndex = i;
                        }
                        else if(j == BadgeMetricEnum.RISK.id)
                        {
                        	riskIndex = i;
                        }
                        else if(j == BadgeMetricEnum.ANOMALY.id)
                        {
                        	anomalyIndex = i;
                        }
                        else if(j == BadgeMetricEnum.HEALTH_CLASSIC.id)
                        {
                        	healthIndex_classic = i;
                        }
                        else if(j == BadgeMetricEnum.RISK_CLASSIC.id)
                        {
                        	riskIndex_classic = i;
                        }
                        else if(j == BadgeMetricEnum.EFFICIENCY_CLASSIC.id)
                        {
                        	efficiencyIndex_classic = i;
                        }
                        else if(j == BadgeMetricEnum.EFFICIENCY.id)
                        {
                        	efficiencyIndex = i;
                        }
                        else if (j == BadgeMetricEnum.COMPLIANCE.id) 
                        {
                            complianceBadgeIndex = i;
                        }                                
                        
                        break;
                    }
                }
            }
            else
            {
                // Alert-count entries are removed from the outgoing batch at the end rather than
                // stored as badge values.
                observationsToRemove.add(i);
            }
        }

        try
        {
            // The compliance hook runs only when no compliance observation arrived; in this class
            // it returns the batch unchanged. The positions recorded above are used afterwards, so
            // an override must keep existing entries where they are. A failure is logged and the
            // batch is kept as it was.
            if (complianceBadgeIndex == -1)
            {
                observations = handleComplianceBadgeScore(observations, timestamp);
            }
        }
        catch (Exception e)
        {
            logger.error("Exception from compliance score cache "+e.getMessage(), e);

            if (logger.isInfoEnabled())
            {
                logger.info("Compliance score cache exception", e);
            }

        }        
        
        // Example of the clamp below: a badge attribute last updated at 1000 that arrives stamped
        // 900 is restamped 1000. Entries that are not badge attributes are left alone.
        for(int i = 0; i < observations.attrIds.length; i++)
        {
            int attrId = CommonUtils.getAttributeKeyId(observations.attrIds[i]);
            // Do not let a badge metric timestamp fall behind its last update time.
            for( int j = 0; j < badgeAttributes.length; j++ )
            {
                BadgeAttributeCache attrCache = badgeAttributes[j];
                if (attrCache == null || attrCache.getAttributeId() != attrId)
                {
                    continue;
                }
                
                // A last timestamp of 0 means the attribute has no recorded update, so the entry
                // is left as received.
                if (attrCache.getLastTimestamp() > 0)
                {
                    long lastTimestamp = attrCache.getLastTimestamp();
                    if (observations.timestamps[i] < lastTimestamp)
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("Received badge metric '" + attrCache.getMetric()
                                    + "' from CIQ which timestamp is less than last update time. Received timestamp="
                                    + observations.timestamps[i] + ", existing timestamp=" + lastTimestamp + ", overwriting the timestamp." );
                        }
                        observations.timestamps[i] = lastTimestamp;
                    }
                    break;
                }
            }
        }

        // The anomaly id comes from the received entry. calculateAnomaly later supplies the value,
        // and the received entry is dropped below.
        anomalyBadgeMetricId = (anomalyIndex >= 0) ? observations.attrIds[anomalyIndex] : INVALID_METRICID;

        // Check if we need to compute any badges since health or risk score is
        // not provided
        if(healthIndex < 0 && riskIndex < 0)
            // Nothing to do in this simplest of all cases.
            return observations;

        // Badge slots missing from this batch are refilled from their last values so that the risk
        // and efficiency formulas get complete inputs. Only metrics flagged isCiqMetric are also
        // re-emitted. Health, anomaly and fault are never refilled, because they are derived
        // elsewhere.
        List<BadgeAttributeCache> missingBadgeMetrics = null;
        for(int i = 0; i < badgeValues.length; i++)
        {
        	// Skip health, anomaly and fault metrics
        	if (i == BadgeMetricEnum.HEALTH.id || i == BadgeMetricEnum.ANOMALY.id || i == BadgeMetricEnum.FAULT.id)
        		continue;
        	
            if(badgeValues[i] == null && badgeAttributes[i] != null
                    && badgeAttributes[i].getLastValue() != null)
            {
                // We are missing this attribute
                badgeValues[i] = badgeAttributes[i].getLastValue();

                if(badgeAttributes[i].getBadgeMetricEnum().isCiqMetric)
                {
                    // This one needs an observation value to be sent.
                    // The memory for storing the returned observations has to
                    // be
                    // allocated.
                    if(missingBadgeMetrics == null)
                        missingBadgeMetrics = new ArrayList<BadgeAttributeCache>(badgeValues.length);

                    missingBadgeMetrics.add(badgeAttributes[i]);
                }
            }
        }

        assert timestamp >0 ;
        
        
        // Risk inputs. Each may be null when neither the batch nor the slot's last value supplies
        // it, and the geometric mean then ignores it.
        Double timeRemaining = badgeValues[BadgeMetricEnum.TIME_REMAINING_CAPIQ.id];
        Double capacityRemaining = badgeValues[BadgeMetricEnum.CAPACITY_REMAINING.id];
        Double stress = badgeValues[BadgeMetricEnum.STRESS.id];
        Double compliance = badgeValues[BadgeMetricEnum.COMPLIANCE.id];

        // The derived classic risk replaces the received classic risk entry in place. Nothing
        // changes when no classic risk entry arrived or the classic risk metric cannot be bound.
        ObservationHolder riskValue = calculateRiskBadge(timeRemaining, capacityRemaining, stress, compliance);
        if (riskIndex_classic >= 0 && riskValue != null)
        {
        	observations.values[riskIndex_classic] = riskValue.value;
            
            // With a caller-supplied set, the metric id is reported as updated, and its received
            // timestamp is kept and remembered for calculateAnomaly. Without a set, the entry is
            // restamped with the batch's newest timestamp.
            if(metricIdsOfUpdatedObservations != null)
            {
                metricIdsOfUpdatedObservations.add(observations.attrIds[riskIndex_classic]);
                timestampInHistoricMode = observations.timestamps[riskIndex_classic];
            }
            else
            {
                observations.timestamps[riskIndex_classic] = timestamp;
            }
        	if(logger.isDebugEnabled())
        	    logger.debug("Classic risk is " + observations.values[riskIndex_classic] + " for resource '" + resourceName + ", resId=" + resourceId + ".");
        }

        // Efficiency inputs, which may likewise be refilled from last values or stay null.
        Double waste = badgeValues[BadgeMetricEnum.WASTE.id];
        Double density = badgeValues[BadgeMetricEnum.DENSITY.id];

        ObservationHolder efficiencyValue = calculateEfficiencyBadge(waste, density);
        // Unlike risk, the efficiency entry is always restamped with the newest timestamp and its
        // value rounded. When the classic efficiency metric is unbound, the received value stays.
        if( efficiencyIndex_classic >= 0)
        {
            // Update the timestamp and the value
        	if(efficiencyValue != null)
        	{
        		observations.values[efficiencyIndex_classic] = Math.round(efficiencyValue.value);
        		observations.timestamps[efficiencyIndex_classic] = timestamp;
        	}
        	if(logger.isDebugEnabled())
                logger.debug("Classic efficiency is " + observations.values[efficiencyIndex_classic] + " for resource '" + resourceName + ", resid=" + resourceId + ".");
        }

        // Remember the health metric for the classic health calculation.
        healthBadgeMetricId = (healthIndex >= 0) ? observations.attrIds[healthIndex] : INVALID_METRICID;

        // Refilled metrics that must be re-emitted are placed first into the health and anomaly
        // positions, because those entries would be dropped anyway. The rest are appended.
        if(missingBadgeMetrics != null)
        {
            assert missingBadgeMetrics.size() > 0 ;

            // Allocate Observations for any missing metrics that
            // we should conditionally have handled.
            // This can be the case when there are no CIQ observations sent
            int size = Math.max(0, missingBadgeMetrics.size() - ((healthIndex >= 0) ? 1 : 0) - ((anomalyIndex >= 0) ? 1 : 0));

            // Example: three missing metrics with both health and anomaly entries present give a
            // size of 1. The first takes the health position, the second the anomaly position and
            // the third is appended. Math.max keeps the size at 0 when fewer metrics are missing
            // than there are slots to reuse.
            long[] attrIds = new long[size];
            long[] timestamps = new long[size];
            double[] values = new double[size];

            // Add the observations for the missing badge metrics.
            int count = 0;
            for(BadgeAttributeCache attrCache : missingBadgeMetrics)
            {
                long metricId = CommonUtils.convertToMetricId(resourceId, attrCache.getAttributeId());

                // A reused position is reset to -1 so it is neither reused again nor queued for
                // removal below.
                if(healthIndex >= 0)
                {
                    observations.attrIds[healthIndex] = metricId;
                    observations.values[healthIndex] = attrCache.getLastValue();
                    observations.timestamps[healthIndex] = timestamp;                        

                    healthIndex = -1;
                }
                else if(anomalyIndex >= 0)
                {
                    observations.attrIds[anomalyIndex] = metricId;
                    observations.values[anomalyIndex] = attrCache.getLastValue();
                    observations.timestamps[anomalyIndex] = timestamp;

                    anomalyIndex = -1;
                }
                else
                {

                    attrIds[count] = metricId;
                    values[count] = attrCache.getLastValue();
                    timestamps[count++] = timestamp;
                }
                
                // Refilled ids are reported as updated, whether they reused a slot or were
                // appended.
                if(metricIdsOfUpdatedObservations != null)
                    metricIdsOfUpdatedObservations.add(metricId);
                if(logger.isDebugEnabled())
                    logger.debug("Adding missing badge metric '" + attrCache.getMetric() + "', value="+  attrCache.getLastValue() + ", resId=" + resourceId + " to observations.");
            }

            // Appended entries go after the originals, so the positions queued for removal still
            // refer to the same entries.
            if(size > 0)
            {
                assert healthIndex < 0 ;

                assert anomalyIndex < 0 ;

                // Append all the available values

                observations = observations.appendObservations(new Observations(attrIds, timestamps, values));
            }
            
            if(logger.isDebugEnabled())
                logger.debug("Added " +missingBadgeMetrics.size() + " missing badge metrics to observations for resource '" + resourceName + "', resId=" + resourceId + ".");
        }

        // Add health index since we have taken care of it in all the cases.
        observationsToRemove.add(healthIndex);
        // Add anomaly index since it is not to be pushed ever, and the attribute value is calculated
        observationsToRemove.add(anomalyIndex);

        // remove unwanted observations
        observations = observations.removeObservations(observationsToRemove);

        // Returns the rewritten batch. Classic risk and efficiency hold derived values, refilled
        // badge metrics are present, and the alert-count, anomaly and any unreused health entries
        // were queued for removal.
        return observations;
    }

    /**
     * Invoked internally to compute the compliance score on this resource.
     */
    protected Observations handleComplianceBadgeScore(Observations observations, long timestamp)
    {
        // Default hook, which returns the batch as it is. The timestamp passed in is the newest
        // one in the batch.
        return observations;
    }
    
    /**
     * Calculates the classic efficiency badge from waste and density.
     */
    private ObservationHolder calculateEfficiencyBadge(Double waste, Double density)
    {
        long metricId = getBadgeMetricId(BadgeMetricEnum.EFFICIENCY_CLASSIC);
        if( metricId != INVALID_METRICID)
        {
			// Example: waste 36 and density 100 give sqrt(64 × 100) = 80. A missing input gives
			// -1, which is passed through as the unknown value.
			Double efficiency_classic = calculateClassicEfficiencyInternal(waste, density);
           
            if( efficiency_classic == null)
            	return new ObservationHolder(metricId, BADGE_UNKNOWN_VALUE);
            
            // Rounded to a whole score. The null branch is never taken, because the internal
            // calculation always returns a value.
            return new ObservationHolder(metricId, Math.round(efficiency_classic));
        }
        return null;
    }
    
    /**
     * Calculates the badges from the active alerts and builds their
     * observations.
     *
     * @param timestamp
     *
     * @return Observations to be pushed to the CIQ
     */
    @Override
    public Observations publishBadges(long timestamp)
    {
        // Recomputes the alert-driven scores from scratch on each publication, so scores reflect
        // only the alerts that are currently active.
        calculateBadges();

        List<ObservationHolder> observationHolders = new ArrayList<ObservationHolder>(6);

        // Scores are rounded, so 62.6 becomes 63, and a null score becomes -1. The criticality
        // states below are derived from these rounded values.
        double healthScore      = (health == null)     ? BADGE_UNKNOWN_VALUE : Math.round(health);
        double riskScore        = (risk == null)       ? BADGE_UNKNOWN_VALUE : Math.round(risk);
        double efficiencyScore  = (efficiency == null) ? BADGE_UNKNOWN_VALUE : Math.round(efficiency);

        // publish efficiency score
        add2OHolderList(observationHolders, new ObservationHolder(getBadgeMetricId(BadgeMetricEnum.EFFICIENCY), efficiencyScore));

        // publish risk score
        add2OHolderList(observationHolders, new ObservationHolder(getBadgeMetricId(BadgeMetricEnum.RISK), riskScore));

        // publish health score
        add2OHolderList(observationHolders, new ObservationHolder(getBadgeMetricId(BadgeMetricEnum.HEALTH), healthScore));

        // publish efficiency state
        add2OHolderList(observationHolders, new ObservationHolder(getBadgeMetricId(BadgeMetricEnum.EFFICIENCY_STATE), CommonUtils.convertScoreToCriticality(efficiencyScore, false)));

        // publish risk state
        add2OHolderList(observationHolders, new ObservationHolder(getBadgeMetricId(BadgeMetricEnum.RISK_STATE), CommonUtils.convertScoreToCriticality(riskScore, true)));

        // publish health state
        add2OHolderList(observationHolders, new ObservationHolder(getBadgeMetricId(BadgeMetricEnum.HEALTH_STATE), CommonUtils.convertScoreToCriticality(healthScore, false)));

        // add2OHolderList dropped unbound metrics, so the arrays hold one entry per bound badge
        // metric, at most six. All entries share the given timestamp.
        Observations obsers = new Observations(new long[observationHolders.size()], new long[observationHolders.size()], new double[observationHolders.size()]);
        for(int i = 0; i < observationHolders.size(); i++)
        {
            ObservationHolder oHolder = observationHolders.get(i);
            obsers.attrIds[i] = oHolder.attrId;
            obsers.timestamps[i] = timestamp;
            obsers.values[i] = oHolder.value;
        }

        // filtered by policy
        return filteredByPolicy(obsers);
    }

    /**
     * Mutable carrier for one outgoing value before it is packed into Observations. isWorkload and
     * useForRollup decide which entries maxWorkload considers, and isComputedDemand decides which
     * entries the computed-demand rollups consider.
     */
    private class ObservationHolder
    {
        long attrId;
        double value;
        String stringValue;
        boolean isWorkload = false;
        boolean useForRollup = false;
        boolean isComputedDemand = false;

        ObservationHolder(long attrId, double value)
        {
            this.attrId = attrId;
            this.value = value;
        }

        ObservationHolder(long attrId, double value, boolean isComputedDemand)
        {
            this.attrId = attrId;
            this.value = value;
            this.isComputedDemand = isComputedDemand;
        }

        ObservationHolder(long attrId, double value, boolean isWorkload, boolean useForRollup)
        {
            this.attrId = attrId;
            this.value = value;
            this.isWorkload = isWorkload;
            this.useForRollup = useForRollup;
        }

        ObservationHolder(long attrId, String stringValue)
        {
            this.attrId = attrId;
            this.stringValue = stringValue;
        }

        ObservationHolder()
        {
        }

        @Override
        public String toString() {
            return "ObservationHolder [attrId=" + attrId + ", value=" + value + ", stringValue=" + stringValue + "]";
        }
    }

    /**
     * Pairs an attribute key id with its metric key. A null id is accepted only when the key is a
     * property, whose value then comes from the property cache.
     */
    private class MetricHolder
    {
        Integer attrKeyId;
        MetricKey metricKey;
        
        MetricHolder(Integer attrKeyId, MetricKey metricKey)
        {
            this.attrKeyId = attrKeyId;
            this.metricKey = metricKey;
        }

        @Override
        public String toString() {
            return "MetricHolder [attrKeyId=" + attrKeyId + ", metricKey=" + metricKey + "]";
        }
    }
    
    /**
     * Inputs for one workload computation. Demand is null when workload is derived from usage plus
     * contention, and overhead is null when the definition has none.
     */
    private class WorkloadParams
    {
        final MetricHolder capacityMetrics;
        final MetricHolder demandMetrics;
        final MetricHolder usageMetrics;
        final MetricHolder contentionMetrics;
        final MetricHolder overheadMetrics;

        public WorkloadParams(MetricHolder capacityMetrics, MetricHolder demandMetrics, MetricHolder usageMetrics, MetricHolder contentionMetrics, MetricHolder overheadMetrics)
        {
            this.capacityMetrics = capacityMetrics;
            this.demandMetrics = demandMetrics;
            this.usageMetrics = usageMetrics;
            this.contentionMetrics = contentionMetrics;
            this.overheadMetrics = overheadMetrics;
        }

        @Override
        public String toString() {
            return "WorkloadParams [capacityMetrics=" + capacityMetrics + ", contentionMetrics=" + contentionMetrics + ", demandMetrics="
                    + demandMetrics + ", usageMetrics=" + usageMetrics + ", overheadMetrics=" + overheadMetrics + "]";
        }
    }
    
    /**
     * Rolls up the maximum workload of the given observations into the
     * generated workload metric of the given key.
     */
    private ObservationHolder rollupWorkload(List<ObservationHolder> obsers, String key, String subKey, String modelName)
    {
        ObservationHolder oHolder = null;
        try
        {
            // The largest eligible workload becomes the workload metric for the given container
            // level. The new entry is itself flagged as a rollup workload so it can feed the next
            // level up. Any failure is logged and yields null.
            Double rolledUpWorkload = maxWorkload(obsers);
            if(rolledUpWorkload != null)
            {
                long metricId = createAndGetGeneratedMetricId(key, subKey, GenericObjectDefinitionEnum.WORKLOAD.getKey(), null);
                if(metricId != INVALID_METRICID)
                {
                    oHolder = new ObservationHolder();
                    oHolder.attrId = metricId;
                    oHolder.value = rolledUpWorkload;
                    oHolder.isWorkload = true;
                    oHolder.useForRollup = true;
                }
            }
        }
        catch(Exception e)
        {
            logger.error(e.getMessage(), e);

            if(logger.isInfoEnabled())
            {
                logger.info(e.getMessage(), e);
            }
        }

        return oHolder;
    }

    private Double maxWorkload(List<ObservationHolder> obsers)
    {
        // Starts from 0, so a non-empty list whose entries are all ineligible yields 0 rather than
        // null. Only a null or empty list yields null. Example: eligible workloads 40 and 72, plus
        // 90 with useForRollup false, give 72.
        double max = 0d;

        if(obsers != null && !obsers.isEmpty())
        {
            for(ObservationHolder obser : obsers)
            {
                if(obser != null && obser.useForRollup && obser.isWorkload && obser.value > max)
                {
                    max = obser.value;
                }
            }
            return max;
        }

        return null;
    }

    private long getBadgeMetricId(BadgeMetricEnum badgeMetric)
    {
        // Binds the badge metric's key for this resource and combines the attribute id with the
        // resource id into a full metric id. An unbound key gives INVALID_METRICID.
        Integer metricId = bindMetric(badgeMetric.getMetricKey(), false);

        return (metricId != null) ? CommonUtils.convertToMetricId(resourceId, metricId) : INVALID_METRICID;
    }

    private long createAndGetGeneratedMetricId(String key, String subKey, String leafKey, String instanceName)
    {
        // The name is built from container key, optional sub key and leaf key. A non-empty
        // instance name is then folded into the key, so each instance gets its own metric.
        String metricKey = GenericContainerUtils.getQualifiedMetricName(key, subKey, leafKey);

        if(!StringUtils.isEmpty(instanceName))
        {
            metricKey = MetricKeyUtil.constructMetricKeyFromInstanceIds(metricKey, instanceName);
        }

        Integer metricId = bindMetric(MetricKeyReferences.getMetricKey(metricKey), false);

        return (metricId != null) ? CommonUtils.convertToMetricId(resourceId, metricId) : INVALID_METRICID;
    }

    /**
     * Chooses the metrics behind workload for one container. Capacity prefers entitlement; demand
     * is used when defined, otherwise usage is required and contention optional; overhead is
     * always optional. Instanced containers get one computation per capacity instance, matched by
     * effective instance name, and others get one. Returns null when the definition is incomplete
     * or a metric id cannot be created.
     */
    private List<ObservationHolder> computeWorkloadInternal(Observations observation, String key, CapacityMetricsDefinition metricsDefinition, String subKey, String modelName, long timestamp, boolean instanced, boolean isContainerEnabledInPolicy)
    {
        if(metricsDefinition == null)
        {
            logger.error(String.format("Workload computation: missing capacity metrics definition for %s (%s) on container %s", resourceName, resourceKindKey, key));
            return null;
        }

        MetricKey capKey = getCapacityMetricForWorkload(metricsDefinition);
        if(capKey == null)
        {
            if(logger.isDebugEnabled())
            {
                logger.debug(String.format("Workload computation: missing capacity metric for %s (%s) on container %s", resourceName, resourceKindKey, key));
            }
            return null;
        }

        MetricKey demKey = MetricKeyReferences.getMetricKey(metricsDefinition.getDemand());

        MetricKey usageKey = null;
        MetricKey contentionKey = null;
        MetricKey overheadKey = MetricKeyReferences.getMetricKey(metricsDefinition.getOverhead());

        // Without a demand metric, usage becomes mandatory. Contention is looked up only in this
        // case, so when demand is defined any contention in the definition is not used.
        if(demKey == null)
        {
            usageKey = MetricKeyReferences.getMetricKey(metricsDefinition.getUsage());

            if(usageKey == null)
            {
                if(logger.isDebugEnabled())
                {
                    logger.debug(String.format("Workload computation: missing usage metric for %s (%s) on container %s", resourceName, resourceKindKey, key));
                }
                return null;
            }

            contentionKey = MetricKeyReferences.getMetricKey(metricsDefinition.getContention());
        }

        if(instanced)
        {
            // instance name -> MetricHolder
            Map<String, MetricHolder> instanceKeyToCapAttrKeyId = new HashMap<String, MetricHolder>();
            Map<String, MetricHolder> instanceKeyToDemAttrKeyId = new HashMap<String, MetricHolder>();
            Map<String, MetricHolder> instanceKeyToUsageAttrKeyId = new HashMap<String, MetricHolder>();
            Map<String, MetricHolder> instanceKeyToContentionAttrKeyId = new HashMap<String, MetricHolder>();

            Map<String, MetricHolder> instanceKeyToOverheadAttrKeyId = null;

            // Scans every attribute once and indexes instanced metrics by effective instance name
            // for each role. One attribute can fill several roles when their attributes match.
            // Metrics without an instance name are ignored.
            for(AttributeCache cache : attributes.values())
            {
                MetricKey mkey = cache.getMetricKey();

                if(!mkey.isInstanced())
                {
                    continue;
                }

                if(capKey.getAttribute().equals(mkey.getAttribute()))
                {
                    String instanceName = getEffectiveInstanceName(mkey);

                    if(!instanceName.isEmpty())
                    {
                        MetricHolder holder = new MetricHolder(cache.getAttributeId(), mkey);
                        instanceKeyToCapAttrKeyId.put(instanceName, holder);
                    }
                }

                if(demKey != null && demKey.getAttribute().equals(mkey.getAttribute()))
                {
                    String instanceName = getEffectiveInstanceName(mkey);

                    if(!instanceName.isEmpty())
                    {
                        MetricHolder holder = new MetricHolder(cache.getAttributeId(), mkey);
                        instanceKeyToDemAttrKeyId.put(instanceName, holder);
                    }
                }

                if(usageKey != null && usageKey.getAttribute().equals(mkey.getAttribute()))
                {
                    String instanceName = getEffectiveInstanceName(mkey);

                    if(!instanceName.isEmpty())
                    {
                        MetricHolder holder = new MetricHolder(cache.getAttributeId(), mkey);
                        instanceKeyToUsageAttrKeyId.put(instanceName, holder);
                    }
                }

                if(contentionKey != null && contentionKey.getAttribute().equals(mkey.getAttribute()))
                {
                    String instanceName = getEffectiveInstanceName(mkey);

                    if(!instanceName.isEmpty())
                    {
                        MetricHolder holder = new MetricHolder(cache.getAttributeId(), mkey);
                        instanceKeyToContentionAttrKeyId.put(instanceName, holder);
                    }
                }

                if (overheadKey != null && overheadKey.getAttribute().equals(mkey.getAttribute())) 
                {
                    String instanceName = getEffectiveInstanceName(mkey);
                    if(!instanceName.isEmpty())
                    {
                        MetricHolder holder = new MetricHolder(cache.getAttributeId(), mkey);
                        // The overhead map is created only when a matching overhead instance
                        // exists, so null means no instance has overhead.
                        if (instanceKeyToOverheadAttrKeyId == null)
                        {
                            instanceKeyToOverheadAttrKeyId = new HashMap<String, MetricHolder>();
                        }
                        instanceKeyToOverheadAttrKeyId.put(instanceName, holder);
                    }
                }
            }

            List<ObservationHolder> result = new ArrayList<ObservationHolder>();
            // Capacity instances drive the loop. An instance that has demand or usage but no
            // capacity gets no workload.
            for(Map.Entry<String, MetricHolder> entry : instanceKeyToCapAttrKeyId.entrySet())
            {
                String instanceName = entry.getKey();
                if(logger.isDebugEnabled())
                {
                    logger.debug(String.format("Workload computation: computing for instance %s for resource %s for container %s", instanceName, resourceName, key));
                }
                MetricHolder capacityMetrics = entry.getValue();
                MetricHolder demandMetrics = instanceKeyToDemAttrKeyId.get(instanceName);
                MetricHolder usageMetrics = instanceKeyToUsageAttrKeyId.get(instanceName);
                MetricHolder contentionMetrics = instanceKeyToContentionAttrKeyId.get(instanceName);
                MetricHolder overheadMetrics = null;
                if (instanceKeyToOverheadAttrKeyId != null) 
                {
                    overheadMetrics = instanceKeyToOverheadAttrKeyId.get(instanceName);
                }
                long attrId = INVALID_METRICID;

                try
                {
                    attrId = createAndGetGeneratedMetricId(key, subKey, GenericObjectDefinitionEnum.WORKLOAD.getKey(), instanceName);
                }
                catch(Exception e)
                {
                    logger.error(e.getMessage(), e);

                    if(logger.isInfoEnabled())
                    {
                        logger.info(e.getMessage(), e);
                    }
                    // A failure to create an instance's metric id abandons the whole container,
                    // discarding instances that were already computed.
                    return null;
                }

                // Instances whose workload metric cannot be bound are skipped, and the loop
                // continues.
                if(attrId != INVALID_METRICID)
                {
                    WorkloadParams workloadParams = new WorkloadParams(capacityMetrics, demandMetrics, usageMetrics, contentionMetrics, overheadMetrics);
                    result.addAll(leafLevelWorkloadComputed(observation, workloadParams, attrId, key, subKey, modelName, timestamp, isContainerEnabledInPolicy, instanceName));
                }
            }

            return result;
        }
        else
        {
            long attrId = INVALID_METRICID;

            try
            {
                attrId = createAndGetGeneratedMetricId(key, subKey, GenericObjectDefinitionEnum.WORKLOAD.getKey(), null);
            }
            catch(Exception e)
            {
                logger.error(e.getMessage(), e);

                if(logger.isInfoEnabled())
                {
                    logger.info(e.getMessage(), e);
                }
                return null;
            }

            if(attrId != INVALID_METRICID)
            {
                // Attribute ids are looked up by metric key, and the holders carry the raw alias
                // key for this resource kind. A null capacity id is accepted here and rejected
                // later unless capacity is a property.
                Integer capacityAttrKeyId = AnalyticsEngine.getAttributeIdByName(capKey);
                MetricHolder capacityMetrics = new MetricHolder(capacityAttrKeyId,
                        AnalyticsMain.analytics.getCapacityDefinitionData().getRawAliasMetricKey(resourceKindKey, capKey.getMetric()));

                MetricHolder demandMetrics = null;
                MetricHolder usageMetrics = null;
                MetricHolder contentionMetrics = null;
                MetricHolder overheadMetrics = null;

                if(demKey != null)
                {
                    Integer demandAttrKeyId = AnalyticsEngine.getAttributeIdByName(demKey);
                    demandMetrics = new MetricHolder(demandAttrKeyId, AnalyticsMain.analytics.getCapacityDefinitionData().getRawAliasMetricKey(resourceKindKey, demKey.getMetric()));
                }
                else
                {
                    Integer usageAttrKeyId = AnalyticsEngine.getAttributeIdByName(usageKey);
                    usageMetrics = new MetricHolder(usageAttrKeyId, AnalyticsMain.analytics.getCapacityDefinitionData().getRawAliasMetricKey(resourceKindKey, usageKey.getMetric()));

                    if(contentionKey != null)
                    {
                        Integer contentionAttrKeyId = AnalyticsEngine.getAttributeIdByName(contentionKey);
                        contentionMetrics = new MetricHolder(contentionAttrKeyId,
                                AnalyticsMain.analytics.getCapacityDefinitionData().getRawAliasMetricKey(resourceKindKey, contentionKey.getMetric()));
                    }
                }
                
                if (overheadKey != null)
                {
                    Integer overheadAttrKeyId = AnalyticsEngine.getAttributeIdByName(overheadKey);
                    // An overhead metric without an attribute id is dropped with an info log, and
                    // workload is then computed without overhead.
                    if (overheadAttrKeyId != null)
                    {
                        overheadMetrics = new MetricHolder(overheadAttrKeyId,
                            AnalyticsMain.analytics.getCapacityDefinitionData().getRawAliasMetricKey(resourceKindKey, overheadKey.getMetric())); 
                    } else
                    {
                        if (logger.isInfoEnabled())
                        {
                            logger.info(String.format("Unable to get attr id for overhead metric %s for resource kind %s", overheadKey, resourceKindKey));
                        }
                    }
                }

                WorkloadParams workloadParams = new WorkloadParams(capacityMetrics, demandMetrics, usageMetrics, contentionMetrics, overheadMetrics);
                return leafLevelWorkloadComputed(observation, workloadParams, attrId, key, subKey, modelName, timestamp, isContainerEnabledInPolicy, null);
            }
        }
        return null;
    }
    
    
    /**
     * Computes the leaf level workload (and computed demand when demand is
     * derived from usage and contention) for a single container or instance.
     */
    private List<ObservationHolder> leafLevelWorkloadComputed(Observations observation, WorkloadParams workloadParams, long workloadAttrId, String key, String subKey, String modelName, long timestamp, boolean isContainerEnabledInPolicy, String instanceName)
    {
        // The result may hold a computed-demand entry, a workload entry, both or neither. Every
        // early exit returns it as it is.
        List<ObservationHolder> result = new LinkedList<ObservationHolder>();

        if(logger.isDebugEnabled())
        {
            logger.debug(String.format("Workload computation: Workload param %s for resource %son container %s", workloadParams, resourceName, key));
        }
        
        MetricHolder capacityMetricHolder = workloadParams.capacityMetrics;
        Integer capacityAttrKeyId = capacityMetricHolder == null ? null : capacityMetricHolder.attrKeyId;
        boolean isCapacityProperty = capacityMetricHolder == null ? false : capacityMetricHolder.metricKey.isProperty();
        // Capacity must resolve either to an attribute id or to a property. Otherwise no value can
        // be read and nothing is computed.
        if(capacityAttrKeyId == null
                && !isCapacityProperty)
        {
            if(logger.isDebugEnabled())
            {
                logger.debug(String.format("Workload computation: AttributeId for capacity was  null for resource %s on container %s", resourceName, key));
            }
            return result;
        }
        String capacityMetric = capacityMetricHolder == null ? null : capacityMetricHolder.metricKey.getMetric();

        MetricHolder demandMetricHolder = workloadParams.demandMetrics;
        // Demand is used directly whenever the definition names it. Otherwise demand is computed
        // from usage plus contention.
        boolean useRawDemand = demandMetricHolder != null;
        Integer demandAttrKeyId = demandMetricHolder == null ? null : demandMetricHolder.attrKeyId;
        String demandMetric = demandMetricHolder == null ? null : demandMetricHolder.metricKey.getMetric();
        boolean isDemandProperty = demandMetricHolder == null ? false : demandMetricHolder.metricKey.isProperty();
        
        MetricHolder usageMetricHolder = workloadParams.usageMetrics;
        Integer usageAttrKeyId = usageMetricHolder == null ? null : usageMetricHolder.attrKeyId;
        String usageMetric = usageMetricHolder == null ? null : usageMetricHolder.metricKey.getMetric();
        boolean isUsageProperty = usageMetricHolder == null ? false : usageMetricHolder.metricKey.isProperty();

        MetricHolder contentionMetricHolder = workloadParams.contentionMetrics;
        Integer contentionAttrKeyId = contentionMetricHolder == null ? null : contentionMetricHolder.attrKeyId;
        String contentionMetric = contentionMetricHolder == null ? null : contentionMetricHolder.metricKey.getMetric();
        boolean isContentionProperty = contentionMetricHolder == null ? false : contentionMetricHolder.metricKey.isProperty();
        
        MetricHolder overheadMetricHolder = workloadParams.overheadMetrics;
        boolean overheadDefined = overheadMetricHolder != null;
        Integer overheadAttrKeyId = overheadMetricHolder == null ? null : overheadMetricHolder.attrKeyId;
        String overheadMetric = overheadMetricHolder == null ? null : overheadMetricHolder.metricKey.getMetric();
        boolean isOverheadProperty = overheadMetricHolder == null ? false : overheadMetricHolder.metricKey.isProperty();
        
        // The metric that supplies demand, either demand itself or usage, must be readable in the
        // same way as capacity.
        if(useRawDemand)
        {
            if(demandAttrKeyId == null && !isDemandProperty)
            {
                if(logger.isDebugEnabled())
                {
                    logger.debug(String.format("Workload computation: AttributeId for demand was null for resource %s on container %s", resourceName, key));
                }
                return result;
            }
        }
        else
        {
            if(usageAttrKeyId == null && !isUsageProperty)
            {
                if(logger.isDebugEnabled())
                {
                    logger.debug(String.format("Workload computation: AttributeId for usage was null for resource %s on container %s", resourceName, key));
                }
                return result;
            }
        }
        
        Double demandValue = null;
        Double capacityValue = null;
        Double usageValue = null;
        Double contentionValue = null;
        Double overheadValue = null;
        
        // Property metrics take their value from the property cache first. A matching observation
        // in the batch loop below can still replace it.
        if (useRawDemand && isDemandProperty)
        {
            PropertyCache property = getPropertyCache(demandMetricHolder.metricKey);
            if (property != null)
            {
                demandValue = property.getLastValue();
            }
            else
            {            
                if(logger.isDebugEnabled())
                {
                    logger.debug(String.format("Workload computation: Demand property value was null for %s (%s), alias = %s", resourceName, resourceKindKey, demandMetric));
                }
            }
        }
        else
        {
            if (isUsageProperty)
            {
                PropertyCache property = getPropertyCache(usageMetricHolder.metricKey);
                if (property != null)
                {
                    usageValue = property.getLastValue();
                }
                else
                {            
                    if (logger.isDebugEnabled())
                    {
                        logger.debug(String.format("Workload computation: Usage property value was null for %s (%s), alias = %s", resourceName, resourceKindKey, usageMetric));
                    }
                }
            }
            if (isContentionProperty)
            {
                PropertyCache property = getPropertyCache(contentionMetricHolder.metricKey);
                if (property != null)
                {
                    contentionValue = property.getLastValue();
                }
                else
                {            
                    if (logger.isDebugEnabled())
                    {
                        logger.debug(String.format("Workload computation: Contention property value was null for %s (%s), alias = %s", resourceName, resourceKindKey, contentionMetric));
                    }
                }
            }
        }
        
        if (isCapacityProperty)
        {
            PropertyCache property = getPropertyCache(capacityMetricHolder.metricKey);
            if (property != null)
            {
                capacityValue = property.getLastValue();
            }
            else
            {            
                if (logger.isDebugEnabled())
                {
                    logger.debug(String.format("Workload computation: Capacity property value was null for %s (%s), alias = %s", resourceName, resourceKindKey, capacityMetric));
                }
            }
        }

        if (overheadDefined && isOverheadProperty) 
        {
            PropertyCache property = getPropertyCache(overheadMetricHolder.metricKey);
            if (property != null)
            {
                overheadValue = property.getLastValue();
            }
            else
            {            
                if (logger.isDebugEnabled())
                {
                    logger.debug(String.format("Workload computation: Overhead property value was null for %s (%s), alias = %s", resourceName, resourceKindKey, overheadMetric));
                }
            }
        }

        // Values from the current batch take priority. The scan stops once capacity and demand are
        // found, or capacity and usage plus contention when a contention attribute exists, and in
        // either case also overhead when an overhead attribute exists.
        for(int i = 0; i < observation.attrIds.length; i++)
        {
            int attrId = CommonUtils.getAttributeKeyId(observation.attrIds[i]);

            if(useRawDemand)
            {
                if(demandAttrKeyId != null && attrId == demandAttrKeyId)
                {
                    demandValue = observation.values[i];
                }
            }
            else
            {
                if(usageAttrKeyId != null && attrId == usageAttrKeyId)
                {
                    usageValue = observation.values[i];
                }

                if(contentionAttrKeyId != null && attrId == contentionAttrKeyId)
                {
                    contentionValue = observation.values[i];
                }
            }

            if(capacityAttrKeyId != null && attrId == capacityAttrKeyId)
            {
                capacityValue = observation.values[i];
            }
            
            if (overheadAttrKeyId != null && attrId == overheadAttrKeyId)
            {
                overheadValue = observation.values[i];
            }

            if((demandValue != null && capacityValue != null) || (usageValue != null && capacityValue != null && (contentionAttrKeyId == null || contentionValue != null)))
            {
                if (overheadAttrKeyId == null || overheadValue != null)
                {
                    break;
                }
            }
        }

        // A value still missing falls back to the resource's cached metric value, but only when
        // that cache was updated within the staleness window. A stale value is treated as absent.
        if(demandValue == null)
        {
            // lookup from non-raw attribute cache if attribute doesnt exist or has no value yet
            if(!useRawDemand)
            {
                if(usageValue == null)
                {
                    MetricKey usageMetricKey = MetricKeyReferences.getMetricKey(usageMetric);
                    
                    if (isAttributeCacheUpdatedRecentlyForWorkload(usageMetricKey)) 
                    {
                        usageValue = getMetricValue(usageMetricKey, false);
                    }
                    else{
                         if(logger.isDebugEnabled())
                         {
                             logger.debug(String.format("Workload computation: Usage Value updated for metric key %s for resource %s as it is not refreshed for more than an hour",usageMetricKey.toString(), resourceName));
                         }
                    }
                }
                    
                if (contentionMetric != null && contentionValue == null)
                {
                    MetricKey contentionMetricKey = MetricKeyReferences.getMetricKey(contentionMetric);

                    if (isAttributeCacheUpdatedRecentlyForWorkload(contentionMetricKey)) 
                    {
                        contentionValue = getMetricValue(contentionMetricKey, false); 
                    } else
                    {
                         if(logger.isDebugEnabled())
                         {
                             logger.debug(String.format("Workload computation: Contention Value not updated for metric key %s for resource %s as it is not refreshed for more than an hour",contentionMetric.toString(), resourceName));
                         }
                    }
                }
                    
                // Missing contention counts as 0, so usage alone can still produce a demand.
                contentionValue = (contentionValue == null) ? 0d : contentionValue.doubleValue();

                if(usageValue != null)
                {
                    // Example: usage 2.5 and contention 0.5 give a demand of 3.0. That demand is
                    // also emitted as a computed-demand metric for this container or instance.
                    demandValue = usageValue + contentionValue;
                    //create attribute cache and add it to the resource cache
                    try
                    {
                        long demandMetricId = createAndGetGeneratedMetricId(key, subKey, "computed_demand", instanceName);
                        if(demandMetricId != INVALID_METRICID)
                        {
                            ObservationHolder demandObs = new ObservationHolder(demandMetricId, demandValue, true);
                            result.add(demandObs);
                            if (logger.isDebugEnabled())
                            {
                                logger.debug(String.format("Generated Computed demand metric %s%s%s%s with value : %f",
                                                 key, (instanceName == null ? "" : ":" + instanceName), subKey == null ? "" : "|" + subKey, "|computed_demand", demandValue));
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        // A failure to create the computed-demand metric only loses that entry.
                        // The workload is still computed from the demand.
                        logger.error("Unable to generate computed demand metric " + e.getMessage(), e);
                        if (logger.isInfoEnabled())
                        {
                            logger.info(e.getMessage(), e);
                        }
                    }                    
                    
                    if(logger.isDebugEnabled())
                    {
                        logger.debug(String.format("Workload computation: computing demand as %s = %s + %s for resource %s", demandValue, usageValue, contentionValue, resourceName));
                    }
                }
                else
                {
                    if(logger.isDebugEnabled())
                    {
                        logger.debug(String.format("Workload computation:Metric value usage was null for resource %s", resourceName));
                    }
                }
            }
            else
            {
                // lookup from non-raw attribute cache if attribute doesnt exist or has no value yet
                MetricKey demandMetricKey = MetricKeyReferences.getMetricKey(demandMetric);
                
                if (isAttributeCacheUpdatedRecentlyForWorkload(demandMetricKey)) 
                {
                    demandValue = getMetricValue(demandMetricKey, false); 
                } else
                {
                    if(logger.isDebugEnabled())
                    {
                        logger.debug(String.format("Workload computation: Demand Value not updated for metric key %s for resource %s as it is not refreshed for more than an hour",demandMetricKey.toString(), resourceName));
                    }
                }
            }
        }
        
        if(capacityValue == null)
        {
            MetricKey capaityMetricKey = MetricKeyReferences.getMetricKey(capacityMetric);
            
            if (isAttributeCacheUpdatedRecentlyForWorkload(capaityMetricKey)) 
            {
                capacityValue = getMetricValue(capaityMetricKey, false);
            } else
            {
                if(logger.isDebugEnabled())
                {
                    logger.debug(String.format("Workload computation: Capacity Value not updated for metric key %s for resource %s as it is not refreshed for more than an hour",capaityMetricKey.toString(), resourceName));
                }
           
            }
        }
        
        if(overheadDefined && overheadValue == null)
        {
            MetricKey overheadMetricKey = MetricKeyReferences.getMetricKey(overheadMetric);
            
            if (isAttributeCacheUpdatedRecentlyForWorkload(overheadMetricKey))
            {
                overheadValue = getMetricValue(overheadMetricKey, false);
                logger.info("Retrieving overhead value from updated cache, overhead value = " + overheadValue);
            }
            else 
            {
                if(logger.isDebugEnabled())
                {
                    logger.debug(String.format("Workload computation: Overhead Value not updated for metric key %s for resource %s as it is not refreshed for more than an hour",overheadMetricKey.toString(), resourceName));
                }
                
            }
            
        }
        
        // Example: demand 3, overhead 1 and capacity 8 give (3 + 1) / 8 × 100 = 50. Missing
        // overhead counts as 0, and the result is not capped at 100 here.
        if(demandValue != null && capacityValue != null)
        {
	        // Zero capacity yields no workload. Any computed demand already in the result is still
	        // returned.
	        if(capacityValue == 0d)
	        {
	            if(logger.isDebugEnabled())
	            {
	                logger.debug(String.format("Workload computation: capacity obtained is 0 for resource %s on container %s", resourceName, key));
	            }
	            return result;
	        }   
	        else
	        {
	            if (logger.isDebugEnabled())
	            {
	                logger.debug(String.format("Workload computation: workload computed based on demand %s, overhead %s and capacity %s for resource %s on container %s", demandValue, overheadValue, capacityValue, resourceName, key));
	            }
	            double overhead = (overheadValue == null) ? 0d : overheadValue.doubleValue(); 
	            double workloadValue = (((demandValue + overhead) / capacityValue) * 100d);                           
	            // useForRollup takes the container's policy flag. A disabled container still
	            // reports its own workload but never raises the parent rollups.
	            ObservationHolder workloadObs = new ObservationHolder(workloadAttrId, workloadValue, true, isContainerEnabledInPolicy);
	            result.add(workloadObs);
	            
	            return result;
	        } 
        }
        else
        {
            if(logger.isDebugEnabled())
            {
                logger.debug(String.format("Workload computation: Metric value for %s was null for resource %s", (capacityValue == null ? "Capacity" : "Demand"), resourceName));
            }
        }
        
        return result;
    }

    /**
     * Check and return true if the attributeCache is updated recently. This 
     * is done to check whether the underlying CIQ data has been updated recently
     * If this data is not updated recently , Health score computed would be incorrect
     *
     * The time difference between two refresh of attributecache is saved in the config property.
     *
     * @param metricKey
     */
    private boolean isAttributeCacheUpdatedRecentlyForWorkload(MetricKey metricKey)
    {
        // Example with a one-hour limit: a value last updated 90 minutes ago is stale and gives
        // false. A metric with no recorded timestamp is also treated as stale.
        Long lastTimeStamp = getLastTimeStamp(metricKey);
        if (lastTimeStamp != null) 
        {
            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - lastTimeStamp;
            long timeLimit = workloadTimeLimit;
            if (VMConstants.CUSTOM_DATACENTER_RESOURCE_KIND_KEY.equals(resourceKindKey)) 
            {
                //1 hour
                timeLimit = CUSTOM_DATACENTER_WORKLOAD_TIME_LIMIT;
                if (logger.isDebugEnabled()) 
                {
                    logger.debug("Workload computation: custom data center=" + resourceName + ", metricKey=" + metricKey + ", currentTime = " + currentTime + ", lastTimeStamp=" + lastTimeStamp + ", elapsedTime=" + elapsedTime);
                }
            }
            return  (elapsedTime <= timeLimit);
        }
        
        return false;
    }
    
    private Observations computeFaultBadgeScore(long timestamp)
    {
        // Without a fault state, the score from the previous computation stays cached.
        // calculateAnomaly reads this field as well.
        if (resourceFaultState != null) 
        {
            faultScore = resourceFaultState.computeFaultScore();
        }
        // When the fault badge metric cannot be bound, no observation is built. The score is still
        // cached above.
        Integer attrKeyId = bindMetric(BadgeMetricEnum.FAULT.getMetricKey(), false);
        if (attrKeyId == null)
        {
            if (logger.isDebugEnabled()) 
            {
                logger.debug("Fault badge metric was not created, unable publish score for " + resourceName);
            }
            return null;
        }
        
        long faultAttrId = CommonUtils.convertToMetricId(resourceId, attrKeyId);
        // One observation, the fault score for this resource at the given timestamp.
        Observations faultObservations = new Observations(new long[] { faultAttrId }, new long[] { timestamp }, new double[] { faultScore });
        
        if (logger.isDebugEnabled()) 
        {
            logger.debug(String.format("Fault score for %s(%s) computed as %s", resourceName, resourceId, faultScore));
        }

        return faultObservations;
    }

    /**
     * Get the effective instance name. All the instances are based on this.
     * It ensures that the logic of instance name does not get missed out.
     */
    public static String getEffectiveInstanceName(MetricKey mk)
    {
        // Returns the first non-empty instance name found across the key's nodes, in order. When
        // no node has one, the result is an empty string, which callers treat as "not instanced".
        StringBuilder sb = new StringBuilder();
        NodeList nodeList = mk.getNodes();
        for (int i = 0; i < nodeList.size(); i++)
        {
            MetricKey.Node node = nodeList.get(i);
            String instance = node.instName;
            if (instance != null && !instance.isEmpty())
            {
                sb.append(instance);
                break;
            }
        }
        return sb.toString();
    }

    private MetricKey getCapacityMetricForWorkload(CapacityMetricsDefinition metricsDefinition)
    {
        // use entitlement if defined
        String capacityMetric = metricsDefinition.getEntitlement();
        if (capacityMetric == null)
        {
            // otherwise use capacity
            capacityMetric = metricsDefinition.getCapacity();
        }
        return MetricKeyReferences.getMetricKey(capacityMetric);
    }

    /**
     * @return Return true if both workload setting is not available for a resource
     * or setting it to true. Else it returns false.
     */
    private boolean isWorkloadEnabledContainer(String key)
    {
        // Settings are loaded lazily under the lock on first use. The lock is held throughout, so
        // a concurrent refresh cannot replace the map while it is being read.
        workloadSettingsLock.lock();
        try
        {
            if(workloadSettingsMap == null)
            {
                refreshWorkloadPolicySettings();
            }

            if(workloadSettingsMap != null)
            {
                Boolean enabled = workloadSettingsMap.get(key);
                // Once settings are loaded, a container missing from the map counts as disabled.
                // Every container counts as enabled only when no settings could be loaded at all.
                if(enabled == null || enabled.booleanValue() == false)
                {
                    return false;
                }
            }
            else
            {
                if(logger.isDebugEnabled())
                {
                    logger.debug(String.format("Workload settings not available for %s", resourceName));
                }
            }
        }
        finally
        {
            workloadSettingsLock.unlock();
        }

        return true;
    }

    /**
     * Compute settings of containers for workload enablement
     */
    public void refreshWorkloadPolicySettings()
    {
        if(logger.isDebugEnabled())
            logger.debug("Refreshing workload settings for " + resourceName);

        workloadSettingsLock.lock();
        try
        {
            // Replaces the whole map under the lock. A null result leaves the map unset, so the
            // next isWorkloadEnabledContainer call retries the load.
            workloadSettingsMap = GenericContainerUtils.getPolicyWorkloadSettings(resourceUuid, getAdapterKind(), getResourceKind());
        }
        finally
        {
            workloadSettingsLock.unlock();
        }

        if(logger.isDebugEnabled())
            logger.debug("Done refreshing workload settings for " + resourceName);
    }
    // Helper functions

    /**
     * Get the compliance metric on the resource. The return
     * Observations should have only one attrId and one value.
     */
    @Override
    public Observations getComplianceMetric(long timestamp)
    {
        // populate attr ids
        long[] attrIds = new long[] { getBadgeMetricId(BadgeMetricEnum.COMPLIANCE)};

        // Without a bound compliance metric nothing is reported. Otherwise the result holds
        // exactly one value.
        if(attrIds[0] == INVALID_METRICID)
        {
            return null;
        }
        long[] timestamps = new long[] {timestamp};
        List<AlertBase> complianceAlerts = problemAlertManager.getComplianceAlerts();
        // With no compliance alerts the score is 100 when compliance alerts are enabled, or
        // unknown (-1) when they are not.
        if (complianceAlerts.isEmpty())
        {
           if(!isComplianceAlertsEnabled())
              return new Observations(attrIds, timestamps, new double[] {BADGE_UNKNOWN_VALUE});
           else
              return new Observations(attrIds, timestamps, new double[] {100.0d});
        }

        int triggeredSymptoms=0, totalSymptoms=0;
        Double compliancePercent = null;
        // Make map based on definition, sets can be shared on alerts.
        HashMap<String,Integer> alertDefSympCount = new HashMap<String, Integer>();
        // Records the symptom count per alert definition. A definition with several alert states
        // keeps the count of the last state visited.
        List<AlertDefinition> complianceAlertDefs = problemAlertManager.getComplianceAlertDefinitions();
        for (AlertDefinition alertDefinition : complianceAlertDefs)
        {
           for (AlertState state : alertDefinition.getAlertStates())
           {
              // set symptom count against each alert definition ID. 
              alertDefSympCount.put(alertDefinition.getId(), state.getSymptoms().getSymptoms().size());
           }
        }

        for (AlertBase alert : complianceAlerts)
        {
            // Alerts without alarms add to neither the triggered nor the total symptom count.
            if (alert.getAlarmsMap() == null || alert.getAlarmsMap().isEmpty())
                continue;

            for (SymptomSetAlarmSymptomDef symptomSet : alert.getAlarmsMap().values())
            {
                triggeredSymptoms += symptomSet.getAlarmSymptoms().size(); // Number of triggered symptoms.
            }
            // An alert's defined symptoms count toward the total only when its definition was
            // found above. Its triggered symptoms count regardless.
            if (alertDefSympCount.containsKey(alert.getAlertDefinitionId()))
           	    totalSymptoms +=  alertDefSympCount.get(alert.getAlertDefinitionId()); // Number of defined symptoms
        }

        if (totalSymptoms > 0)
        {
            // Example: 3 triggered out of 8 defined symptoms give 100 − 37.5 = 62.5, which rounds
            // to 63. More triggered than defined symptoms gives a negative percent, and no value
            // is reported.
            double percent = Math.round(100d - ((double)triggeredSymptoms/(double)totalSymptoms) * 100d);
            if (percent >= 0)
               compliancePercent = Double.valueOf(percent);
        }

        // Null when no defined symptoms were found or the percent came out negative.
        if (compliancePercent == null)
            return null;
        else
           return new Observations(attrIds, timestamps, new double[]{compliancePercent});
    }

    private Double aggregateCompliance(AlertCriticalityEnum severity) 
    {
        switch(severity) {
           case ALERT_CRITICALITY_LEVEL_CRITICAL:
              return 0d;
           case ALERT_CRITICALITY_LEVEL_IMMEDIATE:
              return 50.0d;
           case ALERT_CRITICALITY_LEVEL_WARNING:
              return 75.0d;
           case ALERT_CRITICALITY_LEVEL_INFO:
           default:
              return 100.0d;
        }
    }

    private static void add2OHolderList(List<ObservationHolder> lst, ObservationHolder oHolder)
    {
        assert (lst != null);
        assert (oHolder != null);

        // Holders whose metric could not be bound carry INVALID_METRICID and are silently left
        // out.
        if(oHolder.attrId != INVALID_METRICID)
        {
            lst.add(oHolder);
        }
    }
    
    @Override
    public Observations calculateHealth(long timestamp) 
    {
        Observations result = super.calculateHealth(timestamp);
        
        // The alert counters are reset after each health calculation so that the next cycle counts
        // afresh.
        badgeAlertCount.resetAlertCountMetrics();

        return result;
    }
    
    public void calculateBadges(List<AlertBase> alerts)
    {
        // Suppressed and suspended alerts do not affect the badges. Each remaining alert adjusts
        // the running scores in list order.
        if(alerts == null)
        {
            return;
        }
        for(AlertBase alert : alerts)
        {
            if (alert.getControlState() == AlertStateEnum.ALERT_STATE_SUPPRESSED ||
                            alert.getControlState() == AlertStateEnum.ALERT_STATE_SUSPENDED) {
                    continue;
            }
            calculateBadges(alert);
        }
    }

    private boolean available() {
        // Any availability status other than UNKNOWN counts as available.
        return (availabilityStatus != AvailabilityStatus.UNKNOWN);
    }
    
    @Override
    public void calculateBadges() {
        // Allocating the slot array here also makes updateAggregateMetrics take the badge path
        // from then on, with empty slots.
        if(badgeAttributes == null) {
            badgeAttributes = new BadgeAttributeCache[BadgeMetricEnum.values().length];
        }

        // Baseline before alerts: health and efficiency at 100 and risk at 0 when available,
        // otherwise null.
        this.health = available() ? 100d : null; 
        this.risk = available() ? 0d : null;
        this.efficiency = available() ? 100d : null;
        
        ArrayList<AlertBase> activeAlerts = problemAlertManager.getActiveAlerts();
        calculateBadges(activeAlerts);
    }
    
    @Override
    public double getHealthBadge() {
        return CommonUtils.convertScoreToCriticality(health, false);
    }
    
    @Override
    public double getRiskBadge() {
        // Risk is converted with the flag set to true, health and efficiency with false, the same
        // way publishBadges converts its rounded scores.
        return CommonUtils.convertScoreToCriticality(risk, true);
    }
    
    @Override
    public double getEfficiencyBadge() {
        return CommonUtils.convertScoreToCriticality(efficiency, false);
    }

    public void calculateBadges(AlertBase alert) {
        if (alert == null) return;

        // Alerts without an impact or with an unknown criticality level are logged and ignored.
        String impact = alert.getImpact();
        if (impact == null) {
            logger.error("Alert id" + alert.getAlertID().getUUID() + " is missing Impact");
            return;
        }

        AlertCriticalityEnum criticality = AlertCriticalityEnum.getAlertCriticalityByLevel(alert.getCriticality());        

        if (criticality == null) {
            logger.error("Alert id " + alert.getAlertID().getUUID() + " has invalid criticality " + alert.getCriticality());
            return;
        }
        // The impact is matched case-insensitively against each badge name in turn, and a matching
        // badge is adjusted.
        if (impact.equalsIgnoreCase(Badge.EFFICIENCY.getName())) {
            efficiency = aggregateEfficiency(efficiency, criticality);
        }

        if (impact.equalsIgnoreCase(Badge.HEALTH.getName())) {
            health = aggregateHealth(health, criticality);
        }

        if (impact.equalsIgnoreCase(Badge.RISK.getName())) {
            risk = aggregateRisk(risk, criticality);
        }
    }
    
    private Double calculateClassicEfficiencyInternal(Double waste, Double density)
    {
        // Classic efficiency is the geometric mean of headroom and density: sqrt(max(100 − waste,
        // 0) × density). Waste above 100 gives 0, and a missing input gives -1.
        Double retVal = BADGE_UNKNOWN_VALUE;
        if(waste != null && density != null)
        {
            retVal = Math.sqrt(Math.max(100d - waste, 0d) * density);
        }
        return retVal;
    }
    
    private Double Min(Double badge, double severity)
    {
        // A null or negative score means there is no score yet, so the severity cap becomes the
        // score. Otherwise the lower value wins. Example: 50 followed by a critical alert gives
        // 25.
        if(badge == null) {
            return severity;
        }
        if(badge < 0d)
            return severity;
        return Math.min(badge, severity);
    }
    
    private Double Max(Double badge, double severity)
    {
        // A null score takes the severity floor; otherwise the higher value wins. Example: 25
        // followed by an immediate alert gives 50.
        if(badge == null) {
            return severity;
        }
        return Math.max(badge, severity);
    }
    
    private int convertToCriticality(Double value, boolean isRisk)
    {
        if(value == null || value < 0d)
        {
            return -1;
        }

        if(!isRisk)
        {
            if(value > 75d)
            {
                return AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_INFO.getLevel();
            }
            else if(value > 50d)
            {
                return AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_WARNING.getLevel();
            }
            else if(value > 25d)
            {
                return AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_IMMEDIATE.getLevel();
            }
            else
            {
                return AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL.getLevel();
            }
        }
        else
        {
            if(value < 25d)
            {
                return AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_INFO.getLevel();
            }
            else if(value < 50d)
            {
                return AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_WARNING.getLevel();
            }
            else if(value < 75d)
            {
                return AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_IMMEDIATE.getLevel();
            }
            else
            {
                return AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL.getLevel();
            }
        }
    }
    
    private Double aggregateHealth(Double health, AlertCriticalityEnum severity)
    {
        // Critical caps health at 25, immediate at 50 and warning at 75. Info and other levels
        // leave it unchanged. The result does not depend on alert order: warning then critical
        // gives 25, and so does critical then warning.
        if(severity == AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL)
            return Min(health, 25d);
        else if(severity == AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_IMMEDIATE)
            return Min(health, 50d);
        else if(severity == AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_WARNING)
            return Min(health, 75d);
        else if(severity == AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_INFO)
            return health;
        else
            return health;
    }
    
    private Double aggregateEfficiency(Double efficiency, AlertCriticalityEnum severity)
    {
        // The same caps as health: critical 25, immediate 50, warning 75. Other levels leave
        // efficiency unchanged.
        if(severity == AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL)
            return Min(efficiency, 25d);
        else if(severity == AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_IMMEDIATE)
            return Min(efficiency, 50d);
        else if(severity == AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_WARNING)
            return Min(efficiency, 75d);
        else if(severity == AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_INFO)
            return efficiency;
        else return efficiency;
    }
    
    private Double aggregateRisk(Double risk, AlertCriticalityEnum severity)
    {
        // Risk is raised to at least 75 for critical, 50 for immediate and 25 for warning. Other
        // levels leave it unchanged.
        if(severity == AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL)
            return Max(risk, 75d);
        else if(severity == AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_IMMEDIATE)
            return Max(risk, 50d);
        else if(severity == AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_WARNING)
            return Max(risk, 25d);
        else if(severity == AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_INFO)
            return risk;
        else return risk;
    }
    
    private ObservationHolder calculateHealthBadge(Double workload, Double anomaly, Double fault)
    {
        // Returns null when the classic health metric is unbound. Otherwise the value is rounded,
        // and an unknown value stays -1.
        long metricId = getBadgeMetricId(BadgeMetricEnum.HEALTH_CLASSIC);
        if( metricId != INVALID_METRICID)
        {
        	Double health_classic = calculateClassicHealthBadge(workload, anomaly, fault);
            if( health_classic == null) 
            	return new ObservationHolder(getBadgeMetricId(BadgeMetricEnum.HEALTH_CLASSIC), BADGE_UNKNOWN_VALUE);

            return new ObservationHolder(getBadgeMetricId(BadgeMetricEnum.HEALTH_CLASSIC), Math.round(health_classic));
        }
        return null;
    }

    private Double calculateClassicHealthBadge(Double workload, Double anomaly, Double fault)
    {
        // Fault is clamped to 0 to 100 unless it is the unknown marker -1. Example: workload 40,
        // anomaly 10 and fault 30 give a mean of 20, then 100 − max(20, 30) = 70. With no mean,
        // fault 30 alone gives 70. With neither, the result is -1.
        Double retVal = BADGE_UNKNOWN_VALUE; 
        if(fault == null)
            fault = -1d;
        if(fault != -1d)
        {
	        if(fault < 0d)
	            fault = 0d;
	        else if(fault > 100d)
	            fault = 100d;
        }
        
        Double gmAnomalyWorkload = getGeometricMean(workload, anomaly);
        
        if(gmAnomalyWorkload != -1d)
            retVal = (100d - Math.max(gmAnomalyWorkload, fault));
        else if(fault != -1d)
        	retVal = 100d - fault;
        
        return retVal;
    }
    
    private ObservationHolder calculateRiskBadge(Double timeRemaining, Double capacityRemaining, Double stress, Double compliance)
    {
        long metricId = getBadgeMetricId(BadgeMetricEnum.RISK_CLASSIC);
        if( metricId != INVALID_METRICID)
        {
        	Double risk_classic = calculateClassicRiskBadge(timeRemaining, capacityRemaining, stress, compliance);
            if( risk_classic == null)
               return new ObservationHolder(getBadgeMetricId(BadgeMetricEnum.RISK_CLASSIC), BADGE_UNKNOWN_VALUE);
            else 
            	return new ObservationHolder(getBadgeMetricId(BadgeMetricEnum.RISK_CLASSIC), Math.round(risk_classic));            
        }
        return null;
    }
    
    private Double calculateClassicRiskBadge(Double timeRemaining, Double capacityRemaining, Double stress, Double compliance)
    {

        // Stress enters inverted, so stress 20 counts as 80. Example: time remaining 80, capacity
        // remaining 60, stress 20 and no compliance give a mean of about 72.7 and a risk of about
        // 27.3. An unknown mean stays -1.
        Double retVal = getGeometricMean(timeRemaining, capacityRemaining,  (stress != null && stress != -1d) ? 100d - stress : null, compliance);
        
        if(retVal != -1d) 
        	retVal = 100d - retVal;

        return retVal;
    }
    
    /**
     * If any values are <= 0, the function returns the geometric mean with added minimum bias.
     */
    public static Double getGeometricMean(Double... numbers)
    {
        // Returns -1 when there are no arguments at all.
        if(numbers == null || numbers.length == 0)
        {
            return BADGE_UNKNOWN_VALUE;
        }

        double gm = 1d;
        double mul = 1d;

        boolean increaseVals = false;

        int count = 0;

        for(Double d : numbers)
        {
            // Null and -1 entries are ignored, both for the count and for the product.
            if(d == null || d == BADGE_UNKNOWN_VALUE)
            {
                continue;
            }

            ++count;

            // Any remaining value at or below 0 switches to shifted mode, in which every value is
            // raised by 1 before multiplying and the result is lowered by 1, so a single zero does
            // not force the mean to 0.
            if(d <= 0)
            {
                increaseVals = true;
            }
        }

        // No inputs - unknown value
        if(count <= 0)
        {
            return BADGE_UNKNOWN_VALUE;
        }
        else
        {
            for(Double d : numbers)
            {
                if(d == null || d == BADGE_UNKNOWN_VALUE)
                {
                    continue;
                }

                // Values are clamped to 0 to 100, so other negative inputs act as 0 and values
                // above 100 act as 100.
                if(d < 0)
                {
                    d = 0d;
                }
                else if(d > 100d)
                {
                    d = 100d;
                }

                // A single usable value is returned after clamping, with no mean taken.
                if(count == 1)
                {
                    // Single valued input.
                    return d;
                }

                // Example in shifted mode: 0 and 64 give sqrt(1 × 65) − 1 ≈ 7.06. Without
                // shifting, 80 and 60 give sqrt(4800) ≈ 69.28.
                if(increaseVals)
                    mul *= (d + 1);
                else
                    mul *= d;

                // Before the running product can overflow a double, its count-th root is folded
                // into gm and the product restarts. The product of the partial roots equals the
                // root of the full product.
                if(mul > 1e200)
                {
                    gm *= Math.pow(mul, 1d / count);
                    mul = 1d;
                }
            }

            gm *= Math.pow(mul, 1d / count);

            return (increaseVals) ? (gm - 1) : gm;
        }
    }

    @Override
    public void setActiveAlerts(AnalyticsFastLoaderCache cache) {
        super.setActiveAlerts(cache);

    }

    private boolean isChildBadgeAttributeAndNotFault(BadgeAttributeCache badgeAttributeCache) {
        return (badgeAttributeCache != null &&
                badgeAttributeCache.getBadgeMetricEnum() != BadgeMetricEnum.HEALTH &&
                badgeAttributeCache.getBadgeMetricEnum() != BadgeMetricEnum.RISK &&
                badgeAttributeCache.getBadgeMetricEnum() != BadgeMetricEnum.EFFICIENCY &&
                badgeAttributeCache.getBadgeMetricEnum() != BadgeMetricEnum.FAULT);
    }

    public BadgeAttributeCache getBadgeAttributeCache(BadgeMetricEnum badgeMetric) {
        // Returns null before any slot exists or for a null badge metric, and otherwise the
        // registered cache, which may itself be null.
        if(badgeAttributes != null && badgeMetric != null) {
            return badgeAttributes[badgeMetric.id];
        }

        return null;
    }

    public BadgeAttributeCache[] getBadgeAttributeCache() {
        // Returns the internal slot array itself, or null before any slot exists.
        return badgeAttributes;
    }

    private boolean isExcludeMetric(String attributeKey) {
        boolean result = VMConstants.isExcludeMetric(attributeKey);
        if(logger.isDebugEnabled() && result) {
            logger.debug("set exclude flag for attribute " + attributeKey);
        }
        return result;
    }

    @Override
    public Observations computeBadges(Observations observations, long timestamp) 
    {
    	Observations badgeScoreObservations = null;

    	// Workload is computed first, then fault. If workload throws, fault is skipped as well. If
    	// fault throws, the workload observations are still returned.
    	try { 

	    	Observations workloadObservations = calculateWorkload(observations, timestamp);

	    	if (workloadObservations != null && workloadObservations.size() > 0) 
	    	{
	    		badgeScoreObservations = workloadObservations;
	    	}

	    	Observations faultBadgeObservations = computeFaultBadgeScore(timestamp);
	    	
	    	if (faultBadgeObservations != null) 
	    	{
	    		// Fault observations are appended after the workload observations, or stand alone
	    		// when there are none.
	    		badgeScoreObservations = (badgeScoreObservations != null) ? badgeScoreObservations.appendObservations(faultBadgeObservations) : faultBadgeObservations;
	    	}
	    }
    	catch( Exception e )
    	{
            logger.error(String.format("Exception encountered for %s : %s", resourceName, e.getMessage()));

            if(logger.isInfoEnabled())
            {
                logger.info(e.getMessage(), e);
            }
    	}

    	// Returns null when nothing was produced. Otherwise only the metrics enabled in policy are
    	// returned.
    	return (badgeScoreObservations != null ) ? filteredByPolicy(badgeScoreObservations) : null;
    }

    public Observations filteredByPolicy(Observations inputs) 
    {
        // Without a policy package for the resource, the input is returned unfiltered after an
        // error log.
        PolicyAttributePackage policyAttributePackage = AnalyticsEngine.getPolicyAttributePackageService().getResourceAttributePackage(resourceUuid);

        if (policyAttributePackage == null)
        {
            logger.error(String.format("No PolicyAttributePackage for resource %s", resourceUuid));
            return inputs;
        }

        Set<Integer> set = new HashSet<Integer>();

        for (int i = 0; i < inputs.attrIds.length; i++) 
        {
            // Positions of metrics that are not enabled in the policy are collected, and the
            // surviving entries are copied afterwards.
            if(!isEnabledMetricKey(inputs.attrIds[i], policyAttributePackage))
            {
                set.add(i);
            }
        }

        if(set.isEmpty()) 
        {
            return inputs;     //All the metrics are enabled in policy
        }

        // Example: five entries with two disabled give arrays of three, in their original order.
        long[] destAttrIds = new long[inputs.attrIds.length - set.size()];
        long[] destTimestamps = new long[inputs.attrIds.length - set.size()];
        double[] destValues = new double[inputs.attrIds.length - set.size()];

        int destIndex = 0;

        for(int srcIndex = 0; srcIndex < inputs.attrIds.length; srcIndex++)
        {
            if(set.contains(srcIndex))
            {
                continue;
            }

            destAttrIds[destIndex] = inputs.attrIds[srcIndex];
            destTimestamps[destIndex] = inputs.timestamps[srcIndex];
            destValues[destIndex] = inputs.values[srcIndex];

            destIndex++;
        }

        Observations obsers = new Observations(destAttrIds, destTimestamps, destValues);

        return obsers;
    }

    private boolean isEnabledMetricKey(long attrId, PolicyAttributePackage policyAttributePackage)
    {
        // A metric id whose key cannot be resolved counts as disabled and is dropped.
        MetricKey metricKey = getMetricKeyByAttrId(attrId);

        return (metricKey != null &&  policyAttributePackage.contains(metricKey));
    }

    private MetricKey getMetricKeyByAttrId(long attrId)
    {
        // Resolves the metric key from the attribute part of the full id through the data service.
        int metricKeyId = CommonUtils.getAttributeKeyId(attrId);
        return AnalyticsMain.analytics.getDataServiceContainer().getMetricKeyDataService().getMetricKeyById(metricKeyId);
    }

    private Observations calculateWorkload(Observations observation, long timestamp) throws Exception 
    {

    	List<ObservationHolder> oHolderList = new ArrayList<ObservationHolder>();

    	// Without a capacity definition for this resource kind, only the anomaly placeholder at
    	// the end is produced.
    	CapacityDefinition capDefn = AnalyticsMain.analytics.getCapacityDefinitionData().getCapacityDefinition(resourceKindKey);

        if (capDefn != null) 
        {
            if (logger.isDebugEnabled()) 
            {
                logger.debug(String.format("Computing workload based on capacity defintions for %s:%s:%s", resourceKindKey.adapterKind, resourceKindKey.resourceKind, resourceName));
            }

            List<ResourceContainer> containers = capDefn.getResourceContainers();
            if(containers != null) 
            {
                for (ResourceContainer container : containers) 
                {
                    try {
                        if(container == null) 
                        {
                            continue;
                        }

                        String containerKey = container.getKey();
                        String containerModel = container.getModel();
                        List<ResourceContainer> subContainers = container.getSubResourceContainers();
                        if(subContainers == null || subContainers.size() == 0) 
                        {
                            // A disabled container is still computed. The flag only stops its
                            // workload from feeding rollups.
                            boolean enabled = isWorkloadEnabledContainer(containerKey);

                            if (enabled == false) 
                            {
                                if (logger.isDebugEnabled()) 
                                {
                                    logger.debug(String.format("Workload not enabled for container %s on resource %s", containerKey, resourceName));
                                }
                            }

                            boolean instanced = container.getWorkloadInstanced();
                            List<ObservationHolder> oHolders = computeWorkloadInternal(observation, containerKey, container.getMetricsDefinition(), null, 
                                    containerModel, timestamp, instanced, enabled);
                            if (oHolders != null) 
                            {
                                oHolderList.addAll(oHolders);
                                if (instanced)
                                {
                                    // For an instanced container, computed demand is summed across
                                    // instances and workload takes the maximum across instances.
                                    // Each rollup is added beside the per-instance entries.
                                    ObservationHolder rolledUpComputedDemand = rollupComputedDemand(oHolders, containerKey, null, sumComputeDemandComp);
                                    if (rolledUpComputedDemand != null)
                                    {
                                        oHolderList.add(rolledUpComputedDemand);
                                    }

                                    ObservationHolder dimensionObservation = rollupWorkload(oHolders, containerKey, null, containerModel);
                                    if(dimensionObservation != null) 
                                    {
                                       oHolderList.add(dimensionObservation);
                                    }
                                }
                            }
                        } 
                        else 
                        {
                            // A container with sub containers collects all sub-level entries,
                            // including per-instance entries and sub rollups, and rolls them up
                            // into the container.
                            List<ObservationHolder> oHolderListDim = new ArrayList<ObservationHolder>();
                            List<ObservationHolder> computedDemandList = new ArrayList<ObservationHolder>();

                            for (ResourceContainer subContainer : subContainers)
                            {
                                try
                                {
                                    if(subContainer == null)
                                    {
                                        continue;
                                    }

                                    // The policy setting for a sub container is looked up under a
                                    // key combined from container and sub container.
                                    String subContainerSettingKey = GenericContainerUtils.getQualifiedResourceContainerKey(containerKey, subContainer.getKey());

                                    boolean enabled = isWorkloadEnabledContainer(subContainerSettingKey);

                                    if (enabled == false) 
                                    {
                                        if (logger.isDebugEnabled()) 
                                        {
                                            logger.debug(String.format("Workload not enabled for sub container %s on resource %s", subContainerSettingKey, resourceName));
                                        }
                                    }

                                    boolean instanced = subContainer.getWorkloadInstanced();
                                    List<ObservationHolder> oHolders = computeWorkloadInternal(observation, containerKey, subContainer.getMetricsDefinition(), 
                                                    subContainer.getKey(), subContainer.getModel(), timestamp, instanced, enabled);
                                    if (oHolders != null) 
                                    {
                                        oHolderListDim.addAll(oHolders);
                                        if (instanced)
                                        {
                                            ObservationHolder rolledUpComputedDemand = rollupComputedDemand(oHolders, containerKey, subContainer.getKey(), sumComputeDemandComp);
                                            if (rolledUpComputedDemand != null)
                                            {
                                                oHolderListDim.add(rolledUpComputedDemand);
                                                computedDemandList.add(rolledUpComputedDemand);
                                            }

                                            ObservationHolder subDimensionObservation = rollupWorkload(oHolders, containerKey, subContainer.getKey(), subContainer.getModel());
                                            if (subDimensionObservation != null)
                                            {
                                                oHolderListDim.add(subDimensionObservation);
                                            }
                                        } 
                                        else 
                                        {
                                            // For a non-instanced sub container, its own computed
                                            // demand joins the container-level computed-demand
                                            // rollup directly.
                                            for (ObservationHolder obs : oHolders)
                                            {
                                                if (obs.isComputedDemand)
                                                {
                                                    computedDemandList.add(obs);
                                                }
                                            }
                                        }
                                    }
                                }
                                catch (Exception e) 
                                {
                                    // A failing sub container is logged and skipped, and its
                                    // siblings are still computed.
                                    logger.warn("Exception while computing workload for " + resourceName + ", container - " + container.getKey() + ", sub container - " + subContainer.getKey(), e);
                                }
                            }

                            // The container workload is the maximum eligible workload across all
                            // sub-level entries.
                            ObservationHolder groupObservation = rollupWorkload(oHolderListDim, containerKey, null, containerModel);
                            if(groupObservation != null)
                            {
                                oHolderList.add(groupObservation);
                            }

                            // Container computed demand is the maximum, not the sum, of the sub
                            // containers' computed demands.
                            ObservationHolder groupComputedDemand = rollupComputedDemand(computedDemandList, containerKey, null, maxComputeDemandComp);
                            if (groupComputedDemand != null)
                            {
                                oHolderList.add(groupComputedDemand);
                            }

                            // Container-level rollups are placed before the sub-level entries in
                            // the output.
                            oHolderList.addAll(oHolderListDim);
                        }
                    } 
                    catch (Exception e) 
                    {
                        // A failing container is logged and skipped, and the remaining containers
                        // are still computed.
                        logger.warn("Exception while computing workload for " + resourceName + ", container - " + container.getKey(), e);
                    }
                }
            } 
            else 
            {
                logger.error(String.format("No containers defined for the object type %s (resource %s)", resourceKindKey.resourceKind, resourceName));
            }

            // The badge-level workload is the maximum eligible workload across every entry
            // gathered so far, container rollups included.
            ObservationHolder badgeObservation = rollupWorkload(oHolderList, GenericObjectDefinitionEnum.BADGE.getKey(), null, null); 
            if(badgeObservation != null) {
                oHolderList.add(badgeObservation);
            }

            // Set health, classic risk, classic efficiency, risk and efficiency to UNKNOWN value
            add2OHolderList(oHolderList, new ObservationHolder(createAndGetGeneratedMetricId(GenericObjectDefinitionEnum.BADGE.getKey(), null, GenericObjectDefinitionEnum.HEALTH.getKey(), null), -1) );        
            // Each placeholder is added only when its metric binds, with the value -1, the unknown
            // marker used throughout this class.
            add2OHolderList(oHolderList, new ObservationHolder(getBadgeMetricId(BadgeMetricEnum.RISK_CLASSIC), BADGE_UNKNOWN_VALUE));
            add2OHolderList(oHolderList, new ObservationHolder(getBadgeMetricId(BadgeMetricEnum.EFFICIENCY_CLASSIC), BADGE_UNKNOWN_VALUE));
            add2OHolderList(oHolderList, new ObservationHolder(getBadgeMetricId(BadgeMetricEnum.RISK), BADGE_UNKNOWN_VALUE));
            add2OHolderList(oHolderList, new ObservationHolder(getBadgeMetricId(BadgeMetricEnum.EFFICIENCY), BADGE_UNKNOWN_VALUE));
        }
        else if (logger.isDebugEnabled())
        {
            logger.debug(String.format("No capacity definition available for the object type %s (resource %s)", resourceKindKey.resourceKind, resourceName));
        }

        // Push anomaly as UNKNOWN here; its value is computed in calculateAnomaly
        add2OHolderList(oHolderList, new ObservationHolder(createAndGetGeneratedMetricId(GenericObjectDefinitionEnum.BADGE.getKey(), null, GenericObjectDefinitionEnum.ANOMALY.getKey(), null), BADGE_UNKNOWN_VALUE) );
        
        // Every entry is stamped with the cycle timestamp. The holder flags are dropped once the
        // values are packed.
        Observations obsers = new Observations(new long[oHolderList.size()], new long[oHolderList.size()], new double[oHolderList.size()]);
        for (int i = 0; i < oHolderList.size(); i++) 
        {
            ObservationHolder oHolder = oHolderList.get(i);
            obsers.attrIds[i] = oHolder.attrId;
            obsers.timestamps[i] = timestamp;
            obsers.values[i] = oHolder.value;
        }

        return obsers;
    }    
    
    private ObservationHolder rollupComputedDemand(List<ObservationHolder> obsers, String containerKey, String subKey, IComputeDemandComputation computation)
    {
        ObservationHolder oHolder = null;
        try
        {
            // The strategy decides how the values combine: summing suits instances of one
            // container, and taking the maximum suits sub containers of a group. A failure is
            // logged and yields null.
            Double rollupComputedDemand = computation.performCalculation(obsers);
            if (rollupComputedDemand != null)
            {
                long metricId = createAndGetGeneratedMetricId(containerKey, subKey, "computed_demand", null);
                if(metricId != INVALID_METRICID)
                {
                    oHolder = new ObservationHolder();
                    oHolder.attrId = metricId;
                    oHolder.value = rollupComputedDemand;
                    oHolder.isComputedDemand = true;
                    if(logger.isDebugEnabled())
                    {
                        logger.debug(String.format("Generated Computed demand metric %s%s%s with value : %f", containerKey, (subKey == null ? "" : "|" + subKey), "|computed_demand", oHolder.value));
                    }
                }
            }
        }
        catch(Exception e)
        {
            logger.error("Unable to generate computed demand metric " + e.getMessage(), e);
            if(logger.isInfoEnabled())
            {
                logger.info(e.getMessage(), e);
            }
        }
        
        return oHolder;
    }
    
    /**
     * Strategy that combines the computed-demand entries of a list into one value, or null when
     * there are none.
     */
    private static interface IComputeDemandComputation
    {
        Double performCalculation(List<ObservationHolder> obsers);
    }
    
    private static class SumComputeDemandComputation implements IComputeDemandComputation
    {
        @Override
        public Double performCalculation(List<ObservationHolder> obsers)
        {
            if (obsers != null && !obsers.isEmpty())
            {
                // Starting at -1 tells "no computed-demand entries", which gives null, apart from
                // a genuine sum of 0. Example: 2.5 and 4 give 6.5.
                double sum = -1d;
                
                for(ObservationHolder obser : obsers)
                {
                    if(obser != null && obser.isComputedDemand)
                    {
                        if (sum < 0)
                        {
                            sum = 0d;
                        }
                        sum += obser.value;
                    }
                }
                return (sum >= 0d) ? sum : null;
            }
            
            return null;
        }
    }
    
    /**
     * Shared, stateless instance used for the instance-level computed-demand rollups.
     */
    private static SumComputeDemandComputation sumComputeDemandComp = new SumComputeDemandComputation();
    
    private static class MaxComputeDemandComputation implements IComputeDemandComputation
    {
        @Override
        public Double performCalculation(List<ObservationHolder> obsers)
        {
            if (obsers != null && !obsers.isEmpty())
            {
                // Starting at -1 likewise separates "no entries" from a maximum of 0. Example: 2.5
                // and 4 give 4.
                double max = -1d;
                
                for(ObservationHolder obser : obsers)
                {
                    if(obser != null && obser.isComputedDemand)
                    {
                        if (max < 0)
                        {
                            max = 0d;
                        }
                        if (obser.value > max)
                        {
                            max = obser.value;
                        }
                    }
                }
                return (max >= 0d) ? max : null;
            }
            
            return null;
        }
    }
    
    /**
     * Shared, stateless instance used for the group-level computed-demand rollup across sub
     * containers.
     */
    private static MaxComputeDemandComputation maxComputeDemandComp = new MaxComputeDemandComputation();
}
