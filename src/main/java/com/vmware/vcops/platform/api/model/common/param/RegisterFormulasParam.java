package com.vmware.vcops.platform.api.model.common.param;

public class RegisterFormulasParam implements java.io.Serializable {
}
