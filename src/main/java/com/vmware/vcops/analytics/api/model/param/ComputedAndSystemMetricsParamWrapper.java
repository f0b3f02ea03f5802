/*
 * Collects, for one timestamp, the inputs for a metrics computation: per-UUID maps of
 * computed-metric entries, system-metric resources and group resources, plus the set of every
 * resource UUID involved. Wrappers built for the same timestamp are folded together with merge.
 * merge unions the resource sets and lets the incoming wrapper's map entries replace existing ones
 * for the same key.
 */
package com.vmware.vcops.analytics.api.model.param;

import com.galvarex.alive.common.computedmetric.CMEntry;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ComputedAndSystemMetricsParamWrapper {

    /**
     * Lives in the wrapper rather than in the Serializable param, so it is not part of what param
     * serializes.
     */
    public final Set<UUID> allResources = new HashSet<UUID>();
    
    public final ComputedAndSystemMetricsParam param;
    
    public ComputedAndSystemMetricsParamWrapper(long timestamp) {
        this.param = new ComputedAndSystemMetricsParam(timestamp);
    }

    public void merge(ComputedAndSystemMetricsParamWrapper wrapper) {
        this.allResources.addAll(wrapper.allResources);
        // The assert is checked only when assertions are enabled; otherwise wrappers with
        // different timestamps merge silently and this one keeps its own timestamp.
        assert this.param.timestamp == wrapper.param.timestamp;
        // putAll replaces the whole inner map for a key present in both wrappers rather than
        // combining the two inner maps.
        this.param.computedMetricsResources.putAll(wrapper.param.computedMetricsResources);
        this.param.systemMetricsResources.putAll(wrapper.param.systemMetricsResources);
        this.param.groupResources.putAll(wrapper.param.groupResources);
    }
    
    public static class ComputedAndSystemMetricsParam implements Serializable {

        private static final long serialVersionUID = 2933832761568817271L;

        public final long timestamp;

        public final Map<UUID, Map<CMEntry, Set<UUID>>> computedMetricsResources =
                new HashMap<UUID, Map<CMEntry, Set<UUID>>>();

        public final Map<UUID, Set<UUID>> systemMetricsResources =
                new HashMap<UUID, Set<UUID>>();

        public final Map<UUID, Set<UUID>> groupResources =
                new HashMap<UUID, Set<UUID>>();

        public ComputedAndSystemMetricsParam(long timestamp) {
            this.timestamp = timestamp;
        }

    }
}
