package com.vmware.vcops.auth.server;

import com.vmware.vcops.common.util.AuthorizationChecker;

/**
 * The authorization checker of the node, as {@link AuthorizationChecker} describes.
 */
public class AuthorizationCheckerImpl implements AuthorizationChecker {
}
