/*
 * Builds a ResourceKinds result for a search by walking the requested adapter kinds from the
 * describe service, keeping their resource kinds that pass the key filter and giving each one a
 * type. retrieve looks up the describe and local caching services from Spring, then calls type for
 * each kept key. type takes the type from the first cached resource of that kind that has one, and
 * otherwise falls back on the adapter kind. The tracer is linked to the parent before any work,
 * and it is ended into the result.
 */
package com.vmware.vcops.controller.retriever;

import java.util.Collections;

import com.galvarex.alive.common.adapters.ContainerAdapter;
import com.galvarex.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.param.ResourceKindSearchParam;
import com.vmware.vcops.platform.api.model.common.result.ResourceKinds;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.XDBDocumentID;

/**
 * Finds the described resource kinds of the given adapter kinds (and resource kinds, all when none
 * is given), each with its type: that of the resources of the kind in the inventory, else a group
 * for the kinds of the container adapter and a general kind for the others.
 */
public class ResourceKindRetriever {

    public ResourceKinds retrieve(ResourceKindSearchParam param, PlatformTracer parentTracer) {
        PlatformTracer tracer = new PlatformTracer("ResourceKindRetriever.retrieve");
        // The parent tracer is optional; without one, this tracer is still ended and set on the
        // result.
        if (parentTracer != null) {
            parentTracer.add(tracer);
        }
        // Both services are looked up again on every call rather than held in fields.
        IAdapterKindDescribeDataService describe = SpringService.getBean(SpringService.Beans.DataService.DESCRIBE,
                IAdapterKindDescribeDataService.class);
        IResourceDataCachingService cache = SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING,
                IResourceDataCachingService.class);
        ResourceKinds result = new ResourceKinds();
        for (AdapterKind adapterKind : describe.fetchWillNotModify(param.adapterKinds)) {
            for (ResourceKind resourceKind : adapterKind.getResourceKinds()) {
                // An empty resourceKinds list admits every kind of the adapter; otherwise only the
                // listed keys pass, so a listed key that no described kind has adds nothing.
                if (param.resourceKinds.isEmpty() || param.resourceKinds.contains(resourceKind.getKey())) {
                    // The key carries the adapter kind too, because type tests the adapter kind
                    // for its fallback.
                    ResourceKindKey key = new ResourceKindKey(adapterKind.getKey(), resourceKind.getKey());
                    result.addResourceKind(new ResourceKinds.ResourceKind(key, type(cache, key)));
                }
            }
        }
        result.setTracer(tracer.end());
        return result;
    }

    private static CommonConstants.ResourceKindType type(IResourceDataCachingService cache, ResourceKindKey key) {
        // The ids are visited in the map's key order, and the first fetched resource with a
        // non-null type decides. Ids whose resource fetches as null are skipped.
        for (XDBDocumentID id : cache.getResourcesByKindKeys(Collections.singleton(key)).keySet()) {
            CachedResourceData resource = cache.fetchById(id);
            if (resource != null && resource.getResourceKindType() != null) {
                return resource.getResourceKindType();
            }
        }
        // This is reached when the kind has no resources or none of them has a type. Container
        // adapter kinds get GROUP and all others get GENERAL; a null adapter kind gets GENERAL.
        return ContainerAdapter.ADAPTER_KIND.equals(key.adapterKind) ? CommonConstants.ResourceKindType.GROUP
                : CommonConstants.ResourceKindType.GENERAL;
    }
}
