package com.vmware.vcops.platform.api.model.alertdefinition.dataobject;

public class CompositeSymptomSet extends AbstractSymptomSet {
}
