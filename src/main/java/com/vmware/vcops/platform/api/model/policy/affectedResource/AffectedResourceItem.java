/*
 * One resource a policy applies to, with its kind, display names and the groups it belongs to.
 * Every value is set once in the constructor. The getters return the stored values.
 */
package com.vmware.vcops.platform.api.model.policy.affectedResource;

import com.vmware.vcops.platform.common.LDUID;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.Set;

/** A resource a policy applies to, with the groups it belongs to. */
public class AffectedResourceItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final LDUID lduId;
    private final String id;
    private final ResourceKindKey resourceKindKey;
    /**
     * The localized kind names are display text kept beside the kind key. They are not derived
     * from it here.
     */
    private final String localizedAdapterKind;
    private final String localizedResourceKind;
    private final String name;
    private final Set<GroupInfo> groupInfoSet;

    public AffectedResourceItem(LDUID lduId, String id, ResourceKindKey resourceKindKey, String localizedAdapterKind,
            String localizedResourceKind, String name, Set<GroupInfo> groupInfoSet) {
        this.lduId = lduId;
        this.id = id;
        this.resourceKindKey = resourceKindKey;
        this.localizedAdapterKind = localizedAdapterKind;
        this.localizedResourceKind = localizedResourceKind;
        this.name = name;
        // The set is stored as given, not copied. The caller, this item and every caller of
        // getGroupInfoSet all share the same set, so a change through any of them shows in the
        // others.
        this.groupInfoSet = groupInfoSet;
    }

    public String getName() {
        return name;
    }

    public String getLocalizedAdapterKind() {
        return localizedAdapterKind;
    }

    public String getLocalizedResourceKind() {
        return localizedResourceKind;
    }

    public Set<GroupInfo> getGroupInfoSet() {
        return groupInfoSet;
    }
}
