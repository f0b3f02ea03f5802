package com.vmware.vcops.platform.api.model.common.param;

public class UnregisterFormulasParam implements java.io.Serializable {
}
