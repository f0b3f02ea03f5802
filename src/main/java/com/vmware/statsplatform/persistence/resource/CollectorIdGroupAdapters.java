package com.vmware.statsplatform.persistence.resource;

public class CollectorIdGroupAdapters {
}
