package com.vmware.statsplatform.persistence.symptom;

public interface ISymptomDataService {
}
