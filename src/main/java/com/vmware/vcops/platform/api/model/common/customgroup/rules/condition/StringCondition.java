/*
 * Tests a value's string form against a fixed string with one of four operators, ignoring case on
 * both sides. Equality and hashing go by operator and value with case kept, so they are stricter
 * than matching.
 */
package com.vmware.vcops.platform.api.model.common.customgroup.rules.condition;

/**
 * Tests a string against a value, ignoring case. A null string matches none of the operators.
 */
public class StringCondition extends ValueCondition {

    private static final long serialVersionUID = 3558460134709627105L;

    public enum Operator {
        EQUALS, NOT_EQUALS, CONTAINS, NOT_CONTAINS
    }

    public final String value;

    public final Operator operator;

    public StringCondition(String value, Operator operator) {
        this.value = value;
        this.operator = operator;
    }

    @Override
    public boolean matches(Object str) {
        // A missing input or a missing stored value gives false even for the negated operators, so
        // a resource with no value never matches any operator.
        if (str == null || value == null) {
            return false;
        }
        // Both sides are lowercased with the default locale, so "ABC" EQUALS "abc" holds. The
        // input goes through toString first, so a Double 1.5 is tested as the text "1.5" and
        // CONTAINS "1.5" matches it.
        String s = str.toString().toLowerCase();
        String v = value.toLowerCase();
        switch (operator) {
        case EQUALS:
            return s.equals(v);
        case NOT_EQUALS:
            return !s.equals(v);
        case CONTAINS:
            return s.contains(v);
        case NOT_CONTAINS:
            return !s.contains(v);
        default:
            return false;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof StringCondition)) {
            return false;
        }
        StringCondition other = (StringCondition) obj;
        // Compares the stored value with case kept, unlike matches, so conditions on "Abc" and
        // "abc" are unequal even though they match the same strings.
        return operator == other.operator && (value == null ? other.value == null : value.equals(other.value));
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, with 0 for a null one, so equal conditions
        // always get equal hash codes.
        return 31 * (operator == null ? 0 : operator.hashCode()) + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return operator + " '" + value + "'";
    }
}
