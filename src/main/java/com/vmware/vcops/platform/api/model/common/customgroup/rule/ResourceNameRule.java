/*
 * A custom group rule holding one value condition on the resource name, and compared by that
 * condition alone.
 */
package com.vmware.vcops.platform.api.model.common.customgroup.rule;

import com.vmware.vcops.platform.api.model.common.customgroup.rules.condition.ValueCondition;

/**
 * Keeps the resources whose name matches valueCondition.
 */
public class ResourceNameRule extends Rule {

    private static final long serialVersionUID = -5532291067815040012L;

    public final ValueCondition valueCondition;

    public ResourceNameRule(ValueCondition valueCondition) {
        this.valueCondition = valueCondition;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false. Two rules whose conditions
        // are both null are equal.
        return obj instanceof ResourceNameRule && RelationshipRule.equal(valueCondition, ((ResourceNameRule) obj).valueCondition);
    }

    @Override
    public int hashCode() {
        // The hash comes from the text form, which depends only on the condition.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return "name " + valueCondition;
    }
}
