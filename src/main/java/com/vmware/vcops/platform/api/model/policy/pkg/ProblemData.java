package com.vmware.vcops.platform.api.model.policy.pkg;

public class ProblemData extends PackageEntry {
}
