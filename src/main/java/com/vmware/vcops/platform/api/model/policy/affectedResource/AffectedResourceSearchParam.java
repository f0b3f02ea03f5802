package com.vmware.vcops.platform.api.model.policy.affectedResource;

import java.io.Serializable;

public class AffectedResourceSearchParam implements Serializable {
}
