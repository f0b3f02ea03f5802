package com.vmware.statsplatform.persistence.global;

public class UserDataService {
}
