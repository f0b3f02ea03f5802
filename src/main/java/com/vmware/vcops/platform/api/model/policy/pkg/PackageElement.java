/*
 * Keeps one package's entries for one resource kind in a map keyed by entry id, with lookup, add
 * and remove, copies at two depths, and counts of entries by state. shallowCopy gives a new map
 * over the same entry objects, so changing an entry through the copy changes this element too,
 * while deepCopy also clones each entry. The count methods scan every entry on each call and cache
 * nothing.
 */
package com.vmware.vcops.platform.api.model.policy.pkg;

import com.vmware.vcops.platform.api.model.policy.ObjectState;
import com.vmware.vcops.platform.api.model.policy.PolicyElementBase;

import java.util.HashMap;
import java.util.Map;

/**
 * The entries of one package for one resource kind, by entry id. computedPackageEntriesCount is
 * how many of them stand for entries of the reference (computed parent) element.
 */
public class PackageElement extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    private Map<String, PackageEntry> settings;
    private int computedPackageEntriesCount;

    public PackageElement() {
        this(new HashMap<String, PackageEntry>());
    }

    private PackageElement(Map<String, PackageEntry> settings) {
        this.settings = settings;
    }

    public Map<String, PackageEntry> getSettings() {
        return settings;
    }

    public PackageEntry getPackageEntry(String id) {
        return settings.get(id);
    }

    public void addOrUpdatePackageEntry(PackageEntry packageEntry) {
        // The key is taken from the entry's own id, so an entry whose id is already present
        // replaces the old one.
        settings.put(packageEntry.getId(), packageEntry);
    }

    public PackageEntry removePackageEntry(String id) {
        return settings.remove(id);
    }

    public boolean isEmpty() {
        return settings.isEmpty();
    }

    public boolean isPackageEntryStateEnabled(String id) {
        PackageEntry packageEntry = settings.get(id);
        return packageEntry != null && packageEntry.isEnabled();
    }

    public void setComputedPackageEntriesCount(int computedPackageEntriesCount) {
        this.computedPackageEntriesCount = computedPackageEntriesCount;
    }

    /** A new element over a new map holding the same entry objects. */
    public PackageElement shallowCopy() {
        PackageElement copy = new PackageElement(new HashMap<String, PackageEntry>(settings));
        // The copy carries over the modification time and the computed-entries count along with
        // the map.
        copy.setLastModifiedTime(getLastModifiedTime());
        copy.computedPackageEntriesCount = computedPackageEntriesCount;
        return copy;
    }

    /** A new element whose entries are copies too. */
    PackageElement deepCopy() {
        PackageElement copy = shallowCopy();
        // Iterates the copy's map: setValue swaps values without changing the map's structure, so
        // the loop is allowed and this element keeps its own entry objects.
        for (Map.Entry<String, PackageEntry> entry : copy.settings.entrySet()) {
            entry.setValue(entry.getValue().clone());
        }
        return copy;
    }

    boolean hasManualEntries() {
        for (PackageEntry packageEntry : settings.values()) {
            // Stops at the first entry whose state, or any extra state a subclass adds, was set in
            // the policy itself.
            if (packageEntry.isManual()) {
                return true;
            }
        }
        return false;
    }

    public int getManualEnabledCount() {
        return countState(ObjectState.MANUAL_ENABLED);
    }

    public int getManualDisabledCount() {
        return countState(ObjectState.MANUAL_DISABLED);
    }

    public int getRefEnabledCount() {
        return countState(ObjectState.REFERENCE_ENABLED);
    }

    /** Metrics that are collected by reference and are key performance indicators. */
    public int getRefEnabledKpiCount() {
        int count = 0;
        for (PackageEntry packageEntry : settings.values()) {
            // An entry counts only if its own state is reference-enabled and it is a metric whose
            // KPI state is enabled; other entry types are never counted.
            if (packageEntry.getState() == ObjectState.REFERENCE_ENABLED && packageEntry instanceof MetricAttributeData
                    && ((MetricAttributeData) packageEntry).isKpiEnabled()) {
                count++;
            }
        }
        return count;
    }

    /** Metrics whose dynamic thresholds are computed by reference. */
    public int getRefEnabledDtCount() {
        int count = 0;
        for (PackageEntry packageEntry : settings.values()) {
            // Only the dynamic-threshold state is checked, so a metric whose own state is not
            // reference-enabled is still counted.
            if (packageEntry instanceof MetricAttributeData
                    && ((MetricAttributeData) packageEntry).getDtState() == ObjectState.REFERENCE_ENABLED) {
                count++;
            }
        }
        return count;
    }

    public boolean hasReferenceEnabledEntries() {
        return getRefEnabledCount() > 0 || getRefEnabledDtCount() > 0;
    }

    private int countState(ObjectState state) {
        int count = 0;
        for (PackageEntry packageEntry : settings.values()) {
            if (packageEntry.getState() == state) {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the entry maps are compared; the modification time and the computed-entries count
        // play no part, and hashCode follows the same map.
        return this == obj || obj instanceof PackageElement && settings.equals(((PackageElement) obj).settings);
    }

    @Override
    public int hashCode() {
        return settings.hashCode();
    }
}
