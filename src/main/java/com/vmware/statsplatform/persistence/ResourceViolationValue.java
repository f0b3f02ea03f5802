package com.vmware.statsplatform.persistence;

public class ResourceViolationValue {
}
