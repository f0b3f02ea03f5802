package com.vmware.vcops.common.util;

/**
 * Decides whether the user of the current call may reach a resource.
 */
public interface AuthorizationChecker {

    boolean isAuthorized(Integer resourceId);
}
