/*
 * Filters a set of resources down to the UUIDs of those that meet a tree of metric conditions and
 * a tree of property conditions. evaluate walks every resource from ResourceCacheIterator and
 * calls pickResource once for the metric tree and, only if that passes, once for the property
 * tree, so a resource must satisfy both. pickResource reads each condition's current value from
 * the resource's attribute or property cache. It combines the results with the group's AND or OR
 * operator, stops early once the outcome is fixed, and recurses into nested groups. A null result
 * means neither tree held any condition.
 */
package com.vmware.vcops.analytics.utils;

import com.galvarex.alive.common.PlatformConstants.ConjuctiveOperator;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.AttributeCache;
import com.galvarex.analytics.dataobject.PropertyCache;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.vmware.vcops.platform.api.model.common.param.conditions.MetricValueCondition;
import com.vmware.vcops.platform.api.model.common.param.conditions.MetricValueConditions;

import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Receives MetricValue condition and resource ids. Returns ids of resources
 * that match the condition. If condition is poorly formed and cannot be
 * evaluated, returns null.
 *
 */
public class MetricValueConditionEvaluator {
    private static final Logger logger = Logger.getLogger(MetricValueConditionEvaluator.class);

    private MetricValueConditions metricValueConditions;
    private MetricValueConditions propertyValueConditions;
    /**
     * When true, metric values come from getFreshValue(null) instead of getLastValue.
     */
    private boolean skipOutdatedMetricValues;
    private Set<Integer> resourceIds;

    public MetricValueConditionEvaluator(MetricValueConditions metricValueConditions,
                                         MetricValueConditions propertyValueConditions,
                                         Set<Integer> resourceIds, boolean skipOutdatedMetricValues) {
        this.metricValueConditions = metricValueConditions;
        this.propertyValueConditions = propertyValueConditions;
        this.skipOutdatedMetricValues = skipOutdatedMetricValues;
        this.resourceIds = resourceIds;
    }

    /**
     * Evaluates conditions and returns matched resource ids.
     * If poorly formed conditions (both metric and property conditions are empty),
     * null is returned.
     */
    public Set<UUID> evaluate() {
        // Stays null when both condition sets are invalid, which is how callers can tell "badly
        // formed" apart from "nothing matched" (an empty set).
        Set<UUID> result = null;
        boolean isMetricConditionValid = isValidCondition(metricValueConditions);
        boolean isPropertyConditionValid = isValidCondition(propertyValueConditions);

        if (isMetricConditionValid || isPropertyConditionValid) {
            // TreeSet keeps the returned UUIDs sorted and free of duplicates.
            result = new TreeSet<UUID>();
            ResourceCacheIterator resourceCacheIterator = new ResourceCacheIterator(resourceIds);
            ResourceCache resourceCache;

            while ((resourceCache = resourceCacheIterator.next()) != null) {
                // Starts true so that a set that is not valid imposes no restriction. For example,
                // with only property conditions valid, the metric check is skipped and the result
                // rests on the property check alone.
                boolean pickResource = true;
                if (isMetricConditionValid) {
                    pickResource = pickResource(resourceCache, metricValueConditions, false);
                }
                // The property check runs only for resources that passed the metric check, so the
                // two sets are joined by AND.
                if (pickResource && isPropertyConditionValid) {
                    pickResource = pickResource(resourceCache, propertyValueConditions, true);
                }

                if (pickResource) {
                    result.add(resourceCache.getResourceUuid());
                }
            }
        }
        return result;
    }

    /**
     * Valid means non-null with at least one direct condition or at least one subgroup. Subgroup
     * contents are not inspected, so a set holding only empty groups still counts as valid.
     */
    private boolean isValidCondition(MetricValueConditions conditions) {
        return conditions != null &&
                ((conditions.mvConditions != null && !conditions.mvConditions.isEmpty())
                        || (conditions.mvConditionGrps != null && !conditions.mvConditionGrps.isEmpty()));
    }

    private boolean pickResource(ResourceCache resourceCache,
                                 MetricValueConditions metricValueConditions, boolean isPropertyCondition) {
        assert resourceCache != null;
        assert metricValueConditions != null;

        // all becomes false when the first condition is false
        // any becomes true when the first condition is true
        boolean pickResource = metricValueConditions.conjunctiveOperator == ConjuctiveOperator.AND;

        // check direct conditions first
        if (metricValueConditions.mvConditions != null && !metricValueConditions.mvConditions.isEmpty()) {
            for (MetricValueCondition mvCondition : metricValueConditions.mvConditions) {
                // get a value from resource cache
                boolean metricExists = false;
                Object lastValue = null;

                // Property path: uses the numeric last value and falls back to the string last
                // value when the numeric one is null.
                if (isPropertyCondition) {
                    PropertyCache propertyCache = resourceCache.getPropertyCache(mvCondition.getMetricKey());
                    if (propertyCache != null) {
                        metricExists = true;
                        lastValue = propertyCache.getLastValue();
                        if (lastValue == null) {
                            lastValue = propertyCache.getLastStrValue();
                        }
                    }
                } else {
                    // Metric path: only an existing attribute cache is used, and string-typed
                    // metrics have their stored double turned into text through
                    // AnalyticsEngine.getStringValue before the comparison.
                    AttributeCache attributeCache = resourceCache.getExistingAttributeCache(mvCondition.getMetricKey());
                    if (attributeCache != null) {
                        metricExists = true;
                        Double lastDoubleValue = skipOutdatedMetricValues
                                ? attributeCache.getFreshValue(null) : attributeCache.getLastValue();


                        if (attributeCache.isString()) {
                            lastValue = AnalyticsEngine.getStringValue(lastDoubleValue);
                        } else {
                            lastValue = lastDoubleValue;
                        }
                    }
                }
                // A missing metric or property, or a value the condition cannot cast, leaves this
                // condition false.
                boolean isTrueCondition = false;
                if (metricExists) {
                    try {
                        isTrueCondition = mvCondition.isTrue(lastValue);
                    } catch (ClassCastException e) {
                        logger.warn("Could not convert metric '" + mvCondition.getMetricKey() + "' last value '" + lastValue.toString() + "': " + e.getMessage());
                    }
                }
                if (logger.isDebugEnabled()) {
                    logger.debug(mvCondition.toString() + " condition for value = " + lastValue + " is " + isTrueCondition);
                }
                // Short-circuit example: under AND with conditions true, false, true, the result
                // becomes false at the second one and the loop breaks. Under OR with false, true,
                // false, the loop stops at the second one with true.
                pickResource = getCommonConditionResult(pickResource, isTrueCondition, metricValueConditions.conjunctiveOperator);

                if (!checkNextCondition(pickResource, metricValueConditions.conjunctiveOperator)) {
                    break;
                }
            }
        }

        // Subgroups are evaluated only when the direct conditions have not already decided the
        // result.
        if (checkNextCondition(pickResource, metricValueConditions.conjunctiveOperator)) {
            // check sub-conditions
            if (metricValueConditions.mvConditionGrps != null && !metricValueConditions.mvConditionGrps.isEmpty()) {
                for (MetricValueConditions mvConditionSubgroups : metricValueConditions.mvConditionGrps) {
                    // Each subgroup is evaluated recursively with its own operator and the same
                    // metric/property flag, and its result is folded into this group's result with
                    // this group's operator.
                    boolean isTrueCondition = pickResource(resourceCache, mvConditionSubgroups,
                            isPropertyCondition);
                    pickResource = getCommonConditionResult(pickResource, isTrueCondition,
                            metricValueConditions.conjunctiveOperator);

                    if (!checkNextCondition(pickResource, metricValueConditions.conjunctiveOperator)) {
                        break;
                    }
                }
            }
        }
        return pickResource;
    }

    /**
     * Folds one condition's result into the running result with AND or OR.
     */
    private static boolean getCommonConditionResult(boolean commonResult, boolean oneConditionResult, ConjuctiveOperator operator) {
        return operator == ConjuctiveOperator.AND ?
                commonResult && oneConditionResult : commonResult || oneConditionResult;
    }

    /**
     * Tells whether the outcome can still change: under AND, evaluation continues while the result
     * is true; under OR, it continues while the result is false.
     */
    private static boolean checkNextCondition(boolean commonResult, ConjuctiveOperator operator) {
        return operator == ConjuctiveOperator.AND ?
                commonResult : !commonResult;
    }
}
