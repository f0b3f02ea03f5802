package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The resources that a resource search found.
 */
public class Resources extends PlatformResult {

    private static final long serialVersionUID = 4483915703394850157L;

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
            resources.addAll(((Resources) other).resources);
        }
        super.merge(other);
    }

    public static class Resource implements Serializable {

        private static final long serialVersionUID = -8378017462731196215L;

        public final ResourceKeyUuid resourceKeyUuid;

        public Resource(ResourceKeyUuid resourceKeyUuid) {
            this.resourceKeyUuid = resourceKeyUuid;
        }
    }
}
