package com.vmware.vcops.platform.api;

public interface PlatformInterface {
}
