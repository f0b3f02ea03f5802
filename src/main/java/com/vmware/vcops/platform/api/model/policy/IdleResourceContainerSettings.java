/*
 * Idle setting of one resource container, using only the base fields.
 */
package com.vmware.vcops.platform.api.model.policy;

public class IdleResourceContainerSettings extends BasePolicyResourceContainerSettings {

    private static final long serialVersionUID = 1L;
}
