/*
 * Keeps per-group metric state for a resource cache: it computes custom group metrics and
 * publishes population metrics, and it turns the inherited badge, anomaly, compliance and
 * aggregate hooks into no-ops. resolveEntries first lets the base class resolve. It then builds
 * custom group metric definitions from the adapter kinds of the group's children, and registers
 * the group's children (or all relatives, for a group world or the universe resource) in the
 * request wrapper. setComputedAndSystemMetricsResult then stores the computed-metric results and
 * the population counts. calculateGroupMetrics later merges both into one Observations batch for a
 * timestamp. The two volatile transient fields carry state between these calls, so if neither
 * resolution nor a result has set them, calculation returns null.
 */
package com.galvarex.analytics.vm;

import com.galvarex.alive.common.PlatformConstants;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.alive.common.adapters.ContainerAdapter;
import com.galvarex.alive.common.dataobject.Observations;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.ComputedMetricDef;
import com.galvarex.analytics.dataobject.ComputedMetrics;
import com.galvarex.analytics.dataobject.RelationshipCache;
import com.galvarex.analytics.dataobject.ResourceCacheParam;
import com.vmware.statsplatform.persistence.metadata.describe.ComputedMetricExpressions;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettings;
import com.vmware.vcops.analytics.api.model.param.ComputedAndSystemMetricsParamWrapper;
import com.vmware.vcops.analytics.api.model.result.ComputedAndSystemMetricsResult;
import com.vmware.vcops.analytics.customgroup.GroupMetricCalculator;
import com.vmware.vcops.platform.common.MetricKeyReferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Resource cache for groups. It may have custom group metrics and population metrics. For groups,
 * calculateAnomaly() and computeBadges() are not applicable.
 * 
 */
public class GroupResourceCache extends BadgeResourceCache
{
    private static final long serialVersionUID = 7708214944297420725L;
    private static final Logger logger = Logger.getLogger(GroupResourceCache.class);
    /**
     * Shared fallback counts for a group that has no entry in the request's groupResources, so
     * publishGroupMetrics still emits values for it.
     */
    private static final GroupMetricCalculator.PopulationCount[] childlessGroupPopulationCount = GroupMetricCalculator.PopulationCount
            .constructChildlessGroupPopulationCount();

    /**
     * Stays null when no child has relationship info or no custom group expressions exist for the
     * children's adapter kinds; calculateGroupMetrics then skips the computed-metric part.
     */
    private transient volatile ComputedMetrics computedGroupMetrics = null; // instantiated in resolveGroupEntries()
    /**
     * Indexed by PopulationEntry ordinal in publishGroupMetrics and replaced by every result; null
     * means no population observations are published.
     */
    private transient volatile GroupMetricCalculator.PopulationCount[] populationCounts;
    /**
     * Checked in resolveEntries: GROUP_WORLD groups gather all relatives instead of direct
     * children.
     */
    private final CommonConstants.ResourceKindSubtype resourceKindSubType;

    public GroupResourceCache(ResourceCacheParam param)
    {
        super(param);
        resourceKindSubType = param.resourceKindSubtype;
    }

    /**
     * (1) Calculate Custom Group metrics, and (2) publish observations for population metrics and system badge for
     * populations.
     * 
     * @param timestamp
     * @return Observations of all CG metrics
     */
    public Observations calculateGroupMetrics(long timestamp)
    {
        Observations obsComputedMetrics = null;
        if(computedGroupMetrics != null) {
            obsComputedMetrics = computedGroupMetrics.calculateComputedMetrics(timestamp);
        }

        Observations obsPopulationCount = publishGroupMetrics(timestamp, populationCounts);

        // Population observations are appended to the computed-metric batch when both exist; if
        // neither exists the method returns null.
        if(obsComputedMetrics != null) {
            return obsPopulationCount != null ? obsComputedMetrics.appendObservations(obsPopulationCount) : obsComputedMetrics;
        }
        return obsPopulationCount;
    }

    private void resolveGroupEntries(ComputedAndSystemMetricsParamWrapper param)
    {
        // Cleared first so a re-resolution that finds no children or no expressions drops
        // definitions left over from an earlier call.
        computedGroupMetrics = null;

        // Case-insensitive ordering means adapter kinds differing only in case are queried and
        // expanded once.
        Set<String> adapterKinds = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        RelationshipCache relationshipCache = AnalyticsEngine.getRelationshipCache();
        assert (relationshipCache != null);
        Set<UUID> childUuids = getChildResourceUuids();
        for(UUID childUuid : childUuids) {
            RelationshipCache.ResourceRelationshipInfo info = relationshipCache.getRelaltioshipInfo(childUuid);
            // Children the relationship cache does not know contribute no adapter kind.
            if(info != null) {
                adapterKinds.add(info.resKindKey.adapterKind);
            }
        }

        if(adapterKinds.isEmpty()) {
            if(logger.isDebugEnabled()) {
                logger.debug("No children for custom group " + this.toString());
            }
            return;
        }

        List<ComputedMetricDef> groupMetrics = new ArrayList<ComputedMetricDef>();

        Map<String, ComputedMetricExpressions> adapterCustomGroups = AnalyticsEngine
                .getCustomGroupMetrics(adapterKinds);
        if(adapterCustomGroups == null || adapterCustomGroups.size() <= 0) {
            logger.debug("No custom group metrics to compute.");
        }
        else {
            if(logger.isDebugEnabled()) {
                logger.debug("size of adapterCustomGroups = " + adapterCustomGroups.size());
            }

            // Definitions from every adapter kind are pooled into one list; a metric key present
            // under two kinds is added once per kind.
            for(String adapterKind : adapterKinds) {
                ComputedMetricExpressions customGroupMetrics = adapterCustomGroups.get(adapterKind);
                assert (customGroupMetrics == null || customGroupMetrics.metricExpressions != null);
                if(customGroupMetrics == null || customGroupMetrics.metricExpressions.size() <= 0) {
                    if(logger.isDebugEnabled()) {
                        logger.debug("No custom group metrics for adapter " + adapterKind);
                    }
                    continue;
                }

                Map<MetricKey, String> metricExpressions = customGroupMetrics.metricExpressions;

                for(Map.Entry<MetricKey, String> cgmEntry : metricExpressions.entrySet()) {
                    groupMetrics.add(new ComputedMetricDef(cgmEntry.getKey(), cgmEntry.getValue()));
                }
            }
        }

        // ComputedMetrics is built only when at least one definition exists, and is resolved
        // against the same request wrapper the base class used.
        if(groupMetrics.size() > 0) {
            computedGroupMetrics = new ComputedMetrics(this, null, groupMetrics);
            computedGroupMetrics.resolveEntries(param);
        }
    }

    private Observations publishGroupMetrics(long timestamp, GroupMetricCalculator.PopulationCount[] populationCounts)
    {
        if(populationCounts != null) {
            // Each population entry yields one average-score slot plus one total-count slot per
            // badge state; e.g. with 3 entries and 4 badge states, count is 3 * (4 + 1) = 15.
            final int metricCountPerBadge = (BadgeThresholdSettings.BadgeState.values().length + 1);
            final int count = PlatformConstants.PopulationEntry.values().length * metricCountPerBadge;
            long[] attrIds = new long[count];
            long[] timestamps = new long[count];
            double[] values = new double[count];

            int index = 0;
            for(PlatformConstants.PopulationEntry pe : PlatformConstants.PopulationEntry.values()) {
                // populationCounts needs at least as many elements as PopulationEntry values; a
                // null element publishes -1.0 for all of that entry's metrics.
                GroupMetricCalculator.PopulationCount pc = populationCounts[pe.ordinal()];

                MetricKey metricKey;
                // HEALTH, RISK and EFFICIENCY publish under '<badge metric
                // name>|GROUP_POPULATION_AVG_METRIC'; other entries use their own metricKey.
                if(pe == PlatformConstants.PopulationEntry.HEALTH || pe == PlatformConstants.PopulationEntry.RISK
                        || pe == PlatformConstants.PopulationEntry.EFFICIENCY) {
                    metricKey = MetricKeyReferences.getMetricKey(pe.badgeMetric.name + '|'
                            + PlatformConstants.GROUP_POPULATION_AVG_METRIC);
                }
                else {
                    metricKey = pe.metricKey;
                }

                // An unbound metric is skipped without advancing index, so the three parallel
                // arrays fill densely from slot 0.
                Integer attrId = bindMetric(metricKey, false);
                if(attrId != null) {
                    attrIds[index] = CommonUtils.convertToMetricId(resourceId, attrId);
                    timestamps[index] = timestamp;
                    values[index] = pc != null ? pc.getPopulationAvgScore() : -1.0;

                    index++;

                    if(logger.isTraceEnabled()
                            && PlatformConstants.GROUP_POPULATION_AVG_METRIC.equals(metricKey.getMetricName())) {
                        logger.trace("******** Resource = " + getResourceName() + ": Adding metric "
                                + metricKey.toString() + " to observations, with attributeId = " + attrIds[index - 1]
                                + "; value = " + values[index - 1]);
                    }
                }

                for(BadgeThresholdSettings.BadgeState bs : BadgeThresholdSettings.BadgeState.values()) {
                    // Count key is '<badge metric name>|<state
                    // name>|TOTAL_COUNT_POPULATION_METRIC'.
                    String metricKeyString = pe.badgeMetric.name + '|' + bs.getName() + '|'
                            + PlatformConstants.TOTAL_COUNT_POPULATION_METRIC;
                    metricKey = MetricKeyReferences.getMetricKey(metricKeyString);
                    Integer nextTotalCountId = bindMetric(metricKey, false);
                    if(nextTotalCountId != null) {
                        attrIds[index] = CommonUtils.convertToMetricId(resourceId, nextTotalCountId);
                        timestamps[index] = timestamp;
                        values[index] = pc != null ? pc.getPopulationCountEntry(bs) : -1.0;
                        index++;
                    }
                }

            }

            /* if not all attributes are bound, truncate arrays to contain only observations with boundIds */
            if(index != count) {
                // Trims the arrays to the bound slots; e.g. 15 slots with 12 bound metrics leaves
                // arrays of length 12.
                assert (index < count);
                long[] trancAttrIds = new long[index];
                System.arraycopy(attrIds, 0, trancAttrIds, 0, index);
                attrIds = trancAttrIds;

                long[] trancTimestamps = new long[index];
                System.arraycopy(timestamps, 0, trancTimestamps, 0, index);
                timestamps = trancTimestamps;

                double[] trancValues = new double[index];
                System.arraycopy(values, 0, trancValues, 0, index);
                values = trancValues;
            }

            // Returned even when nothing was bound, as an Observations holding empty arrays.
            return new Observations(attrIds, timestamps, values);
        }

        return null;
    }

    /*
     * Override base-class methods about badges calculation to prevent calculation of them for groups.
     */

    @Override
    /**
     * This method is not relevant to GroupResourceCache; badges are not computed here.
     * @param observations
     * @param timestamp
     * @return null
     */
    public Observations computeBadges(Observations observations, long timestamp)
    {
        return null;
    }
    
    @Override
    public Observations updateAggregateMetrics(Observations observations, Set<Long> metricIdsOfUpdatedObservations)
    {
        // Passes observations through unchanged; no aggregate metrics are updated for groups.
        return observations;
    }

    @Override
    /**
     * This method is not relevant to GroupResourceCache; no anomaly is calculated.
     */
    public Observations calculateAnomaly(long timestamp)
    {
        return null;
    }

    @Override
    public void resolveEntries(ComputedAndSystemMetricsParamWrapper paramWrapper)
    {
        // Base resolution runs before the group-specific definitions are built.
        super.resolveEntries(paramWrapper);

        resolveGroupEntries(paramWrapper);

        Set<UUID> childrenUuids;
        // The universe check rebuilds a ResourceKey from this cache's name, resource kind and
        // adapter kind and compares it with ContainerAdapter.universeResourceKey.
        if(resourceKindSubType.equals(CommonConstants.ResourceKindSubtype.GROUP_WORLD)
                || ContainerAdapter.universeResourceKey.equals(new ResourceKey(resourceName,
                        resourceKindKey.resourceKind, resourceKindKey.adapterKind))) {
            RelationshipCache relationshipCache = AnalyticsEngine.getRelationshipCache();
            assert (relationshipCache != null);
            /*
             * Group worlds and the universe calculate over all their relatives rather than direct children.
             */
            childrenUuids = relationshipCache.findResourceRelatives(resourceUuid,
                    null, false, null);
        }
        else {
            childrenUuids = getChildrenUuids();
        }

        // Only a non-empty set registers the group; a group left out of groupResources gets
        // childlessGroupPopulationCount in setComputedAndSystemMetricsResult when no population
        // metrics come back.
        if(childrenUuids != null && !childrenUuids.isEmpty()) {
            paramWrapper.param.groupResources.put(resourceUuid, childrenUuids);
            paramWrapper.allResources.addAll(childrenUuids);
        }
    }

    @Override
    public void setComputedAndSystemMetricsResult(ComputedAndSystemMetricsParamWrapper.ComputedAndSystemMetricsParam request,
            ComputedAndSystemMetricsResult.ComputedAndSystemMetrics result)
    {
        assert (result != null);

        // Base results are applied before the group results.
        super.setComputedAndSystemMetricsResult(request, result);

        if(computedGroupMetrics != null) {
            computedGroupMetrics.setComputedMetricsResult(result.computedMetrics);
        }

        // Overwritten on every result, so a null here clears earlier counts unless the fallback
        // below applies.
        populationCounts = result.populationMetrics;

        if(populationCounts == null) {
            // A group that was registered in groupResources but receives no population metrics
            // keeps null and publishes no population observations.
            Set<UUID> setChildren = request.groupResources.get(resourceUuid);
            if(setChildren == null) {
                /* empty custom group GroupResourceCache has no child */
                populationCounts = childlessGroupPopulationCount;
            }
        }
    }

    @Override
    public Observations getComplianceMetric(long timestamp)
    {
        // No compliance metric is produced for groups.
        return null;
    }
}
