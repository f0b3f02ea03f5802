/*
 * Looks up a resource kind and its adapter kind in the describe store. It finds, among the adapter
 * kind's capacity definitions, the one whose key equals the kind's capacity model name, and copies
 * it into the API model. Resource containers are copied field by field with their optional metrics
 * definitions. Sub-containers are copied by recursion, so the API tree has the same shape as the
 * described one.
 */
package com.vmware.vcops.controller.retriever;

import java.util.ArrayList;
import java.util.List;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.CapacityDefinition;
import com.vmware.statsplatform.persistence.metadata.CapacityMetricsDefinition;
import com.vmware.statsplatform.persistence.metadata.ResourceContainer;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.vcops.platform.api.model.capacitymodel.CapacityMetricsDefinitionData;
import com.vmware.vcops.platform.api.model.capacitymodel.CapacityModelData;
import com.vmware.vcops.platform.api.model.capacitymodel.ResourceContainerData;
import com.vmware.vcops.platform.common.ResourceKindKey;

/**
 * Reads the capacity model of a resource kind (the capacity definition its describe names, with
 * its resource containers) from the describe store.
 */
public class GenericContainersRetriever {

    /** The capacity model of the kind; null when the kind has none. */
    public CapacityModelData getCapacityModelData(ResourceKindKey resourceKindKey) {
        IAdapterKindDescribeDataService describe = SpringService.getBean(SpringService.Beans.DataService.DESCRIBE,
                IAdapterKindDescribeDataService.class);
        // Both lookups are needed: the resource kind names its capacity model, while the
        // definitions themselves live on the adapter kind; a missing kind, model name or adapter
        // kind gives null.
        ResourceKind resourceKind = describe.getResourceKind(resourceKindKey);
        AdapterKind adapterKind = describe.fetchWillNotModify(resourceKindKey.adapterKind);
        if (resourceKind == null || resourceKind.getCapacityModel() == null || adapterKind == null) {
            return null;
        }
        // A linear search by key: the first definition with a matching key is used, and when none
        // matches the method falls through to null.
        for (CapacityDefinition definition : adapterKind.getCapacityDefinitions()) {
            if (definition.getKey().equals(resourceKind.getCapacityModel())) {
                CapacityModelData model = new CapacityModelData();
                model.setKey(definition.getKey());
                model.setResourceContainers(convert(definition.getResourceContainers()));
                model.setWhatIfApplicable(definition.isWhatIfApplicable());
                return model;
            }
        }
        return null;
    }

    /** Null where the describe lists none, so that a container without sub-containers stays a plain container. */
    private static List<ResourceContainerData> convert(List<ResourceContainer> containers) {
        if (containers == null) {
            return null;
        }
        // The copies keep the describe's order of containers.
        List<ResourceContainerData> result = new ArrayList<ResourceContainerData>();
        for (ResourceContainer container : containers) {
            ResourceContainerData data = new ResourceContainerData();
            data.setKey(container.getKey());
            data.setName(container.getName());
            data.setModel(container.getModel());
            data.setConsumer(container.getConsumer());
            data.setProvider(container.getProvider());
            data.setConsumerResContainerKey(container.getConsumerResContainerKey());
            data.setProviderResContainerKey(container.getProviderResContainerKey());
            data.setWorkloadInstanced(container.getWorkloadInstanced());
            data.setWhatIfApplicable(container.isWhatIfApplicable());
            CapacityMetricsDefinition metrics = container.getMetricsDefinition();
            // The metrics definition is optional; a container without one gets none set.
            if (metrics != null) {
                CapacityMetricsDefinitionData metricsData = new CapacityMetricsDefinitionData();
                metricsData.setCapacity(metrics.getCapacity());
                metricsData.setDemand(metrics.getDemand());
                metricsData.setUsage(metrics.getUsage());
                metricsData.setEntitlement(metrics.getEntitlement());
                metricsData.setOverhead(metrics.getOverhead());
                metricsData.setContention(metrics.getContention());
                data.setMetricsDefinition(metricsData);
            }
            // The recursion follows the described nesting to any depth, and each level applies the
            // same null rule, so leaf containers keep null sub-containers.
            data.setSubResourceContainers(convert(container.getSubResourceContainers()));
            result.add(data);
        }
        return result;
    }
}
