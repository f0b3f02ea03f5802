package com.vmware.vcops.auth.core;

public class ObjectAuthorization {
}
