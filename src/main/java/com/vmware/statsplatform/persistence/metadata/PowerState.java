package com.vmware.statsplatform.persistence.metadata;

import com.galvarex.alive.common.PlatformConstants.PowerStateEnum;
import com.galvarex.alive.common.adapter3.MetricKey;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The metric or property that gives the power state of a resource kind, and the power state each
 * of its values stands for.
 */
public class PowerState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final MetricKey alias;
    private final Map<String, PowerStateEnum> valueToState;

    public PowerState(MetricKey alias, Map<String, PowerStateEnum> valueToState) {
        this.alias = alias;
        this.valueToState = new HashMap<String, PowerStateEnum>(valueToState);
    }

    public MetricKey getAlias() {
        return alias;
    }

    /** The values that stand for any of the states. */
    public Set<String> getPowerStateValue(Collection<PowerStateEnum> states) {
        Set<String> values = new HashSet<String>();
        for (Map.Entry<String, PowerStateEnum> entry : valueToState.entrySet()) {
            if (states.contains(entry.getValue())) {
                values.add(entry.getKey());
            }
        }
        return values;
    }

    /** The state the value stands for, null when none. */
    public PowerStateEnum getPowerStateEnum(String value) {
        return value == null ? null : valueToState.get(value);
    }

    /** The state of the value that reads as the same number, null when none. */
    public PowerStateEnum getPowerStateEnum(Double value) {
        if (value == null) {
            return null;
        }
        for (Map.Entry<String, PowerStateEnum> entry : valueToState.entrySet()) {
            try {
                if (Double.parseDouble(entry.getKey()) == value) {
                    return entry.getValue();
                }
            } catch (NumberFormatException e) {
                // a text value never matches a number
            }
        }
        return null;
    }
}
