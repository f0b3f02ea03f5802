/*
 * Mutable holder linking an alarm id to a symptom id with a probability and a prediction time; the
 * constructor sets all four fields and each setter replaces one.
 */
package com.galvarex.alive.dbaccess.loaderdata;

public class LoaderAlertMapData {

	private Long alarmId;
	private Double probability;
	private Integer symptomId;
	private Integer predictionTime;

	/**
	 * Boxed arguments are stored as given, so any field may be null; equals is not overridden, so
	 * instances compare by identity.
	 */
	public LoaderAlertMapData(Long alarmId, Double probability, Integer symptomId, Integer predictionTime) {
		this.alarmId = alarmId;
		this.probability = probability;
		this.symptomId = symptomId;
		this.predictionTime = predictionTime;
	}

	public Long getAlarmId() {
		return alarmId;
	}

	public void setAlarmId(Long alarmId) {
		this.alarmId = alarmId;
	}

	public Double getProbability() {
		return probability;
	}

	public void setProbability(Double probability) {
		this.probability = probability;
	}

	public Integer getSymptomId() {
		return symptomId;
	}

	public void setSymptomId(Integer symptomId) {
		this.symptomId = symptomId;
	}

	public Integer getPredictionTime() {
		return predictionTime;
	}

	public void setPredictionTime(Integer predictionTime) {
		this.predictionTime = predictionTime;
	}
}
