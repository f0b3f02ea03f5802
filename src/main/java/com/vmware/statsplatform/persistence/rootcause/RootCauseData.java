package com.vmware.statsplatform.persistence.rootcause;

public class RootCauseData {
}
