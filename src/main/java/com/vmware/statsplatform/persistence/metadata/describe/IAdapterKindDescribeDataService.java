package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.statsplatform.persistence.AdapterKindDescribeListener;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.PowerState;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The describe metadata of the adapter kinds and the names it gives. The fetch methods return
 * copies the caller may change; the WillNotModify ones return the stored objects, which the caller
 * must not change.
 */
public interface IAdapterKindDescribeDataService {

    AdapterKind fetch(String adapterKind);

    List<AdapterKind> fetchAll();

    AdapterKind fetchWillNotModify(String adapterKind);

    List<AdapterKind> fetchWillNotModify(Set<String> adapterKinds);

    List<AdapterKind> fetchAllWillNotModify();

    /** The resource kind, null when its adapter kind does not describe it. */
    ResourceKind getResourceKind(ResourceKindKey resourceKindKey);

    /** The power state of the resource kind, null when it has none. */
    PowerState getResourceKindPowerState(ResourceKindKey resourceKindKey);

    /**
     * The described resource kinds among those asked, by adapter kind; an adapter kind that is not
     * described has no entry.
     */
    Map<String, Set<ResourceKind>> getResourceKinds(Map<String, Set<String>> resourceKindsByAdapterKind);

    /** The name of the adapter kind in the locale (null for the locale of this process), by its key. */
    Map<String, String> getAdapterKindNames(String adapterKind, String locale);

    /** The names of the resource kinds of the adapter kind (those given, or all), in the locale. */
    ResourceKindNames getResourceKindNames(String adapterKind, Set<String> resourceKinds, String locale);

    /** The names of the resource kinds ("adapter kind|resource kind") in every locale. */
    Map<String, Map<String, String>> getResourceKindNames(AdapterKind adapterKind);

    /** The names of the alert definitions the adapter kind brings, by id, in every locale. */
    Map<String, Map<String, String>> getAlertDefinitionNames(AdapterKind adapterKind);

    /** The names of the symptom definitions the adapter kind brings, by id, in every locale. */
    Map<String, Map<String, String>> getSymptomDefinitionNames(AdapterKind adapterKind);

    /** The metrics computed for custom groups, by adapter kind. */
    Map<String, ComputedMetricExpressions> getCustomGroupMetrics(Set<String> adapterKinds);

    /** The listener hears of each adapter kind whose describe data is stored from now on. */
    void registerListener(AdapterKindDescribeListener listener);
}
