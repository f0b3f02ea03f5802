/*
 * For each selected adapter kind, walks its resource kinds and builds one attribute info for each
 * kind whose key is selected. Each info holds the kind's top-level attributes that pass the
 * filter, then its attribute groups converted recursively, keeping only groups that still hold
 * something. The filter combines the properties-only switch with the attribute key set, and it
 * matches group members by the group's name joined to the attribute key. Results are keyed by the
 * pair of adapter kind key and resource kind key.
 */
package com.vmware.vcops.controller.retriever;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.vcops.platform.api.model.common.result.ResourceKindAttrInfos;
import com.vmware.vcops.platform.common.AttributeKey;
import com.vmware.vcops.platform.common.ResourceKindKey;

/**
 * Reads the attributes (metrics and properties, in their groups) of resource kinds from the
 * describe store: of the given adapter kinds and resource kinds (all for null), limited to the
 * given attribute keys (all for null), or to properties only.
 */
public class ResourceKindAttributeRetriever {

    /**
     * Whether to fill in the localized names and units of the attributes; the describe store keeps
     * neither for attributes, so they stay null either way.
     */
    public boolean retrieveLocalizedNames = true;
    public boolean retrieveUnits = true;

    private final Set<String> adapterKinds;
    private final Set<String> resourceKinds;
    private final Collection<AttributeKey> attrKeys;
    private final boolean propertiesOnly;

    /**
     * Selects one adapter kind and one resource kind with every attribute, metrics and properties
     * alike, and no locale.
     */
    public ResourceKindAttributeRetriever(String adapterKind, String resourceKind) {
        this(java.util.Collections.singleton(adapterKind), java.util.Collections.singleton(resourceKind), null, null, false);
    }

    public ResourceKindAttributeRetriever(Set<String> adapterKinds, Set<String> resourceKinds, Collection<AttributeKey> attrKeys,
            String locale, boolean propertiesOnly) {
        this.adapterKinds = adapterKinds;
        this.resourceKinds = resourceKinds;
        this.attrKeys = attrKeys;
        this.propertiesOnly = propertiesOnly;
    }

    public ResourceKindAttrInfos retrieve() {
        IAdapterKindDescribeDataService describe = SpringService.getBean(SpringService.Beans.DataService.DESCRIBE,
                IAdapterKindDescribeDataService.class);
        // A null adapter kind set reads every adapter kind in the store.
        List<AdapterKind> kinds = adapterKinds == null ? describe.fetchAllWillNotModify() : describe.fetchWillNotModify(adapterKinds);
        ResourceKindAttrInfos result = new ResourceKindAttrInfos();
        for (AdapterKind adapterKind : kinds) {
            for (ResourceKind resourceKind : adapterKind.getResourceKinds()) {
                // Only the resource kind key is compared, so a kind key present under two selected
                // adapter kinds is selected under both; a null set keeps every kind.
                if (resourceKinds != null && !resourceKinds.contains(resourceKind.getKey())) {
                    continue;
                }
                ResourceKindKey resourceKindKey = new ResourceKindKey(adapterKind.getKey(), resourceKind.getKey());
                ResourceKindAttrInfos.ResourceKindAttrInfo info = new ResourceKindAttrInfos.ResourceKindAttrInfo(resourceKindKey);
                for (com.vmware.statsplatform.persistence.metadata.ResourceKindAttribute attribute : resourceKind.getResourceAttributes()) {
                    // Top-level attributes are matched by their bare key, with no group prefix.
                    if (selected(attribute, null)) {
                        info.addAttribute(convert(attribute, null));
                    }
                }
                for (com.vmware.statsplatform.persistence.metadata.ResourceKindAttrGroup group : resourceKind.getResourceGroups()) {
                    ResourceKindAttrInfos.ResourceKindAttrGroup converted = convert(group, null);
                    // A group whose whole subtree held no selected attribute is left out of the
                    // info.
                    if (!converted.childAttributes.isEmpty() || !converted.childGroups.isEmpty()) {
                        info.addGroup(converted);
                    }
                }
                result.addRKAttributeInfo(resourceKindKey, info);
            }
        }
        return result;
    }

    private ResourceKindAttrInfos.ResourceKindAttrGroup convert(com.vmware.statsplatform.persistence.metadata.ResourceKindAttrGroup group,
            ResourceKindAttrInfos.ResourceKindAttrGroup parent) {
        ResourceKindAttrInfos.ResourceKindAttrGroup converted = new ResourceKindAttrInfos.ResourceKindAttrGroup(group.getKey(), parent);
        for (com.vmware.statsplatform.persistence.metadata.ResourceKindAttribute attribute : group.getChildAttributes()) {
            // Group members are matched as the group's full name, a bar, then the attribute key;
            // e.g. attribute usage in a group named cpu is looked for as cpu|usage in the key set.
            if (selected(attribute, converted.getFullName())) {
                convert(attribute, converted);
            }
        }
        for (com.vmware.statsplatform.persistence.metadata.ResourceKindAttrGroup child : group.getChildGroups()) {
            // Depth-first: the child is built with this group as its parent, and if nothing below
            // it was selected it is taken back out of this group's childGroups by its key.
            ResourceKindAttrInfos.ResourceKindAttrGroup childConverted = convert(child, converted);
            if (childConverted.childAttributes.isEmpty() && childConverted.childGroups.isEmpty()) {
                converted.childGroups.remove(child.getKey());
            }
        }
        return converted;
    }

    private boolean selected(com.vmware.statsplatform.persistence.metadata.ResourceKindAttribute attribute, String groupName) {
        // The properties-only switch is checked first, so a metric is dropped even when its key is
        // asked for.
        if (propertiesOnly && !attribute.isProperty()) {
            return false;
        }
        // A null key set accepts every attribute that passes the switch.
        return attrKeys == null || attrKeys.contains(AttributeKey.parseAttributeKey(
                groupName == null ? attribute.getKey() : groupName + "|" + attribute.getKey()));
    }

    /** A described attribute: monitored by default; its key attribute flag marks a KPI. */
    private static ResourceKindAttrInfos.ResourceKindAttribute convert(com.vmware.statsplatform.persistence.metadata.ResourceKindAttribute attribute,
            ResourceKindAttrInfos.ResourceKindAttrGroup group) {
        return new ResourceKindAttrInfos.ResourceKindAttribute(attribute.getKey(), group, attribute.getDataType(),
                attribute.getRollUpType(), true, attribute.isKeyAttribute(), attribute.isProperty(), false, null, null);
    }
}
