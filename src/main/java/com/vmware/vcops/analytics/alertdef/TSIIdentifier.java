/*
 * Immutable key naming one relation of a resource, validated at construction: TST relations are
 * keyed by a traversal spec type ID, all others by an adapter kind and resource kind, and the
 * fields the chosen form does not use are forced to null. The hash is computed once in the
 * constructor, which holds because every field it reads is final. Equality compares only the
 * fields of the form in use.
 */
package com.vmware.vcops.analytics.alertdef;

import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;

import java.io.Serializable;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Identifies a relation of a resource: by traversal spec type for TST relations, otherwise by adapter kind and resource kind.
 */
public class TSIIdentifier implements Serializable {
    private final Constants.RelationTypeEnum relation;
    private final Integer resourceId;
    private final String adapterKind;
    private final String resourceKind;
    private final String travSpecTypeId;
    // Internal. Used to optimize HashCode
    private int hashcode;

    public TSIIdentifier(Constants.RelationTypeEnum relation, Integer resourceId, String adapterKind, String resourceKind,
            String travSpecTypeId) {
        if (relation == null || resourceId == null) {
            throw new IllegalArgumentException("relation and resourceId cannot be null");
        }
        this.relation = relation;
        this.resourceId = resourceId;

        // we use traversal spec type instead of adapter & resource kind for TST relationship.
        if (relation == Constants.RelationTypeEnum.TST) {
            if (travSpecTypeId == null) {
                throw new IllegalArgumentException("travSpecTypeId cannot be null for TST relation");
            }
            this.travSpecTypeId = travSpecTypeId;
            this.adapterKind = null;
            this.resourceKind = null;
        } else {
            if (adapterKind == null || resourceKind == null) {
                throw new IllegalArgumentException("adapterKind and resourceKind cannot be null for non TST relation");
            }
            this.adapterKind = adapterKind;
            this.resourceKind = resourceKind;
            this.travSpecTypeId = null;
        }

        // Must run last: the hash reads every field, including the nulls set in the branch above.
        this.hashcode = getHashCode();
    }

    public Constants.RelationTypeEnum getRelation() {
        return relation;
    }

    public Integer getResourceId() {
        return resourceId;
    }

    public String getAdapterKind() {
        return adapterKind;
    }

    public String getResourceKind() {
        return resourceKind;
    }

    public String getTravSpecTypeId() {
        return travSpecTypeId;
    }

    private int getHashCode() {
        HashCodeBuilder hashcodeUtils = new HashCodeBuilder(57, 97);
        hashcodeUtils.append(relation);
        hashcodeUtils.append(resourceId);
        hashcodeUtils.append(adapterKind);
        hashcodeUtils.append(resourceKind);
        hashcodeUtils.append(travSpecTypeId);
        return hashcodeUtils.toHashCode();
    }

    @Override
    public int hashCode() {
        return hashcode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof TSIIdentifier))
            return false;

        TSIIdentifier rhs = (TSIIdentifier)obj;

        // Branching on this side's relation suffices: a different relation on rhs fails the first
        // equals, and only this side's fields, all non-null for its form, are ever receivers.
        if (relation == Constants.RelationTypeEnum.TST) {
            return relation.equals(rhs.relation) && resourceId.equals(rhs.resourceId) && travSpecTypeId.equals(rhs.travSpecTypeId);
        } else {
            return relation.equals(rhs.relation) && resourceId.equals(rhs.resourceId) && adapterKind.equals(rhs.adapterKind)
                    && resourceKind.equals(rhs.resourceKind);
        }
    }

    @Override
    public String toString() {
        if (relation == Constants.RelationTypeEnum.TST) {
            // The two forms order their parts differently: a TST key for resource 7 with spec "s1"
            // prints the relation then -s1-7, while the other form puts the ID before the kinds.
            return relation.toString() + "-" + travSpecTypeId + "-" + resourceId;
        } else {
            return relation.toString() + "-" + resourceId + "-" + adapterKind + "-" + resourceKind;
        }
    }

}
