package com.vmware.statsplatform.persistence.exception;

public class XDBError extends RuntimeException {
}
