package com.vmware.statsplatform.persistence.symptomdefinition;

public class SymptomRelationship {
}
