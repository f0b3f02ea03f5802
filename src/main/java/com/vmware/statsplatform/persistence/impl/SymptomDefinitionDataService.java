package com.vmware.statsplatform.persistence.impl;

public class SymptomDefinitionDataService {
}
