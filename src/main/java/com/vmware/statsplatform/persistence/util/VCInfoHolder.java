package com.vmware.statsplatform.persistence.util;

public class VCInfoHolder {
}
