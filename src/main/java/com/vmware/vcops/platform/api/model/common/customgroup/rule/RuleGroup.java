package com.vmware.vcops.platform.api.model.common.customgroup.rule;

import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The rules that the members of a custom group of one resource kind (all kinds when the key is
 * null) must all satisfy. Rule groups are ordered and equal by value (kind, then rules), so the
 * copies that come back from other members find the same entry of a sorted map.
 */
public class RuleGroup implements Serializable, Comparable<RuleGroup> {

    private static final long serialVersionUID = -1134826075562018806L;

    public final ResourceKindKey resolvedResourceKndKey;

    private final List<Rule> rules = new ArrayList<Rule>();

    public RuleGroup(ResourceKindKey resolvedResourceKndKey, Collection<Rule> rules) {
        this.resolvedResourceKndKey = resolvedResourceKndKey;
        if (rules != null) {
            this.rules.addAll(rules);
        }
    }

    public Collection<Rule> getRules() {
        return rules;
    }

    @Override
    public int compareTo(RuleGroup other) {
        int c = String.valueOf(resolvedResourceKndKey).compareTo(String.valueOf(other.resolvedResourceKndKey));
        return c != 0 ? c : rules.toString().compareTo(other.rules.toString());
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RuleGroup && compareTo((RuleGroup) obj) == 0;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return "{" + resolvedResourceKndKey + ": " + rules + "}";
    }
}
