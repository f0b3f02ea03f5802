package com.vmware.vcops.platform.api.model.alarm.query;

/**
 * How a filter compares a field's value with the filter's values: equal to the first value,
 * equal to any of them, or containing any of them as text (ignoring case).
 */
public enum QueryCompareOperator {
    EQ,
    IN,
    CONTAINS_TXT;

    /** True when the actual value satisfies this comparison with the filter values. */
    public boolean compare(Object actual, Object[] values) {
        if (values == null || values.length == 0) {
            return false;
        }
        switch (this) {
        case EQ:
            return same(actual, values[0]);
        case IN:
            for (Object value : values) {
                if (same(actual, value)) {
                    return true;
                }
            }
            return false;
        case CONTAINS_TXT:
            if (actual == null) {
                return false;
            }
            String text = String.valueOf(actual).toLowerCase();
            for (Object value : values) {
                if (value != null && text.contains(String.valueOf(value).toLowerCase())) {
                    return true;
                }
            }
            return false;
        default:
            return false;
        }
    }

    /** Values of different types (a name and its enum, "true" and true) compare by their text. */
    private static boolean same(Object actual, Object value) {
        if (actual == null || value == null) {
            return actual == value;
        }
        if (actual.equals(value)) {
            return true;
        }
        String a = actual instanceof Enum ? ((Enum<?>) actual).name() : String.valueOf(actual);
        String v = value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value);
        return a.equals(v);
    }
}
