package com.vmware.vcops.platform.api.model.common.result;

public class SymptomDefinitionResult implements java.io.Serializable {
}
