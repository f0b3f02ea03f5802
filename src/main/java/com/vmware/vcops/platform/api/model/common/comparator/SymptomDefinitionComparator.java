package com.vmware.vcops.platform.api.model.common.comparator;

public class SymptomDefinitionComparator implements java.io.Serializable {
}
