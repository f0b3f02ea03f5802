package com.vmware.vcops.platform.api.model.policy.pkg.symptom;

public class SymptomIntThreshold extends SymptomThreshold {
}
