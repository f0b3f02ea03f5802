package com.vmware.vcops.platform.api.model.symptomdefinition;

public enum SymptomDefField {
}
