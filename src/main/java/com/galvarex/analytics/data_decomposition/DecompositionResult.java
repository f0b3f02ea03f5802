/*
 * Holds the outputs of a decomposition run in nullable fields, filled through the two-argument
 * constructor or the setters. It does no computation of its own, and any field that is never set
 * stays null.
 */
package com.galvarex.analytics.data_decomposition;

import com.galvarex.alive.common.dataobject.CycledDataPointList;
import com.galvarex.alive.common.dataobject.PeriodDecompositionData;

public class DecompositionResult {

	/**
	 * Every field starts as null, so a getter returns null until its value has been set.
	 */
	private CycledDataPointList predictedItems = null;
	private Long breachTime = null;
	private PeriodDecompositionData decompositionData = null;
	private Long dataEndTime = null;
	private Double predictableComponent = null;

	
	/**
	 * Sets only the predicted items and breach time. Decomposition data, data end time and
	 * predictable component stay null until their setters are called.
	 */
	public DecompositionResult(CycledDataPointList predictedItems, Long breachTime) {
		this.predictedItems = predictedItems;
		this.breachTime = breachTime;
	}


	/**
	 * Leaves every field null for callers to fill through the setters.
	 */
	public DecompositionResult() {
	}


	/**
	 * @return the predictedItems
	 */
	public CycledDataPointList getPredictedItems() {
		return predictedItems;
	}


	/**
	 * @param predictedItems the predictedItems to set
	 */
	public void setPredictedItems(CycledDataPointList predictedItems) {
		this.predictedItems = predictedItems;
	}


	/**
	 * @return the breachTime
	 */
	public Long getBreachTime() {
		return breachTime;
	}


	/**
	 * @param breachTime the breachTime to set
	 */
	public void setBreachTime(Long breachTime) {
		this.breachTime = breachTime;
	}


	public PeriodDecompositionData getDecompositionData() {
		return decompositionData;
	}


	public void setDecompositionData(PeriodDecompositionData decompositionData) {
		this.decompositionData = decompositionData;
	}


	public Long getDataEndTime() {
		return dataEndTime;
	}


	public void setDataEndTime(Long dataEndTime) {
		this.dataEndTime = dataEndTime;
	}


	public Double getPredictableComponent() {
		return predictableComponent;
	}


	public void setPredictableComponent(Double predictableComponent) {
		this.predictableComponent = predictableComponent;
	}
	
}
