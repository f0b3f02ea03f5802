package com.vmware.statsplatform.persistence.metadata;

public class Fault {
}
