package com.vmware.vcops.platform.api.model.symptomdefinition;

import java.io.Serializable;

public class SymptomState implements Serializable {
}
