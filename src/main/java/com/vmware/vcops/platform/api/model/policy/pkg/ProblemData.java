/*
 * Extends a package entry with a second state, for automation, that joins every step of the base
 * entry: manual detection, conversion to inherited states, taking stored values, and equality.
 */
package com.vmware.vcops.platform.api.model.policy.pkg;

import com.vmware.vcops.platform.api.model.policy.ObjectState;

/**
 * An alert definition in the problem package, with whether its automatable recommendation runs
 * by itself (NOT_APPLICABLE when it has none).
 */
public class ProblemData extends PackageEntry {

    private static final long serialVersionUID = 1L;

    private ObjectState automationState;

    public ProblemData(String id, ObjectState state, ObjectState automationState) {
        super(id, state);
        this.automationState = automationState;
    }

    public ObjectState getAutomationState() {
        return automationState;
    }

    @Override
    public boolean isManual() {
        // Either state being manual makes the entry manual, e.g. state INHERITED_ENABLED with
        // automation MANUAL_DISABLED.
        return super.isManual() || automationState == ObjectState.MANUAL_ENABLED
                || automationState == ObjectState.MANUAL_DISABLED;
    }

    @Override
    public void convertStatesToInherited() {
        super.convertStatesToInherited();
        automationState = toInherited(automationState);
    }

    @Override
    public void applyPackageEntry(PackageEntry dataEntry) {
        super.applyPackageEntry(dataEntry);
        // A stored entry with a null automation state leaves the current one in place, while the
        // base state is always copied.
        if (dataEntry instanceof ProblemData && ((ProblemData) dataEntry).automationState != null) {
            automationState = ((ProblemData) dataEntry).automationState;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // The cast holds because the base equals already requires the same class.
        return super.equals(obj) && automationState == ((ProblemData) obj).automationState;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
