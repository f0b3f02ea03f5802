package com.vmware.statsplatform.persistence.symptom;

public class SymptomData {
}
