package com.vmware.vcops.platform.api.model.common;

public class RollUpInfo implements java.io.Serializable {
}
