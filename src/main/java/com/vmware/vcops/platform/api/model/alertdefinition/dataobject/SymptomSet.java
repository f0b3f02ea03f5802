package com.vmware.vcops.platform.api.model.alertdefinition.dataobject;

public class SymptomSet extends AbstractSymptomSet {
}
