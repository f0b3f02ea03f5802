package com.vmware.vcops.platform.api.model.symptomdefinition;

import java.io.Serializable;

public class SymptomDefinition implements Serializable {
}
