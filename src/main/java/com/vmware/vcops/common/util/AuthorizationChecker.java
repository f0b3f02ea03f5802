package com.vmware.vcops.common.util;

/**
 * The authorization checker that the analytics servers are given. They ask it nothing: access to
 * resources is checked through the session of the current call (UserSessionUtils).
 */
public interface AuthorizationChecker {
}
