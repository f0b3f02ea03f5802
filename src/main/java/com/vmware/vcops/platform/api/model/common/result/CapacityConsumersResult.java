/*
 * Reports, per resource kind, which resource kinds consume it overall and, per container, which
 * kinds consume each container and its sub containers. The no-argument and error constructors both
 * leave the two maps null, so null means no data rather than an empty answer.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The consumer kinds of resource kinds: all of each kind, and per container of each kind.
 */
public class CapacityConsumersResult extends PlatformResult {

    private static final long serialVersionUID = -2066478412946738117L;

    public final Map<ResourceKindKey, Set<ResourceKindKey>> consumersPerResourceKind;

    public final Map<ResourceKindKey, Set<CapacityConsumerKindsForResourceContainer>> consumersByResourceContainer;

    public CapacityConsumersResult() {
        this.consumersPerResourceKind = null;
        this.consumersByResourceContainer = null;
    }

    public CapacityConsumersResult(Map<ResourceKindKey, Set<ResourceKindKey>> consumersPerResourceKind,
            Map<ResourceKindKey, Set<CapacityConsumerKindsForResourceContainer>> consumersByResourceContainer) {
        this.consumersPerResourceKind = consumersPerResourceKind;
        this.consumersByResourceContainer = consumersByResourceContainer;
    }

    public CapacityConsumersResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
        this.consumersPerResourceKind = null;
        this.consumersByResourceContainer = null;
    }

    /**
     * The consumer kinds of one container, or of each of its sub containers.
     */
    public static class CapacityConsumerKindsForResourceContainer implements Serializable {

        private static final long serialVersionUID = -7064181230396658807L;

        public final String containerKey;

        /**
         * Created empty and mutable, to be filled after construction. Because it is a set, a kind
         * added twice is kept once.
         */
        public final Set<ResourceKindKey> consumerResourceKinds = new HashSet<ResourceKindKey>();

        /**
         * Keyed by a string, and each value is a node of the same type, so the tree can nest to
         * any depth.
         */
        public final Map<String, CapacityConsumerKindsForResourceContainer> subContainers =
                new HashMap<String, CapacityConsumerKindsForResourceContainer>();

        /**
         * Only the key is set here, and the kinds and sub containers start empty.
         */
        public CapacityConsumerKindsForResourceContainer(String containerKey) {
            this.containerKey = containerKey;
        }
    }
}
