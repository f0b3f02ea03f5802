package com.vmware.vcops.licensing.impl;

public class LicensingAnalyticsServiceImpl {
}
