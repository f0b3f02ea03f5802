package com.vmware.vcops.controller.rmkds;

public class ResourceMetricKeyDataShardServer {
}
