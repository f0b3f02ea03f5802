package com.vmware.vcops.platform.api.model.policy.pkg;

import com.vmware.vcops.platform.api.model.policy.ObjectState;
import com.vmware.vcops.platform.api.model.policy.PolicyElementBase;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The settings of one package type (problems, symptoms, metrics, super metrics or custom
 * profiles) of a policy: one element per resource kind.
 * <p>
 * A policy stores only what it sets itself; its full settings are computed by applying the
 * settings of its parents and, at the top, the reference (computed parent) settings.
 * computedPackageElementsCount is how many elements of the reference are fully present here:
 * once it reaches the size of the reference, nothing is left to inherit.
 */
public class PackageSettings extends PolicyElementBase implements Cloneable {

    private static final long serialVersionUID = 1L;

    private Map<ResourceKindKey, PackageElement> settings;
    private int computedPackageElementsCount;
    private int enabledCount;
    private int disabledCount;

    public PackageSettings() {
        this.settings = new HashMap<ResourceKindKey, PackageElement>();
    }

    public PackageSettings(int expectedSize, long lastModifiedTime, int computedPackageElementsCount) {
        this.settings = new HashMap<ResourceKindKey, PackageElement>(hashMapInitialSize(expectedSize));
        setLastModifiedTime(lastModifiedTime);
        this.computedPackageElementsCount = computedPackageElementsCount;
    }

    /** The capacity a HashMap needs to hold this many entries without rehashing. */
    public static int hashMapInitialSize(int expectedSize) {
        return Math.max(16, (int) (expectedSize / 0.75f) + 1);
    }

    public Map<ResourceKindKey, PackageElement> getSettings() {
        return settings;
    }

    public boolean isEmpty() {
        return settings.isEmpty();
    }

    public PackageElement getPackageElement(ResourceKindKey resourceKindKey) {
        return settings.get(resourceKindKey);
    }

    /** The first element that holds an entry with this id, or null. */
    public PackageElement getPackageElement(String id) {
        for (PackageElement packageElement : settings.values()) {
            if (packageElement.getPackageEntry(id) != null) {
                return packageElement;
            }
        }
        return null;
    }

    public PackageEntry getPackageEntry(ResourceKindKey resourceKindKey, String id) {
        PackageElement packageElement = settings.get(resourceKindKey);
        return packageElement != null ? packageElement.getPackageEntry(id) : null;
    }

    public void addOrUpdatePackageElement(ResourceKindKey resourceKindKey, PackageElement packageElement) {
        settings.put(resourceKindKey, packageElement);
    }

    /** Adds the entry to the element of the resource kind, creating the element when needed. */
    public void addOrUpdatePackageEntry(ResourceKindKey resourceKindKey, PackageEntry packageEntry) {
        PackageElement packageElement = settings.get(resourceKindKey);
        if (packageElement == null) {
            packageElement = new PackageElement();
            settings.put(resourceKindKey, packageElement);
        }
        packageElement.addOrUpdatePackageEntry(packageEntry);
    }

    /** Drops the elements left without entries. */
    public void cleanupEmptyPackageElement() {
        for (Iterator<PackageElement> it = settings.values().iterator(); it.hasNext();) {
            if (it.next().isEmpty()) {
                it.remove();
            }
        }
    }

    public void setComputedPackageElementsCount(int computedPackageElementsCount) {
        this.computedPackageElementsCount = computedPackageElementsCount;
    }

    /** True when every element of the reference settings is fully present here. */
    public boolean isComputed(PackageSettings computedPackageSettings) {
        return computedPackageSettings != null
                && computedPackageElementsCount == computedPackageSettings.getSettings().size();
    }

    /**
     * Counts, per element, the entries that the reference element also has, and the elements
     * holding all entries of their reference element.
     */
    public void calculateComputedPackageElementsCount(PackageSettings computedPackageSettings) {
        int count = 0;
        for (Map.Entry<ResourceKindKey, PackageElement> entry : settings.entrySet()) {
            PackageElement computedElement = computedPackageSettings != null
                    ? computedPackageSettings.getSettings().get(entry.getKey()) : null;
            if (computedElement == null) {
                continue;
            }
            PackageElement packageElement = entry.getValue();
            int entries = 0;
            if (packageElement == computedElement) {
                entries = computedElement.getSettings().size();
            } else {
                for (String id : packageElement.getSettings().keySet()) {
                    if (computedElement.getSettings().containsKey(id)) {
                        entries++;
                    }
                }
            }
            packageElement.setComputedPackageEntriesCount(entries);
            if (entries == computedElement.getSettings().size()) {
                count++;
            }
        }
        computedPackageElementsCount = count;
    }

    /**
     * Fills in what this policy does not set from its parent's settings (or, with no parent
     * settings, from the reference settings). An entry the policy sets itself (MANUAL) stays;
     * every other entry takes the parent's value as an inherited state. Elements the policy does
     * not have at all are shared with the reference settings when those are applied and carry
     * nothing set by a policy itself.
     */
    public void applyParentPackageSettings(PackageSettings parentPackageSettings,
            PackageSettings computedParentPackageSettings) {
        PackageSettings source = parentPackageSettings != null ? parentPackageSettings : computedParentPackageSettings;
        if (source == null) {
            return;
        }
        for (Map.Entry<ResourceKindKey, PackageElement> entry : source.getSettings().entrySet()) {
            ResourceKindKey resourceKindKey = entry.getKey();
            PackageElement parentElement = entry.getValue();
            PackageElement packageElement = settings.get(resourceKindKey);
            if (packageElement == null) {
                if (source != computedParentPackageSettings || parentElement.hasManualEntries()) {
                    PackageElement inherited = parentElement.deepCopy();
                    for (PackageEntry packageEntry : inherited.getSettings().values()) {
                        packageEntry.convertStatesToInherited();
                    }
                    settings.put(resourceKindKey, inherited);
                } else {
                    settings.put(resourceKindKey, parentElement);
                }
                continue;
            }
            if (packageElement == parentElement) {
                continue;
            }
            if (computedParentPackageSettings != null
                    && packageElement == computedParentPackageSettings.getSettings().get(resourceKindKey)) {
                // shared with the reference: change a copy
                packageElement = packageElement.shallowCopy();
                settings.put(resourceKindKey, packageElement);
            }
            for (PackageEntry parentEntry : parentElement.getSettings().values()) {
                PackageEntry packageEntry = packageElement.getPackageEntry(parentEntry.getId());
                if (packageEntry != null && packageEntry.isManual()) {
                    continue;
                }
                packageEntry = parentEntry.clone();
                packageEntry.convertStatesToInherited();
                packageElement.addOrUpdatePackageEntry(packageEntry);
            }
        }
        calculateComputedPackageElementsCount(computedParentPackageSettings);
    }

    /** Turns every state of these settings into the inherited one, in place. */
    public void convertStatesToInherited() {
        for (PackageElement packageElement : settings.values()) {
            for (PackageEntry packageEntry : packageElement.getSettings().values()) {
                packageEntry.convertStatesToInherited();
            }
        }
    }

    /**
     * The settings as the API shows them: each stored (data) entry is replaced by a copy of the
     * full entry of the reference settings carrying the stored values. Elements shared with the
     * reference are kept as they are.
     */
    public PackageSettings getApiPackageSettings(PackageSettings defaultPackageSettings) {
        PackageSettings api = new PackageSettings(settings.size(), getLastModifiedTime(), computedPackageElementsCount);
        for (Map.Entry<ResourceKindKey, PackageElement> entry : settings.entrySet()) {
            PackageElement packageElement = entry.getValue();
            PackageElement defaultElement = defaultPackageSettings != null
                    ? defaultPackageSettings.getSettings().get(entry.getKey()) : null;
            if (defaultElement == null || packageElement == defaultElement) {
                api.settings.put(entry.getKey(), packageElement);
                continue;
            }
            PackageElement apiElement = packageElement.shallowCopy();
            for (Map.Entry<String, PackageEntry> entryEntry : apiElement.getSettings().entrySet()) {
                PackageEntry dataEntry = entryEntry.getValue();
                PackageEntry defaultEntry = defaultElement.getPackageEntry(entryEntry.getKey());
                if (defaultEntry != null && !defaultEntry.getClass().isInstance(dataEntry)) {
                    PackageEntry apiEntry = defaultEntry.clone();
                    apiEntry.applyPackageEntry(dataEntry);
                    entryEntry.setValue(apiEntry);
                }
            }
            api.settings.put(entry.getKey(), apiElement);
        }
        return api;
    }

    /**
     * Takes in the changes not yet committed: a null entry, or one with an inherited state, goes
     * back to the parent's entry (or away when the parent has none); any other replaces ours.
     */
    public void mergePackageSettings(PackageSettings unCommittedPackageSettings, PackageSettings parentPackageSettings) {
        for (Map.Entry<ResourceKindKey, PackageElement> entry : unCommittedPackageSettings.getSettings().entrySet()) {
            ResourceKindKey resourceKindKey = entry.getKey();
            if (entry.getValue() == null) {
                continue;
            }
            PackageElement packageElement = settings.get(resourceKindKey);
            packageElement = packageElement == null ? new PackageElement() : packageElement.shallowCopy();
            for (Map.Entry<String, PackageEntry> change : entry.getValue().getSettings().entrySet()) {
                PackageEntry changed = change.getValue();
                if (changed == null || changed.getState() == ObjectState.INHERITED_ENABLED
                        || changed.getState() == ObjectState.INHERITED_DISABLED) {
                    PackageEntry parentEntry = parentPackageSettings != null
                            ? parentPackageSettings.getPackageEntry(resourceKindKey, change.getKey()) : null;
                    if (parentEntry == null) {
                        packageElement.removePackageEntry(change.getKey());
                    } else {
                        PackageEntry inherited = parentEntry.clone();
                        inherited.convertStatesToInherited();
                        packageElement.addOrUpdatePackageEntry(inherited);
                    }
                    continue;
                }
                PackageEntry current = packageElement.getPackageEntry(change.getKey());
                if (current != null && !current.getClass().isInstance(changed)) {
                    PackageEntry merged = current.clone();
                    merged.applyPackageEntry(changed);
                    changed = merged;
                }
                packageElement.addOrUpdatePackageEntry(changed);
            }
            settings.put(resourceKindKey, packageElement);
        }
    }

    /** Counts the enabled and the disabled entries of all elements. */
    public void calculatePackageEntryStateCount() {
        int enabled = 0;
        int disabled = 0;
        for (PackageElement packageElement : settings.values()) {
            for (PackageEntry packageEntry : packageElement.getSettings().values()) {
                if (packageEntry.isEnabled()) {
                    enabled++;
                } else {
                    disabled++;
                }
            }
        }
        enabledCount = enabled;
        disabledCount = disabled;
    }

    public int getEnabledCount() {
        return enabledCount;
    }

    public int getDisabledCount() {
        return disabledCount;
    }

    /** A copy whose elements and entries are copies too, so it can be changed freely. */
    @Override
    public PackageSettings clone() {
        PackageSettings copy = new PackageSettings(settings.size(), getLastModifiedTime(), computedPackageElementsCount);
        for (Map.Entry<ResourceKindKey, PackageElement> entry : settings.entrySet()) {
            copy.settings.put(entry.getKey(), entry.getValue().deepCopy());
        }
        copy.enabledCount = enabledCount;
        copy.disabledCount = disabledCount;
        return copy;
    }
}
