package com.vmware.vcops.auth.server;

import com.vmware.statsplatform.persistence.util.UserSessionUtils;
import com.vmware.vcops.common.util.AuthorizationChecker;

/**
 * Answers from the session data of the node: an administrator, or a call with no session (the
 * node itself), reaches every resource; another user those granted to it.
 */
public class AuthorizationCheckerImpl implements AuthorizationChecker {

    @Override
    public boolean isAuthorized(Integer resourceId) {
        return UserSessionUtils.checkIfCurrentUserHasAccessToResource(resourceId);
    }
}
