package com.vmware.vcops.platform.api.model.common.param;

import com.vmware.vcops.platform.common.AttributeKey;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Asks for the attribute metadata of resource kinds (every pairing of the adapter kinds and the
 * resource kinds), optionally only of some attributes; empty sets do not filter.
 */
public class ResourceKindAttributeParam implements Serializable {

    private static final long serialVersionUID = -4620158373919034216L;

    public final Set<String> adapterKinds = new HashSet<String>();

    public final Set<String> resourceKinds = new HashSet<String>();

    public final Set<AttributeKey> attrKeys = new HashSet<AttributeKey>();

    public boolean retrieveLocalizedNames = true;

    public boolean retrieveUnits = true;

    public ResourceKindAttributeParam() {
    }

    public ResourceKindAttributeParam(String adapterKind, String resourceKind) {
        adapterKinds.add(adapterKind);
        resourceKinds.add(resourceKind);
    }

    public ResourceKindAttributeParam(String adapterKind, String resourceKind, AttributeKey attrKey) {
        this(adapterKind, resourceKind);
        attrKeys.add(attrKey);
    }
}
