package com.vmware.statsplatform.persistence.symptomdefinition;

public interface ISymptomDefinitionDataService {
}
