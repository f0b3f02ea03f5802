package com.vmware.vcops.auth.server.util;

public class AuthUtils {
}
