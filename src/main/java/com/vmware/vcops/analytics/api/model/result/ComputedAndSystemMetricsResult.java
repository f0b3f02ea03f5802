/*
 * Accumulates, per parent resource, three kinds of aggregation results: computed metrics keyed by
 * CMEntry, system metrics as AggregatableMetrics, and arrays of PopulationCount for group metrics.
 * Each map stays null until its first add call or a merge from another result. The add methods
 * combine a new value with any existing value for the same parent rather than replacing it. merge
 * reuses those add methods to fold in another result, and getResourceComputedAndSystemMetrics
 * bundles the three lookups for one resource.
 */
package com.vmware.vcops.analytics.api.model.result;

import com.galvarex.alive.common.computedmetric.CMCallback;
import com.galvarex.alive.common.computedmetric.CMCallback.AggrMetric;
import com.galvarex.alive.common.computedmetric.CMEntry;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.galvarex.analytics.dataobject.ResourceCache.AggregatableMetrics;
import com.vmware.vcops.analytics.customgroup.GroupMetricCalculator.PopulationCount;
import com.vmware.vcops.platform.api.PlatformResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

public class ComputedAndSystemMetricsResult extends PlatformResult {

    private static final long serialVersionUID = 3519725304502475319L;

    /**
     * parent resource -> computed metrics
     */
    private Map<UUID, Map<CMEntry, CMCallback.AggrMetric>> computedMetrics = null;

    /**
     * parent resource -> computed System metrics
     */
    private Map<UUID, ResourceCache.AggregatableMetrics> systemMetrics = null;
    
    /**
     * parent resource -> computed group metrics
     */
    private Map<UUID, PopulationCount[]> populationMetrics = null;


    public ComputedAndSystemMetricsResult() {
        super();
    }

    /**
     * Bundles one resource's three metric kinds; each field is null when that kind was never
     * recorded for the resource.
     */
    public static class ComputedAndSystemMetrics {

        public final Map<CMEntry, CMCallback.AggrMetric> computedMetrics;

        public final ResourceCache.AggregatableMetrics systemMetrics;

        public final PopulationCount[] populationMetrics;

        public ComputedAndSystemMetrics(Map<CMEntry, CMCallback.AggrMetric> computedMetrics,
                AggregatableMetrics systemMetrics, PopulationCount[]  populationMetrics) {
            super();
            this.computedMetrics = computedMetrics;
            this.systemMetrics = systemMetrics;
            this.populationMetrics = populationMetrics;
        }
    }

    /**
     * Each lookup is guarded separately because each map is created lazily; a resource missing
     * from all three maps still yields a non-null holder whose three fields are null.
     */
    public ComputedAndSystemMetrics getResourceComputedAndSystemMetrics(UUID resourceUuid) {
        Map<CMEntry, AggrMetric> c = null;
        if (this.computedMetrics != null) {
            c = this.computedMetrics.get(resourceUuid);
        }
        AggregatableMetrics s = null;
        if (this.systemMetrics != null) {
            s = this.systemMetrics.get(resourceUuid);
        }
        PopulationCount[] p = null;
        if (this.populationMetrics != null) {
            p = this.populationMetrics.get(resourceUuid);
        }
        return new ComputedAndSystemMetrics(c, s, p);
    }

    /**
     * Returns an immutable empty map instead of null, whereas getSystemMetrics and
     * getPopulationMetrics return null before their first add.
     */
    public Map<UUID, Map<CMEntry, AggrMetric>> getComputedMetrics() {
        if (this.computedMetrics == null) {
            return Collections.emptyMap();
        } else {
            return this.computedMetrics;
        }
    }

    /**
     * Creates the outer and inner maps on demand, so this also works on a fresh result.
     */
    public void addComputedMetric(UUID parentResource, CMEntry entry, CMCallback.AggrMetric aggrMetric) {
        if (this.computedMetrics == null) {
            this.computedMetrics = new HashMap<UUID, Map<CMEntry, CMCallback.AggrMetric>>();
        }
        Map<CMEntry, CMCallback.AggrMetric> map = this.computedMetrics.get(parentResource);

        if (map == null) {
            map = new HashMap<CMEntry, CMCallback.AggrMetric>();
            this.computedMetrics.put(parentResource, map);
        }

        AggrMetric existAggrMetric = map.get(entry);

        // For an entry already present, the new value is added into the stored AggrMetric in
        // place. Otherwise the passed object itself is stored, and later adds for that entry will
        // change it.
        if (existAggrMetric != null) {
            existAggrMetric.add(aggrMetric);
        } else {
            map.put(entry, aggrMetric);
        }
    }

    public Map<UUID, AggregatableMetrics> getSystemMetrics() {
        return this.systemMetrics;
    }

    /**
     * Same pattern for system metrics: the first value for a parent is stored as given, and later
     * values are merged into it via AggregatableMetrics.merge.
     */
    public void addSystemMetrics(UUID parentResourceUuid, AggregatableMetrics aggMetric) {
        if (this.systemMetrics == null) {
            this.systemMetrics = new HashMap<UUID, AggregatableMetrics>();
        }
        AggregatableMetrics map = this.systemMetrics.get(parentResourceUuid);

        if (map != null) {
            map.merge(aggMetric);
        } else {
            map = aggMetric;
            this.systemMetrics.put(parentResourceUuid, map);
        }
    }
    
    public Map<UUID, PopulationCount[]> getPopulationMetrics() {
        return this.populationMetrics;
    }
    
    /**
     * Combines the arrays slot by slot. The loop runs over the stored array's length and indexes
     * the incoming array with the same index, so the incoming array must be at least as long;
     * extra incoming elements are not used.
     */
    public void addPopulationMetrics(UUID parentResourceUuid, PopulationCount[] aggMetric) {
        if (this.populationMetrics == null) {
            this.populationMetrics = new HashMap<UUID, PopulationCount[]>();
        }
        PopulationCount[] map = this.populationMetrics.get(parentResourceUuid);

        if (map != null) {
            // Example: stored [a, null] and incoming [b, c] become [a merged with b, c], where c
            // is the incoming object itself.
            for (int i = 0; i < map.length; i++) {
                PopulationCount pc = map[i];
                if (pc != null) {
                    pc.merge(aggMetric[i]);
                } else {
                    map[i] = aggMetric[i];
                }
            }
        } else {
            this.populationMetrics.put(parentResourceUuid, aggMetric);
        }
    }

    @Override
    public void merge(PlatformResult obj) {
        // Other result types are ignored entirely, including the base-class merge.
        if (obj instanceof ComputedAndSystemMetricsResult) {
            ComputedAndSystemMetricsResult result = (ComputedAndSystemMetricsResult) obj;

            // Copy computed metrics
            if (this.computedMetrics != null) {
                // When this side already holds computed metrics, each incoming entry goes through
                // addComputedMetric so that duplicate parent and entry pairs are combined rather
                // than overwritten.
                if (result.computedMetrics != null) {

                    for (Entry<UUID, Map<CMEntry, AggrMetric>> entry : result.computedMetrics.entrySet()) {
                        Map<CMEntry, AggrMetric> map = entry.getValue();
                        for (Entry<CMEntry, AggrMetric> entry2 : map.entrySet()) {
                            this.addComputedMetric(entry.getKey(), entry2.getKey(), entry2.getValue());
                        }
                    }
                }
            } else {
                // Adopts the other result's map object itself, not a copy, so later adds on this
                // result also appear in it.
                this.computedMetrics = result.computedMetrics;
            }

            // Copy system metrics
            if (this.systemMetrics != null) {
                if (result.systemMetrics != null) {

                    for (Entry<UUID, AggregatableMetrics> entry : result.systemMetrics.entrySet()) {
                        // Routed through addSystemMetrics so that a parent present on both sides
                        // is merged rather than overwritten.
                        addSystemMetrics(entry.getKey(), entry.getValue());
                    }
                }
            } else {
                // Adopted by reference, as for computed metrics.
                this.systemMetrics = result.systemMetrics;
            }
            
            // Copy group metrics
            if (this.populationMetrics != null) {
                if (result.populationMetrics != null) {

                    for (Entry<UUID, PopulationCount []> entry : result.populationMetrics.entrySet()) {
                        // Each parent's array is combined slot by slot by addPopulationMetrics,
                        // under that method's length rule.
                        addPopulationMetrics(entry.getKey(), entry.getValue());
                    }
                }
            } else {
                // Adopted by reference, as for computed metrics.
                this.populationMetrics = result.populationMetrics;
            }

            super.merge(result);
        }
    }
}
