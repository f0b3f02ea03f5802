/*
 * Holds a pair of localized texts, a short and a long description, fixed at construction.
 */
package com.vmware.statsplatform.persistence.metadata;

import java.io.Serializable;

/**
 * A localized name: short and long description.
 */
public class LocalizedName implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String shortDescription;
    private final String longDescription;

    public LocalizedName(String shortDescription, String longDescription) {
        this.shortDescription = shortDescription;
        this.longDescription = longDescription;
    }

    /**
     * LocalizationDataService.getLocalizedSolutionName shows the solution id instead when this is
     * null.
     */
    public String getShortDescription() {
        return shortDescription;
    }

    public String getLongDescription() {
        return longDescription;
    }
}
