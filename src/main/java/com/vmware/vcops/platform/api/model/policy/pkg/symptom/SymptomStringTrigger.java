package com.vmware.vcops.platform.api.model.policy.pkg.symptom;

import java.io.Serializable;

public class SymptomStringTrigger implements Serializable {
}
