package com.vmware.statsplatform.persistence;

public class ResourceViolationInfo {
}
