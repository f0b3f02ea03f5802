package com.vmware.vcops.platform.api.model.policy.pkg.symptom;

public class SymptomDoubleThreshold extends SymptomThreshold {
}
