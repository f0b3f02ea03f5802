package com.vmware.vcops.platform.api.model.common.customgroup.rule;

import java.io.Serializable;

/**
 * One rule of a custom group's rule group. Rules are compared by value, since a group is resolved
 * on several members from copies of its rules.
 */
public abstract class Rule implements Serializable {

    private static final long serialVersionUID = 6930612452158375092L;
}
