/*
 * Value type for a capacity metric name with short and long localized texts. Equality and hash use
 * only the name, so two entries that differ only in description count as the same.
 */
package com.vmware.vcops.platform.api.model.common.result;

import java.io.Serializable;

/**
 * A capacity metric by key name, with its localized short and long descriptions. Equal by key
 * name.
 */
public class CapacityMetricKeyInfo implements Serializable {

    private static final long serialVersionUID = 3602144722197051733L;

    private final String capacityMetrickeyName;

    private final String shortLocalizedDescription;

    private final String longLocalizedDescription;

    public CapacityMetricKeyInfo(String capacityMetrickeyName, String shortLocalizedDescription, String longLocalizedDescription) {
        this.capacityMetrickeyName = capacityMetrickeyName;
        this.shortLocalizedDescription = shortLocalizedDescription;
        this.longLocalizedDescription = longLocalizedDescription;
    }

    public String getCapacityMetrickeyName() {
        return capacityMetrickeyName;
    }

    public String getShortLocalizedDescription() {
        return shortLocalizedDescription;
    }

    public String getLongLocalizedDescription() {
        return longLocalizedDescription;
    }

    @Override
    public boolean equals(Object obj) {
        // String.valueOf turns a null name into "null", so two null names are equal, and a null
        // name also equals the name "null".
        return obj instanceof CapacityMetricKeyInfo && String.valueOf(capacityMetrickeyName).equals(
                String.valueOf(((CapacityMetricKeyInfo) obj).capacityMetrickeyName));
    }

    @Override
    public int hashCode() {
        // Uses the same String.valueOf form as equals, so equal objects share a hash.
        return String.valueOf(capacityMetrickeyName).hashCode();
    }

    @Override
    public String toString() {
        return capacityMetrickeyName;
    }
}
