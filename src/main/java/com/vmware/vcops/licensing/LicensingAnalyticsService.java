package com.vmware.vcops.licensing;

/**
 * Licensing of the node: reads the licences at start and checks, every licensing period, that
 * the use of the product stays within them.
 */
public interface LicensingAnalyticsService {

    void initializeLicensing();

    void checkLicensing();
}
