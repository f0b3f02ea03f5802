package com.vmware.vcops.platform.api.model.policy.pkg;

import com.vmware.vcops.platform.api.model.policy.ObjectState;

/**
 * A metric of the default attribute package, as described by its adapter: whether it is a
 * property and whether it is hidden from the user.
 */
public class MetricAttribute extends MetricAttributeData {

    private static final long serialVersionUID = 1L;

    private final boolean property;
    private boolean hidden;

    public MetricAttribute(String id, ObjectState state, ObjectState kpiState, ObjectState dtState, boolean property) {
        super(id, state, kpiState, dtState);
        this.property = property;
    }

    public boolean isProperty() {
        return property;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        MetricAttribute other = (MetricAttribute) obj;
        return property == other.property && hidden == other.hidden;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
