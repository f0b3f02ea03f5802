package com.vmware.vcops.controller.query;

public class QueryShardService {
}
