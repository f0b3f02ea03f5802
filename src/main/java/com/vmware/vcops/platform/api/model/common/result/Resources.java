/*
 * Lists the resources a search found, each with its UUID key, internal id and optional collector
 * id. merge appends the other result's resources to this result's list and then runs the base
 * merge.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The resources that a resource search found.
 */
public class Resources extends PlatformResult {

    private static final long serialVersionUID = 4483915703394850157L;

    /**
     * Final and created empty; getResources returns this list itself, not a copy.
     */
    private final List<Resource> resources = new ArrayList<Resource>();

    public List<Resource> getResources() {
        return resources;
    }

    public void addResource(Resource resource) {
        resources.add(resource);
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof Resources) {
            // Appends without removing duplicates, so a resource found by two merged results is
            // listed twice.
            resources.addAll(((Resources) other).resources);
        }
        super.merge(other);
    }

    public static class Resource implements Serializable {

        private static final long serialVersionUID = -8378017462731196215L;

        public final ResourceKeyUuid resourceKeyUuid;
        public final int internalId;
        /**
         * Nullable Integer, unlike internalId, so a resource can have no collector id.
         */
        private final Integer collectorId;

        public Resource(ResourceKeyUuid resourceKeyUuid, int internalId, Integer collectorId) {
            this.resourceKeyUuid = resourceKeyUuid;
            this.internalId = internalId;
            this.collectorId = collectorId;
        }

        /** The resource's UUID, which identifies it (for an adapter instance, the adapter's id). */
        public UUID getKey() {
            // Reads the UUID from the stored key pair.
            return resourceKeyUuid.resourceUuid;
        }

        public Integer getCollectorId() {
            return collectorId;
        }
    }
}
