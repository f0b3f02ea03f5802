package com.vmware.statsplatform.persistence.metadata;

import com.vmware.statsplatform.persistence.util.AdapterKindLanguageNamesUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The describe metadata of an adapter kind: its resource kinds, faults, actions, capacity models,
 * the metrics computed for custom groups, and its localized names.
 */
public class AdapterKind implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final int nameKey;
    private final Boolean handleMultiCollection;
    private final List<ResourceKind> resourceKinds;
    private final List<Fault> faults;
    private final List<String> actions;
    private final List<CapacityDefinition> capacityDefinitions;
    private final Map<String, String> customGroupMetrics;
    private final AdapterKindLanguageNamesUtil langNamesUtil;

    public AdapterKind(String key, int nameKey, Boolean handleMultiCollection, List<ResourceKind> resourceKinds,
            List<Fault> faults, List<String> actions, List<CapacityDefinition> capacityDefinitions,
            Map<String, String> customGroupMetrics, AdapterKindLanguageNamesUtil langNamesUtil) {
        this.key = key;
        this.nameKey = nameKey;
        this.handleMultiCollection = handleMultiCollection;
        this.resourceKinds = resourceKinds;
        this.faults = faults;
        this.actions = actions;
        this.capacityDefinitions = capacityDefinitions;
        this.customGroupMetrics = customGroupMetrics;
        this.langNamesUtil = langNamesUtil;
    }

    public String getKey() {
        return key;
    }

    public int getNameKey() {
        return nameKey;
    }

    /** Whether several collectors may collect the same resources of this adapter kind. */
    public Boolean getHandleMultiCollection() {
        return handleMultiCollection;
    }

    public List<ResourceKind> getResourceKinds() {
        return resourceKinds;
    }

    public List<Fault> getFaults() {
        return faults;
    }

    /** The keys of the actions the adapter kind can run. */
    public List<String> getActions() {
        return actions;
    }

    public List<CapacityDefinition> getCapacityDefinitions() {
        return capacityDefinitions;
    }

    /** The metrics computed for custom groups: metric key text to expression. */
    public Map<String, String> getCustomGroupMetrics() {
        return customGroupMetrics;
    }

    public AdapterKindLanguageNamesUtil getLangNamesUtil() {
        return langNamesUtil;
    }
}
