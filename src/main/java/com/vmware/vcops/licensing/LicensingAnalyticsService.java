package com.vmware.vcops.licensing;

public interface LicensingAnalyticsService {
}
