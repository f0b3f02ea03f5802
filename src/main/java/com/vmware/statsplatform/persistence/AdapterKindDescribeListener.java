package com.vmware.statsplatform.persistence;

public interface AdapterKindDescribeListener {
}
