package com.vmware.statsplatform.persistence.alert;

public class ResourceHealthData {
}
