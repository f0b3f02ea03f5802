package com.vmware.statsplatform.persistence.metadata;

public class CapacityDefinition {
}
