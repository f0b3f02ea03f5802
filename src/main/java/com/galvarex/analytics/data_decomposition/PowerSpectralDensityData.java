package com.galvarex.analytics.data_decomposition;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a power spectrum and its significance levels. The fields are package-private, so code in
 * this package can set them without the setters. Arrays are stored and returned as given, with no
 * length check between frequency and power.
 */
public class PowerSpectralDensityData {
	int numData;
	double[] frequency;
	double[] power;
	int indexForMaxPower;
	double minSignificanceLevel;
	double optimalSignificanceLevel;
	/**
	 * Starts as an empty list, so the getter returns null only after null is passed to the setter.
	 */
	List<Integer> relevantFrequenciesIndexList = new ArrayList<Integer>();
	
	public PowerSpectralDensityData() {
	}


	public PowerSpectralDensityData(int numData) {
		this.numData = numData;
	}
	
	/**
	 * @return the numData
	 */
	public int getNumData() {
		// A numData of 0 means unset. The first call made while power is non-null stores
		// power.length, and later changes to power do not update it.
		if ((numData == 0) && (power != null)) {
			numData = power.length;
		}
		return numData;
	}
	/**
	 * @param numData the numData to set
	 */
	public void setNumData(int numData) {
		this.numData = numData;
	}
	/**
	 * @return the frequency
	 */
	public double[] getFrequency() {
		return frequency;
	}
	/**
	 * @param frequency the frequency to set
	 */
	public void setFrequency(double[] frequency) {
		this.frequency = frequency;
	}
	/**
	 * @return the power
	 */
	public double[] getPower() {
		return power;
	}
	/**
	 * @param power the power to set
	 */
	public void setPower(double[] power) {
		this.power = power;
	}
	/**
	 * @return the indexForMaxPower
	 */
	public int getIndexForMaxPower() {
		return indexForMaxPower;
	}
	/**
	 * @param indexForMaxPower the indexForMaxPower to set
	 */
	public void setIndexForMaxPower(int indexForMaxPower) {
		this.indexForMaxPower = indexForMaxPower;
	}
	/**
	 * @return the minSignificanceLevel
	 */
	public double getMinSignificanceLevel() {
		return minSignificanceLevel;
	}
	/**
	 * @param minSignificanceLevel the minSignificanceLevel to set
	 */
	public void setMinSignificanceLevel(double minSignificanceLevel) {
		this.minSignificanceLevel = minSignificanceLevel;
	}
	/**
	 * @return the optimalSignificanceLevel
	 */
	public double getOptimalSignificanceLevel() {
		return optimalSignificanceLevel;
	}
	/**
	 * @param optimalSignificanceLevel the optimalSignificanceLevel to set
	 */
	public void setOptimalSignificanceLevel(double optimalSignificanceLevel) {
		this.optimalSignificanceLevel = optimalSignificanceLevel;
	}
	/**
	 * @return the relevantFrequenciesIndexList
	 */
	public List<Integer> getRelevantFrequenciesIndexList() {
		return relevantFrequenciesIndexList;
	}
	/**
	 * @param relevantFrequenciesIndexList the relevantFrequenciesIndexList to set
	 */
	public void setRelevantFrequenciesIndexList(List<Integer> relevantFrequenciesIndexList) {
		this.relevantFrequenciesIndexList = relevantFrequenciesIndexList;
	}

}
