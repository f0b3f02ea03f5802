package com.vmware.statsplatform.persistence.cache;

public class CachedResourceData {
}
