package com.vmware.vcops.auth.bean;

import java.io.Serializable;
import java.util.Objects;

/**
 * A step of a traversal path: the adapter and resource kind of the resources it matches ("*" for
 * any) and the relation that leads to them from the step before ("child" to children, "~child" to
 * parents, null for the first step). Matching through "*" over a relation follows it to any depth.
 */
public class NodeAttribute implements Serializable {

    private static final long serialVersionUID = -7415582232790917041L;

    private final String adapterKind;
    private final String resourceKind;
    private final String relation;
    private final boolean excluded;
    private final boolean activeOnly;
    private final boolean stopAtMatch;

    /**
     * @param excluded the matching resources are left out of the result
     * @param activeOnly only resources with data collected match
     * @param stopAtMatch a walk to any depth does not go on past a resource that matches
     */
    public NodeAttribute(String adapterKind, String resourceKind, String relation, boolean excluded, boolean activeOnly,
            boolean stopAtMatch) {
        this.adapterKind = adapterKind;
        this.resourceKind = resourceKind;
        this.relation = relation;
        this.excluded = excluded;
        this.activeOnly = activeOnly;
        this.stopAtMatch = stopAtMatch;
    }

    public String getAdapterKind() {
        return adapterKind;
    }

    public String getResourceKind() {
        return resourceKind;
    }

    public String getRelation() {
        return relation;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public boolean isActiveOnly() {
        return activeOnly;
    }


    /** Whether a resource of the kinds matches the step. */
    public boolean matches(String adapterKind, String resourceKind) {
        return ("*".equals(this.adapterKind) || Objects.equals(this.adapterKind, adapterKind))
                && ("*".equals(this.resourceKind) || Objects.equals(this.resourceKind, resourceKind));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NodeAttribute)) {
            return false;
        }
        NodeAttribute other = (NodeAttribute) o;
        return Objects.equals(adapterKind, other.adapterKind) && Objects.equals(resourceKind, other.resourceKind)
                && Objects.equals(relation, other.relation) && excluded == other.excluded && activeOnly == other.activeOnly
                && stopAtMatch == other.stopAtMatch;
    }

    @Override
    public int hashCode() {
        return Objects.hash(adapterKind, resourceKind, relation, excluded, activeOnly, stopAtMatch);
    }

    @Override
    public String toString() {
        return (relation != null ? relation + ":" : "") + adapterKind + "/" + resourceKind;
    }
}
