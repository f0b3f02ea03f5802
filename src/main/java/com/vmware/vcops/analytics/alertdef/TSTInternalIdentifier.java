/*
 * Value key for a relation between a root and a target, each given as an adapter kind and resource
 * kind. The constructor rejects any null, so equals and hashCode can dereference every field
 * without checks. Unlike TSIIdentifier it holds no resource ID, caches no hash and does not
 * implement Serializable.
 */
package com.vmware.vcops.analytics.alertdef;

import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Identifies a relation between a root and a target adapter kind / resource kind pair.
 */
public class TSTInternalIdentifier {
    private final Constants.RelationTypeEnum relation;
    private final String rootAK;
    private final String rootRK;
    private final String targetAK;
    private final String targetRK;

    public TSTInternalIdentifier(Constants.RelationTypeEnum relation, String rootAK, String rootRK, String targetAK, String targetRK) {
        if (relation == null || rootAK == null || rootRK == null || targetAK == null || targetRK == null) {
            throw new IllegalArgumentException("No property should be null in TSTInternalIdentifier");
        }
        this.relation = relation;
        this.rootAK = rootAK;
        this.rootRK = rootRK;
        this.targetAK = targetAK;
        this.targetRK = targetRK;
    }

    public Constants.RelationTypeEnum getRelation() {
        return relation;
    }

    public String getRootAK() {
        return rootAK;
    }

    public String getRootRK() {
        return rootRK;
    }

    public String getTargetAK() {
        return targetAK;
    }

    public String getTargetRK() {
        return targetRK;
    }

    @Override
    public int hashCode() {
        // Recomputed on every call; since all fields are final and non-null, the result is stable
        // and agrees with equals, which compares the same five fields.
        HashCodeBuilder hashcodeUtils = new HashCodeBuilder(57, 97);
        hashcodeUtils.append(relation);
        hashcodeUtils.append(rootAK);
        hashcodeUtils.append(rootRK);
        hashcodeUtils.append(targetAK);
        hashcodeUtils.append(targetRK);
        return hashcodeUtils.toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof TSTInternalIdentifier))
            return false;

        TSTInternalIdentifier rhs = (TSTInternalIdentifier)obj;
        // Root and target are not interchangeable: swapping the root pair with the target pair
        // gives an unequal key.
        return relation.equals(rhs.relation) && rootAK.equals(rhs.rootAK) && rootRK.equals(rhs.rootRK) && targetAK.equals(rhs.targetAK)
                && targetRK.equals(rhs.targetRK);
    }

    @Override
    public String toString() {
        // Example: roots a/b and targets c/d print as the relation's text followed by -a-b-c-d.
        return relation.toString() + "-" + rootAK + "-" + rootRK + "-" + targetAK + "-" + targetRK;
    }

}
