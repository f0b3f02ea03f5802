/*
 * Holds, per resource kind, a tree of attribute groups and attributes, and offers lookups over it
 * by full name. Groups and attributes register themselves with their parent in their constructors,
 * so building the tree means constructing nodes top-down and adding only the roots to a
 * ResourceKindAttrInfo. Attribute lookups flatten the tree into a fresh full-name map on each
 * call, while findGroup walks it one segment at a time. clone rebuilds the tree through the
 * package-private copy methods, so monitoring flags and instance names can change on the copy
 * alone; merge replaces whole kinds.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dt.DTSubtype;
import com.galvarex.alive.common.util.CommonConstants;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.common.AttributeKey;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.RollUpType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The attribute metadata of resource kinds: per kind, a tree of attribute groups and attributes.
 * An attribute's full name is its group path and key joined by '|', e.g. "cpu|usage".
 */
public class ResourceKindAttrInfos extends PlatformResult {

    private static final long serialVersionUID = 1957302484130761128L;

    /**
     * Adding a kind already present replaces its whole info.
     */
    private final Map<ResourceKindKey, ResourceKindAttrInfo> resourceKindAttrInfos = new HashMap<ResourceKindKey, ResourceKindAttrInfo>();

    public ResourceKindAttrInfos() {
    }

    public ResourceKindAttrInfos(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public Map<ResourceKindKey, ResourceKindAttrInfo> getResourceKindAttrInfos() {
        return resourceKindAttrInfos;
    }

    public ResourceKindAttrInfo getRKAttributeInfo(ResourceKindKey resourceKindKey) {
        return resourceKindAttrInfos.get(resourceKindKey);
    }

    public void addRKAttributeInfo(ResourceKindKey resourceKindKey, ResourceKindAttrInfo info) {
        resourceKindAttrInfos.put(resourceKindKey, info);
    }

    /**
     * All attributes of the kind, by full name in any case (policy attribute packages keep their keys lowercased).
     */
    public static Map<String, ResourceKindAttribute> getFullNameKindAttributeMap(ResourceKindAttrInfo info) {
        // The case-insensitive TreeMap makes "CPU|Usage" and "cpu|usage" the same key. When two
        // attributes differ only in case, the one visited later wins. The map is rebuilt on every
        // call, so each lookup walks the whole tree.
        Map<String, ResourceKindAttribute> result = new TreeMap<String, ResourceKindAttribute>(String.CASE_INSENSITIVE_ORDER);
        addAttributes(result, info.resourceAttributes, info.resourceGroups);
        return result;
    }

    /**
     * Depth-first: puts this level's attributes, then recurses into each group. Keys come from
     * each attribute's getFullName, which follows its group links rather than the path the
     * recursion took. A duplicate full name overwrites the earlier entry.
     */
    private static void addAttributes(Map<String, ResourceKindAttribute> result, Map<String, ResourceKindAttribute> attributes,
            Map<String, ResourceKindAttrGroup> groups) {
        for (ResourceKindAttribute attribute : attributes.values()) {
            result.put(attribute.getFullName(), attribute);
        }
        for (ResourceKindAttrGroup group : groups.values()) {
            addAttributes(result, group.childAttributes, group.childGroups);
        }
    }

    @Override
    public void merge(PlatformResult other) {
        // A kind present in both results ends with the other side's info; its groups and
        // attributes are not merged.
        if (other instanceof ResourceKindAttrInfos) {
            resourceKindAttrInfos.putAll(((ResourceKindAttrInfos) other).resourceKindAttrInfos);
        }
        super.merge(other);
    }

    /**
     * The attributes of one resource kind: those outside any group and the top groups.
     */
    public static class ResourceKindAttrInfo implements Serializable, Cloneable {

        private static final long serialVersionUID = -3472190858816326245L;

        public final ResourceKindKey resourceKindKey;

        /**
         * LinkedHashMap keeps insertion order, so iteration, flattening and clone follow the order
         * in which groups were added.
         */
        public final Map<String, ResourceKindAttrGroup> resourceGroups = new LinkedHashMap<String, ResourceKindAttrGroup>();

        public final Map<String, ResourceKindAttribute> resourceAttributes = new LinkedHashMap<String, ResourceKindAttribute>();

        public ResourceKindAttrInfo(ResourceKindKey resourceKindKey) {
            this.resourceKindKey = resourceKindKey;
        }

        /**
         * Keyed by the group's own key, so a second top-level group with the same key replaces the
         * first.
         */
        public void addGroup(ResourceKindAttrGroup group) {
            resourceGroups.put(group.key, group);
        }

        public void addAttribute(ResourceKindAttribute attribute) {
            resourceAttributes.put(attribute.key, attribute);
        }

        /**
         * Looks up by attrKey.getAttribute() as a full name, ignoring case, over a flattened map
         * rebuilt on every call.
         */
        public ResourceKindAttribute getResourceKindAttribute(AttributeKey attrKey) {
            return getFullNameKindAttributeMap(this).get(attrKey.getAttribute());
        }

        /**
         * The attributes under the group of the given full name (all of the kind when null), each
         * with whether it is monitored.
         */
        public Map<MetricKey, Boolean> getAttributes(String groupPath) {
            // A plain HashMap here, unlike the case-insensitive map of
            // getFullNameKindAttributeMap, so full names that differ only in case stay separate.
            Map<String, ResourceKindAttribute> attributes = new HashMap<String, ResourceKindAttribute>();
            if (groupPath == null) {
                addAttributes(attributes, resourceAttributes, resourceGroups);
            } else {
                // An unknown group path leaves the map empty, so the method returns an empty map
                // rather than failing.
                ResourceKindAttrGroup group = findGroup(groupPath);
                if (group != null) {
                    addAttributes(attributes, group.childAttributes, group.childGroups);
                }
            }
            Map<MetricKey, Boolean> result = new HashMap<MetricKey, Boolean>();
            for (ResourceKindAttribute attribute : attributes.values()) {
                // Each full name is parsed back into a MetricKey: an attribute "usage" in group
                // "cpu" becomes the key for "cpu|usage", mapped to its isMonitored.
                result.put(MetricKey.parseMetricKey(attribute.getFullName()), attribute.isMonitored);
            }
            return result;
        }

        /**
         * Sets whether the attribute of the metric key is monitored.
         *
         * @throws IllegalArgumentException if the kind has no such attribute
         */
        public void updateMonitoringAttribute(MetricKey metricKey, boolean isMonitored) {
            // The lookup ignores case, and the flag is set on the live attribute object, so every
            // map and group holding that attribute sees the change.
            ResourceKindAttribute attribute = getFullNameKindAttributeMap(this).get(metricKey.getAttribute());
            if (attribute == null) {
                throw new IllegalArgumentException("No attribute " + metricKey.getAttribute());
            }
            attribute.isMonitored = isMonitored;
        }

        /**
         * Adds instance names to the group of the given full name.
         *
         * @throws IllegalArgumentException if the kind has no such group
         */
        public void addInstances(MetricKey groupPath, Set<String> instanceNames) {
            // getAttribute() gives the group's full name, which findGroup splits on '|'. Matching
            // here is case-sensitive, unlike the attribute lookups.
            ResourceKindAttrGroup group = findGroup(groupPath.getAttribute());
            if (group == null) {
                throw new IllegalArgumentException("No attribute group " + groupPath.getAttribute());
            }
            // instanceNames is a set, so names already present are not added twice.
            group.instanceNames.addAll(instanceNames);
        }

        /**
         * Walks down one level per '|'-separated segment, starting at the top groups: "cpu|core"
         * looks up "cpu" among the top groups, then "core" among its children. A missing segment
         * returns null. String.split drops trailing empty parts, so "cpu|" finds the same group as
         * "cpu".
         */
        private ResourceKindAttrGroup findGroup(String fullName) {
            Map<String, ResourceKindAttrGroup> groups = resourceGroups;
            ResourceKindAttrGroup group = null;
            for (String key : fullName.split("\\|")) {
                group = groups.get(key);
                if (group == null) {
                    return null;
                }
                groups = group.childGroups;
            }
            return group;
        }

        /**
         * A deep copy, so that marking or adding instances on it leaves this one as it is.
         */
        @Override
        public ResourceKindAttrInfo clone() {
            // Each root group is copied with a null parent, and its copy method then recreates the
            // children, which register themselves under the new copy.
            ResourceKindAttrInfo copy = new ResourceKindAttrInfo(resourceKindKey);
            for (ResourceKindAttrGroup group : resourceGroups.values()) {
                copy.addGroup(group.copy(null));
            }
            for (ResourceKindAttribute attribute : resourceAttributes.values()) {
                // Root attributes get a null group, so their full names stay their bare keys in
                // the copy.
                copy.addAttribute(attribute.copy(null));
            }
            return copy;
        }
    }

    /**
     * A group of attributes; an instanced group (e.g. "cpu:0") lists its instance names.
     */
    public static class ResourceKindAttrGroup implements Serializable {

        private static final long serialVersionUID = 2683510477012915830L;

        public final String key;

        /**
         * Null for a top-level group; otherwise the parent whose childGroups this group joined in
         * its constructor.
         */
        public final ResourceKindAttrGroup parent;

        public final Map<String, ResourceKindAttrGroup> childGroups = new LinkedHashMap<String, ResourceKindAttrGroup>();

        public final Map<String, ResourceKindAttribute> childAttributes = new LinkedHashMap<String, ResourceKindAttribute>();

        /**
         * Filled by addInstances; copy gives the new group its own set with the same names.
         */
        public final Set<String> instanceNames = new HashSet<String>();

        public ResourceKindAttrGroup(String key, ResourceKindAttrGroup parent) {
            this.key = key;
            this.parent = parent;
            // Registration happens in the constructor, so a child is already listed in its parent
            // when the constructor returns; a second child with the same key replaces the first in
            // the parent's map.
            if (parent != null) {
                parent.childGroups.put(key, this);
            }
        }

        public String getFullName() {
            // Recurses up to the root: "core" under "cpu" gives "cpu|core".
            return parent == null ? key : parent.getFullName() + "|" + key;
        }

        /**
         * Helper for clone: builds a new group under newParent, then copies the children against
         * the new group so they attach to it, not to the original tree.
         */
        ResourceKindAttrGroup copy(ResourceKindAttrGroup newParent) {
            ResourceKindAttrGroup copy = new ResourceKindAttrGroup(key, newParent);
            copy.instanceNames.addAll(instanceNames);
            for (ResourceKindAttrGroup group : childGroups.values()) {
                // The return value is not needed, because the child's constructor has already put
                // it in copy.childGroups.
                group.copy(copy);
            }
            for (ResourceKindAttribute attribute : childAttributes.values()) {
                attribute.copy(copy);
            }
            return copy;
        }
    }

    /**
     * The metadata of one attribute; isMonitored starts as isDefaultMonitored.
     */
    public static class ResourceKindAttribute implements Serializable {

        private static final long serialVersionUID = -8911373205542908513L;

        public final String key;

        /**
         * Null for an attribute outside any group; such an attribute is listed only in its
         * ResourceKindAttrInfo's resourceAttributes.
         */
        public final ResourceKindAttrGroup group;

        public final CommonConstants.DataType dataType;

        public final RollUpType rollUpType;

        public final boolean isDefaultMonitored;

        public final boolean isKpi;

        public final boolean isProperty;

        public final boolean isHidden;

        /**
         * Whether dynamic thresholds are calculated for it; null when the kind does not say.
         */
        public final Boolean dtEnabled;

        public final DTSubtype dtSubtype;

        /**
         * localizedName, unit and isMonitored are the only non-final fields, so they can change
         * after construction, and copy carries them over by hand.
         */
        public String localizedName;

        public String unit;

        public boolean isMonitored;

        public ResourceKindAttribute(String key, ResourceKindAttrGroup group, CommonConstants.DataType dataType,
                RollUpType rollUpType, boolean isDefaultMonitored, boolean isKpi, boolean isProperty, boolean isHidden,
                Boolean dtEnabled, DTSubtype dtSubtype) {
            this.key = key;
            this.group = group;
            this.dataType = dataType;
            this.rollUpType = rollUpType;
            this.isDefaultMonitored = isDefaultMonitored;
            this.isKpi = isKpi;
            this.isProperty = isProperty;
            this.isHidden = isHidden;
            this.dtEnabled = dtEnabled;
            this.dtSubtype = dtSubtype;
            this.isMonitored = isDefaultMonitored;
            // Self-registers in its group, as groups do; an attribute with a null group must be
            // added to its ResourceKindAttrInfo with addAttribute.
            if (group != null) {
                group.childAttributes.put(key, this);
            }
        }

        public String getFullName() {
            // "usage" in group "core" under "cpu" gives "cpu|core|usage"; a null group gives the
            // bare key.
            return group == null ? key : group.getFullName() + "|" + key;
        }

        public boolean isString() {
            // Only the STRING data type counts; a null dataType gives false.
            return dataType == CommonConstants.DataType.STRING;
        }

        ResourceKindAttribute copy(ResourceKindAttrGroup newGroup) {
            ResourceKindAttribute copy = new ResourceKindAttribute(key, newGroup, dataType, rollUpType, isDefaultMonitored,
                    isKpi, isProperty, isHidden, dtEnabled, dtSubtype);
            copy.localizedName = localizedName;
            copy.unit = unit;
            // The constructor sets isMonitored from the default, so this line restores the current
            // flag; without it, a copy would lose any change made through
            // updateMonitoringAttribute.
            copy.isMonitored = isMonitored;
            return copy;
        }
    }
}
