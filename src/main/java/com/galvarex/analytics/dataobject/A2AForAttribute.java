/*
 * A serializable holder that pairs a second resource, its attribute key and its symptom with a
 * time offset and a probability; every field is final, set once in the constructor and only read
 * back through getters.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.dataobject.events.Symptom;

import java.io.Serializable;

public class A2AForAttribute  implements Serializable {
	
	/**
	 * Fixes the serialized version id; changing it makes earlier serialized instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 6437057526952745125L;
	
	private final Integer resourceId2;
	private final Integer attrKeyId2;
	private final Symptom symtom2;
	private final Integer timeOffSet;
	private final Double probability;
	
	
	
	public A2AForAttribute(Integer resourceId2, Integer attrKeyId2,Symptom symtom2, Integer timeOffSet, Double probability) {
		super();
		this.resourceId2 = resourceId2;
		this.attrKeyId2 = attrKeyId2;
		this.symtom2 = symtom2;
		this.timeOffSet = timeOffSet;
		this.probability = probability;
	}
	
	public Double getProbability() {
		return probability;
	}
	public Integer getTimeOffSet() {
		return timeOffSet;
	}
	
	public Integer getResourceId2() {
		return resourceId2;
	}
	
	public Symptom getSymtom2() {
		return symtom2;
	}
	

	public Integer getAttrKeyId2() {
		return attrKeyId2;
	}

}
