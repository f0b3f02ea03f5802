package com.vmware.vcops.platform.api.model.policy.pkg;

public class Symptom extends PackageEntry {
}
