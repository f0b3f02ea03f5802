package com.vmware.vcops.controller.query;

public interface IQueryShardService {
}
