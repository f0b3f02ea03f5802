package com.vmware.vcops.auth.sso;

public class SsoObjectFactory {
}
