package com.vmware.vcops.platform.api.model.common.info;

import java.io.Serializable;

public class LDUThreadInfo implements Serializable {
}
