package com.vmware.vcops.platform.api.model.policy.pkg;

public class MetricAttribute extends PackageEntry {
}
