package com.vmware.statsplatform.persistence.rootcause;

public interface IRootCauseDataService {
}
