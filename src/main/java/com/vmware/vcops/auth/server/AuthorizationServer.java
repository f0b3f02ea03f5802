package com.vmware.vcops.auth.server;

public class AuthorizationServer {
}
