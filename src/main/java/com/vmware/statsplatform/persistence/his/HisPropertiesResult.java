package com.vmware.statsplatform.persistence.his;

public class HisPropertiesResult {
}
