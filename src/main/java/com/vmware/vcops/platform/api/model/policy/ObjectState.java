package com.vmware.vcops.platform.api.model.policy;

/**
 * State of a policy package entry: set in this policy (MANUAL), taken from the parent policy
 * (INHERITED), the entry's own default (DEFAULT), or enabled because an enabled entry refers to it
 * (REFERENCE).
 */
public enum ObjectState {
    MANUAL_ENABLED(true),
    MANUAL_DISABLED(false),
    INHERITED_ENABLED(true),
    INHERITED_DISABLED(false),
    DEFAULT_ENABLED(true),
    DEFAULT_DISABLED(false),
    REFERENCE_ENABLED(true),
    NOT_APPLICABLE(false);

    private final boolean enabled;

    ObjectState(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
