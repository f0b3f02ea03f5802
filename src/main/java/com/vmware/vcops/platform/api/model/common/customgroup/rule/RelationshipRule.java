/*
 * Describes a relationship rule of a custom group by relationship type, name condition and an
 * optional traversal spec id. It also supplies the null-aware equal helper that the other rules in
 * this package use.
 */
package com.vmware.vcops.platform.api.model.common.customgroup.rule;

import com.vmware.vcops.platform.api.model.common.customgroup.rules.condition.ValueCondition;

/**
 * Keeps the resources related in the given way to a resource whose name matches resNameCondition,
 * through the relationship cache or, when tsId is set, through that traversal spec.
 */
public class RelationshipRule extends Rule {

    private static final long serialVersionUID = -2418640227115958323L;

    public enum RelationshipType {
        CHILD, DESCENDANT, PARENT, ANCESTOR
    }

    public final RelationshipType relType;

    public final ValueCondition resNameCondition;

    public final String tsId;

    public RelationshipRule(RelationshipType relType, ValueCondition resNameCondition, String tsId) {
        this.relType = relType;
        this.resNameCondition = resNameCondition;
        this.tsId = tsId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RelationshipRule)) {
            return false;
        }
        RelationshipRule other = (RelationshipRule) obj;
        // relType is an enum, so == compares it, while the other two fields go through the
        // null-safe helper.
        return relType == other.relType && equal(resNameCondition, other.resNameCondition) && equal(tsId, other.tsId);
    }

    /**
     * Two nulls are equal, and a null is never equal to a value. The helper is package-private so
     * the other rules here can share it.
     */
    static boolean equal(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        // The ts part is added only when tsId is set, e.g. CHILD with condition c and no tsId
        // gives "relationship CHILD name c". Rules with and without a tsId therefore differ in
        // text and in hash.
        return "relationship " + relType + " name " + resNameCondition + (tsId == null ? "" : " ts " + tsId);
    }
}
