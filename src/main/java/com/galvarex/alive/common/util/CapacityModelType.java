package com.galvarex.alive.common.util;

import java.util.Locale;

/**
 * Capacity model of a resource container, as the container's model attribute names it.
 */
public enum CapacityModelType {
    DEFAULT, ALLOC, USAGE_ONLY_WASTE, ROLLUP_CONTAINER;

    public final String modelName = name().toLowerCase(Locale.ENGLISH);

    /**
     * The model of the name, ignoring case; DEFAULT for a missing, empty or unknown name.
     */
    public static CapacityModelType get(String modelName) {
        if (modelName != null) {
            for (CapacityModelType type : values()) {
                if (type.modelName.equalsIgnoreCase(modelName.trim())) {
                    return type;
                }
            }
        }
        return DEFAULT;
    }
}
