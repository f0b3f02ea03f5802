package com.vmware.statsplatform.persistence.localization;

public class LocalizationDataService {
}
