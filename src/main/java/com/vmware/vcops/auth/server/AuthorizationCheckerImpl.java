package com.vmware.vcops.auth.server;

public class AuthorizationCheckerImpl {
}
