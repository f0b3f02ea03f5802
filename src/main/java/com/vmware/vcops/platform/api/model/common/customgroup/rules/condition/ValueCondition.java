package com.vmware.vcops.platform.api.model.common.customgroup.rules.condition;

import java.io.Serializable;

/**
 * A condition that a custom-group rule tests a value with: a resource name, or the last value of
 * a metric or property (a Double or a String, null when there is none).
 */
public abstract class ValueCondition implements Serializable {

    private static final long serialVersionUID = -7739014482556130447L;

    public abstract boolean matches(Object value);
}
