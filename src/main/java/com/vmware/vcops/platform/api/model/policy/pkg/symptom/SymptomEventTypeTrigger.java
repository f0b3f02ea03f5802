package com.vmware.vcops.platform.api.model.policy.pkg.symptom;

import java.io.Serializable;

public class SymptomEventTypeTrigger implements Serializable {
}
