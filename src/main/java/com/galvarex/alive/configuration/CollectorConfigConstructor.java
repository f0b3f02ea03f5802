package com.galvarex.alive.configuration;

import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.alive.common.communication.task.TaskConfig;
import com.vmware.statsplatform.persistence.cache.CachedResourceData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds the tasks that tell the collector of an adapter instance what to do with some of its
 * resources.
 */
public class CollectorConfigConstructor {

    /**
     * What the collector does with the resources: stop collecting them, or take their changed
     * configuration.
     */
    public enum TaskTypeEnum {
        DELETE, UPDATE
    }

    /**
     * The task for the resources of the adapter instance; null when the adapter instance or all
     * the resources have no key any more (they were deleted).
     */
    public TaskConfig constructConfig(TaskTypeEnum taskType, CachedResourceData adapterInstance,
            Collection<CachedResourceData> resources) {
        ResourceKey adapterKey = toResourceKey(adapterInstance);
        if (adapterKey == null) {
            return null;
        }
        List<ResourceKey> resourceKeys = new ArrayList<ResourceKey>(resources.size());
        for (CachedResourceData resource : resources) {
            ResourceKey key = toResourceKey(resource);
            if (key != null) {
                resourceKeys.add(key);
            }
        }
        return resourceKeys.isEmpty() ? null : new TaskConfig(taskType.name(), adapterKey, resourceKeys);
    }

    private static ResourceKey toResourceKey(CachedResourceData resource) {
        com.vmware.statsplatform.persistence.resource.ResourceKey key = resource.getResourceKey();
        return key == null ? null : new ResourceKey(key.getResourceName(), key.getResourceKind(), key.getAdapterKind());
    }
}
