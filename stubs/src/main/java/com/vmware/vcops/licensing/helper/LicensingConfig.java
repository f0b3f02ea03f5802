package com.vmware.vcops.licensing.helper;

public class LicensingConfig {
}
