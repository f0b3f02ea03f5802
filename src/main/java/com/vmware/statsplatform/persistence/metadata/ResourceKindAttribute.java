/*
 * Holds one attribute of a resource kind: its key, data type, roll-up type and two flags, all set
 * once by the constructor.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.galvarex.alive.common.util.CommonConstants;
import com.vmware.vcops.platform.common.RollUpType;

import java.io.Serializable;

/**
 * An attribute of a resource kind.
 */
public class ResourceKindAttribute implements Serializable {

    /**
     * Instances serialized under another value of this field fail to read back.
     */
    private static final long serialVersionUID = 1L;

    private final String key;
    private final CommonConstants.DataType dataType;
    private final RollUpType rollUpType;
    private final boolean keyAttribute;
    private final boolean property;

    /**
     * keyAttribute comes before property and both are booleans, so swapping them compiles;
     * ResourceKind builds its computed attributes as DOUBLE, AVG, false, false.
     */
    public ResourceKindAttribute(String key, CommonConstants.DataType dataType, RollUpType rollUpType,
            boolean keyAttribute, boolean property) {
        this.key = key;
        this.dataType = dataType;
        this.rollUpType = rollUpType;
        this.keyAttribute = keyAttribute;
        this.property = property;
    }

    public String getKey() {
        return key;
    }

    public CommonConstants.DataType getDataType() {
        return dataType;
    }

    public RollUpType getRollUpType() {
        return rollUpType;
    }

    public boolean isKeyAttribute() {
        return keyAttribute;
    }

    public boolean isProperty() {
        return property;
    }
}
