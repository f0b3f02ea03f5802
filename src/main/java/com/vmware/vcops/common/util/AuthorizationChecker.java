package com.vmware.vcops.common.util;

public interface AuthorizationChecker {
}
