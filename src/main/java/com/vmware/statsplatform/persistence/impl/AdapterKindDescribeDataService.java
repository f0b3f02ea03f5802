/*
 * Serves the describe metadata of adapter kinds from a persistence region keyed by adapter kind
 * key. The plain fetch methods hand back copies made with CopyHelper, while the WillNotModify
 * variants return the instances the region holds, so their callers must not change them. Resource
 * kinds, custom group metrics and names are all looked up through the stored AdapterKind: names
 * come from its language names util by name key. Alert and symptom definition names also read
 * every definition from the user data service, which must be set before those two methods are
 * called.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.AdapterKindDescribeListener;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.LocalizedName;
import com.vmware.statsplatform.persistence.metadata.PowerState;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.describe.ComputedMetricExpressions;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.metadata.describe.ResourceKindNames;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.statsplatform.persistence.util.AdapterKindLanguageNamesUtil.FullFallBackNames;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.geode.CopyHelper;
import org.apache.geode.cache.EntryEvent;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.util.CacheListenerAdapter;

/**
 * The describe metadata in a persistence region, by adapter kind key. The names of the
 * definitions an adapter kind brings come from its language names by their name keys.
 */
public class AdapterKindDescribeDataService implements IAdapterKindDescribeDataService {

    static final String REGION = "ADAPTER_KIND_DESCRIBE_REGION";

    /**
     * Read only by getAlertDefinitionNames and getSymptomDefinitionNames; until the setter runs it
     * is null and those methods fail.
     */
    private IUserDataService userDataService;

    public void setUserDataService(IUserDataService userDataService) {
        this.userDataService = userDataService;
    }

    private Region<String, AdapterKind> region() {
        return PersistenceService.getRegion(REGION);
    }

    @Override
    public AdapterKind fetch(String adapterKind) {
        // Copies the stored value so the caller may change the result without altering what the
        // region holds; an unknown or null key gives null.
        AdapterKind stored = fetchWillNotModify(adapterKind);
        return stored == null ? null : CopyHelper.copy(stored);
    }

    @Override
    public List<AdapterKind> fetchAll() {
        List<AdapterKind> result = new ArrayList<AdapterKind>();
        // Each entry is copied one by one, so the list shares no instance with the region.
        for (AdapterKind stored : region().values()) {
            result.add(CopyHelper.copy(stored));
        }
        return result;
    }

    @Override
    public AdapterKind fetchWillNotModify(String adapterKind) {
        // A null key is answered with null here rather than being passed to the region.
        return adapterKind == null ? null : region().get(adapterKind);
    }

    @Override
    public List<AdapterKind> fetchWillNotModify(Set<String> adapterKinds) {
        List<AdapterKind> result = new ArrayList<AdapterKind>();
        // Keys with no stored adapter kind are skipped, so the list can be shorter than the set,
        // and its order follows the set's iteration order.
        for (String key : adapterKinds) {
            AdapterKind stored = fetchWillNotModify(key);
            if (stored != null) {
                result.add(stored);
            }
        }
        return result;
    }

    @Override
    public List<AdapterKind> fetchAllWillNotModify() {
        // The list is new, but its elements are the region's own instances.
        return new ArrayList<AdapterKind>(region().values());
    }

    @Override
    public ResourceKind getResourceKind(ResourceKindKey resourceKindKey) {
        AdapterKind stored = fetchWillNotModify(resourceKindKey.adapterKind);
        if (stored != null && stored.getResourceKinds() != null) {
            // A linear scan that returns the first resource kind whose key matches; an unknown
            // adapter kind, or one with no resource kinds, gives null.
            for (ResourceKind resourceKind : stored.getResourceKinds()) {
                if (resourceKind.getKey().equals(resourceKindKey.resourceKind)) {
                    return resourceKind;
                }
            }
        }
        return null;
    }

    @Override
    public PowerState getResourceKindPowerState(ResourceKindKey resourceKindKey) {
        ResourceKind resourceKind = getResourceKind(resourceKindKey);
        return resourceKind == null ? null : resourceKind.getPowerState();
    }

    @Override
    public Map<String, Set<ResourceKind>> getResourceKinds(Map<String, Set<String>> resourceKindsByAdapterKind) {
        Map<String, Set<ResourceKind>> result = new HashMap<String, Set<ResourceKind>>();
        for (Map.Entry<String, Set<String>> entry : resourceKindsByAdapterKind.entrySet()) {
            AdapterKind stored = fetchWillNotModify(entry.getKey());
            // Adapter kinds that are not stored get no entry at all, while a stored one with no
            // matching kinds gets an empty set. For example, {"A": {"x", "y"}} where A holds kinds
            // x and z gives {"A": {x}}.
            if (stored == null) {
                continue;
            }
            Set<ResourceKind> kinds = new HashSet<ResourceKind>();
            if (stored.getResourceKinds() != null) {
                for (ResourceKind resourceKind : stored.getResourceKinds()) {
                    if (entry.getValue().contains(resourceKind.getKey())) {
                        kinds.add(resourceKind);
                    }
                }
            }
            result.put(entry.getKey(), kinds);
        }
        return result;
    }

    /**
     * Gives null when the fallback names have no localized name for the key.
     */
    private static String shortName(FullFallBackNames names, int nameKey) {
        LocalizedName name = names.getLocalizedName(nameKey);
        return name == null ? null : name.getShortDescription();
    }

    @Override
    public Map<String, String> getAdapterKindNames(String adapterKind, String locale) {
        Map<String, String> result = new HashMap<String, String>();
        AdapterKind stored = fetchWillNotModify(adapterKind);
        // The result has at most one entry, from the adapter kind key to its short name; it stays
        // empty if the adapter kind is unknown, has no language names, or has no name for its key.
        if (stored != null && stored.getLangNamesUtil() != null) {
            String name = shortName(stored.getLangNamesUtil().getFullFallBackNames(locale), stored.getNameKey());
            if (name != null) {
                result.put(adapterKind, name);
            }
        }
        return result;
    }

    @Override
    public ResourceKindNames getResourceKindNames(String adapterKind, Set<String> resourceKinds, String locale) {
        AdapterKind stored = fetchWillNotModify(adapterKind);
        // An unknown adapter kind, or one without language names, gives null, whereas one with no
        // resource kinds gives an empty ResourceKindNames.
        if (stored == null || stored.getLangNamesUtil() == null) {
            return null;
        }
        FullFallBackNames names = stored.getLangNamesUtil().getFullFallBackNames(locale);
        ResourceKindNames result = new ResourceKindNames();
        if (stored.getResourceKinds() == null) {
            return result;
        }
        for (ResourceKind resourceKind : stored.getResourceKinds()) {
            // A null set selects every resource kind of the adapter kind; the stored name can be
            // null when no localized name exists.
            if (resourceKinds == null || resourceKinds.contains(resourceKind.getKey())) {
                result.put(new ResourceKindKey(adapterKind, resourceKind.getKey()),
                        shortName(names, resourceKind.getNameKey()));
            }
        }
        return result;
    }

    @Override
    public Map<String, Map<String, String>> getResourceKindNames(AdapterKind adapterKind) {
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
        if (adapterKind.getLangNamesUtil() != null && adapterKind.getResourceKinds() != null) {
            for (ResourceKind resourceKind : adapterKind.getResourceKinds()) {
                // Keys join the adapter kind key and the resource kind key with "|", for example
                // "A|x"; each value is whatever the language names util gives for the kind's name
                // key.
                result.put(adapterKind.getKey() + "|" + resourceKind.getKey(),
                        adapterKind.getLangNamesUtil().getNames(resourceKind.getNameKey()));
            }
        }
        return result;
    }

    @Override
    public Map<String, Map<String, String>> getAlertDefinitionNames(AdapterKind adapterKind) {
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
        if (adapterKind.getLangNamesUtil() != null) {
            for (AlertDefinitionData definition : userDataService.getAllAlertDefinitions()) {
                // Every alert definition is scanned, and only those whose adapter source equals
                // this adapter kind's key and which have a name key are kept, keyed by definition
                // id.
                if (adapterKind.getKey().equals(definition.getAdapterSource()) && definition.getNameKey() != null) {
                    result.put(definition.getId(), adapterKind.getLangNamesUtil().getNames(definition.getNameKey()));
                }
            }
        }
        return result;
    }

    @Override
    public Map<String, Map<String, String>> getSymptomDefinitionNames(AdapterKind adapterKind) {
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
        if (adapterKind.getLangNamesUtil() != null) {
            for (SymptomDefinitionData definition : userDataService.getAllSymptomDefinitions()) {
                // Uses the same filter as for alert definitions: the adapter source must match
                // this adapter kind's key and the name key must be present.
                if (adapterKind.getKey().equals(definition.getAdapterSource()) && definition.getNameKey() != null) {
                    result.put(definition.getId(), adapterKind.getLangNamesUtil().getNames(definition.getNameKey()));
                }
            }
        }
        return result;
    }

    @Override
    public Map<String, ComputedMetricExpressions> getCustomGroupMetrics(Set<String> adapterKinds) {
        Map<String, ComputedMetricExpressions> result = new HashMap<String, ComputedMetricExpressions>();
        // Adapter kinds that are not stored are left out, because this fetch skips them.
        for (AdapterKind adapterKind : fetchWillNotModify(adapterKinds)) {
            result.put(adapterKind.getKey(), new ComputedMetricExpressions(adapterKind.getCustomGroupMetrics()));
        }
        return result;
    }

    @Override
    public void registerListener(final AdapterKindDescribeListener listener) {
        // Each call adds one more listener to the region; only creates and updates are forwarded,
        // with the new value, while destroys and invalidations reach no listener.
        region().getAttributesMutator().addCacheListener(new CacheListenerAdapter<String, AdapterKind>() {
            @Override
            public void afterCreate(EntryEvent<String, AdapterKind> event) {
                listener.update(event.getNewValue());
            }

            @Override
            public void afterUpdate(EntryEvent<String, AdapterKind> event) {
                listener.update(event.getNewValue());
            }
        });
    }
}
