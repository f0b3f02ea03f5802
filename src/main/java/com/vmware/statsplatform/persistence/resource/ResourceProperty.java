/*
 * Holds one named property of a resource. Its value is kept as a string, and a
 * ResourcePropertyType says whether that string reads as a number or as text.
 */
package com.vmware.statsplatform.persistence.resource;

import java.io.Serializable;

/**
 * A property value of a resource.
 */
public class ResourceProperty implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String propertyName;
    private final ResourcePropertyType propertyType;
    /**
     * Stored as text even for NUMBER properties, so readers must parse it themselves.
     */
    private final String propertyValue;

    public ResourceProperty(String propertyName, ResourcePropertyType propertyType, String propertyValue) {
        this.propertyName = propertyName;
        this.propertyType = propertyType;
        this.propertyValue = propertyValue;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public ResourcePropertyType getPropertyType() {
        return propertyType;
    }

    public String getPropertyValue() {
        return propertyValue;
    }
}
