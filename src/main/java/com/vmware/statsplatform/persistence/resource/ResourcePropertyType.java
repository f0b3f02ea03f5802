package com.vmware.statsplatform.persistence.resource;

public enum ResourcePropertyType {
}
