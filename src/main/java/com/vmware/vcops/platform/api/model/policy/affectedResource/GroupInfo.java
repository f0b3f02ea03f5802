package com.vmware.vcops.platform.api.model.policy.affectedResource;

import java.io.Serializable;

public class GroupInfo implements Serializable {
}
