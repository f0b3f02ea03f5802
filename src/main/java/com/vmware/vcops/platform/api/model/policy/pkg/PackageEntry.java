package com.vmware.vcops.platform.api.model.policy.pkg;

import com.vmware.vcops.platform.api.model.policy.ObjectState;

import java.io.Serializable;

/**
 * One entry of a policy package (an alert definition, symptom, metric or custom profile), known
 * by its id, with its state in the policy.
 */
public class PackageEntry implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private ObjectState state;

    public PackageEntry(String id, ObjectState state) {
        this.id = id;
        this.state = state;
    }

    public String getId() {
        return id;
    }

    public ObjectState getState() {
        return state;
    }

    public boolean isEnabled() {
        return state != null && state.isEnabled();
    }

    /** The entry is in force because an enabled entry of another package uses it. */
    public void setReferenceEnabledState() {
        if (!isEnabled()) {
            state = ObjectState.REFERENCE_ENABLED;
        }
    }

    /** True when the state was set in the policy itself rather than inherited or defaulted. */
    public boolean isManual() {
        return state == ObjectState.MANUAL_ENABLED || state == ObjectState.MANUAL_DISABLED;
    }

    /** Turns the states set in a parent into the states its children inherit. */
    public void convertStatesToInherited() {
        state = toInherited(state);
    }

    /** Takes the policy-specific values of a stored (data) entry with the same id. */
    public void applyPackageEntry(PackageEntry dataEntry) {
        this.state = dataEntry.state;
    }

    protected static ObjectState toInherited(ObjectState state) {
        if (state == null) {
            return null;
        }
        switch (state) {
        case MANUAL_ENABLED:
        case DEFAULT_ENABLED:
            return ObjectState.INHERITED_ENABLED;
        case MANUAL_DISABLED:
        case DEFAULT_DISABLED:
            return ObjectState.INHERITED_DISABLED;
        default:
            return state;
        }
    }

    @Override
    public PackageEntry clone() {
        try {
            return (PackageEntry) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        PackageEntry other = (PackageEntry) obj;
        return id.equals(other.id) && state == other.state;
    }

    @Override
    public int hashCode() {
        return 31 * id.hashCode() + 1;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", state=" + state + "]";
    }
}
