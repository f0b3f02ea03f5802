package com.vmware.vcops.platform.api.model.alertdefinition.dataobject;

public enum AlertDefField {
}
