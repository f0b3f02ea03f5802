package com.vmware.vcops.platform.api.model.common.comparator;

public class AlertDefinitionComparator implements java.io.Serializable {
}
