package com.vmware.vcops.common.stats;

public class ProviderDetails {
}
