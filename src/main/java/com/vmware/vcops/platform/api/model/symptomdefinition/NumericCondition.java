package com.vmware.vcops.platform.api.model.symptomdefinition;

import java.io.Serializable;

public class NumericCondition implements Serializable {
}
