package com.vmware.statsplatform.activity.api;

public interface ActivityPhase {
}
