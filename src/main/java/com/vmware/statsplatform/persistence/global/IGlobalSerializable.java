package com.vmware.statsplatform.persistence.global;

public interface IGlobalSerializable {
}
