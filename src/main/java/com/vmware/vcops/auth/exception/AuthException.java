package com.vmware.vcops.auth.exception;

public class AuthException extends Exception {
}
