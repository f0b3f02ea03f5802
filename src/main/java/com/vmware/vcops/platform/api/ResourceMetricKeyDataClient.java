package com.vmware.vcops.platform.api;

public class ResourceMetricKeyDataClient {
}
