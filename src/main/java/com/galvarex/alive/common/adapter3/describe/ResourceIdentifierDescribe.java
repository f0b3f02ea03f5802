package com.galvarex.alive.common.adapter3.describe;

import java.io.Serializable;
import java.util.List;

/**
 * The definition of an identifier (a property that a user fills in): key, localized name key, data type,
 * the allowed values of an enumerated one, length, whether it is required, display order and default.
 * The optional fields are null when the describe leaves them out.
 */
public class ResourceIdentifierDescribe implements Serializable {

    private static final long serialVersionUID = 2651960958129614553L;
    private final String key;
    private final Integer nameKey;
    private final String type;
    private final List<String> enumValueList;
    private final Integer length;
    private final Boolean required;
    private final Integer displayOrder;
    private final String defaultValue;

    public ResourceIdentifierDescribe(String key, Integer nameKey, String type, List<String> enumValueList,
            Integer length, Boolean required, Integer displayOrder, String defaultValue) {
        this.key = key;
        this.nameKey = nameKey;
        this.type = type;
        this.enumValueList = enumValueList;
        this.length = length;
        this.required = required;
        this.displayOrder = displayOrder;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }

    public Integer getNameKey() {
        return nameKey;
    }

    public String getType() {
        return type;
    }

    /** whether the identifier takes one of a list of values */
    public boolean isEnumerated() {
        return enumValueList != null;
    }

    public List<String> getEnumValueList() {
        return enumValueList;
    }

    public Integer getLength() {
        return length;
    }

    public Boolean isRequired() {
        return required;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
