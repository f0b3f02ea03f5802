/*
 * Both getters follow the same path: on a cache miss they fetch the names for the whole adapter
 * kind, store the result even when it is null, then read from the cache and fall back to the raw
 * key.
 */
package com.vmware.statsplatform.persistence.util;

import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.metadata.describe.ResourceKindNames;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Localized adapter and resource kind names, looked up once per adapter kind for the life of the
 * instance; a kind without a localized name keeps its key.
 */
public class LocalizeResourceKindKeyUtil {

    private final IAdapterKindDescribeDataService describeDataService;
    private final Map<String, String> adapterKindNames = new HashMap<String, String>();
    private final Map<String, ResourceKindNames> resourceKindNames = new HashMap<String, ResourceKindNames>();

    public LocalizeResourceKindKeyUtil(IAdapterKindDescribeDataService describeDataService) {
        this.describeDataService = describeDataService;
    }

    public String getLocalizedAdapterKind(ResourceKindKey resourceKindKey) {
        String adapterKind = resourceKindKey.adapterKind;
        // Uses containsKey rather than a null check, so a null name is cached as well and the
        // service is not asked again for that kind.
        if (!adapterKindNames.containsKey(adapterKind)) {
            adapterKindNames.put(adapterKind, describeDataService.getAdapterKindNames(adapterKind, null).get(adapterKind));
        }
        String name = adapterKindNames.get(adapterKind);
        return name != null ? name : adapterKind;
    }

    public String getLocalizedResourceKind(ResourceKindKey resourceKindKey) {
        String adapterKind = resourceKindKey.adapterKind;
        // Stores the whole ResourceKindNames of the adapter kind, so later resource kinds of the
        // same adapter kind are answered from it.
        if (!resourceKindNames.containsKey(adapterKind)) {
            resourceKindNames.put(adapterKind, describeDataService.getResourceKindNames(adapterKind, null, (String) null));
        }
        ResourceKindNames names = resourceKindNames.get(adapterKind);
        // A null names object and a kind missing from it both give null here. For example, a key
        // ("A", "Host") with no entry returns "Host".
        String name = names == null ? null : names.getResourceKindName(resourceKindKey);
        return name != null ? name : resourceKindKey.resourceKind;
    }
}
