package com.vmware.vcops.platform.api.model.common.result;

public class ActionStatusDetailResult implements java.io.Serializable {
}
