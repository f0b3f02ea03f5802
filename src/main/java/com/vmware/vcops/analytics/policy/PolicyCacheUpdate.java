package com.vmware.vcops.analytics.policy;

public class PolicyCacheUpdate {
}
