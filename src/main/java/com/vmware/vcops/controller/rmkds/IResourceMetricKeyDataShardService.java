package com.vmware.vcops.controller.rmkds;

public interface IResourceMetricKeyDataShardService {
}
