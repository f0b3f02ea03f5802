package com.galvarex.analytics.data_decomposition;

/**
 * Holds an upper and a lower (date, value) pair. The constructor sets all four fields, and each
 * can later be changed alone; nothing here keeps the lower pair below the upper one.
 */
public class FutureValuesObject {
	private long upperDate;
	private double upperValue;	
	
	private long lowerDate;
	private double lowerValue;

	
	public FutureValuesObject(long upperDate, double upperValue, long lowerDate, double lowerValue) {
		this.upperDate = upperDate;
		this.upperValue = upperValue;
		this.lowerDate = lowerDate;
		this.lowerValue = lowerValue;
	}
	/**
	 * @return the upperDate
	 */
	public long getUpperDate() {
		return upperDate;
	}
	/**
	 * @param upperDate the upperDate to set
	 */
	public void setUpperDate(long upperDate) {
		this.upperDate = upperDate;
	}
	/**
	 * @return the upperValue
	 */
	public double getUpperValue() {
		return upperValue;
	}
	/**
	 * @param upperValue the upperValue to set
	 */
	public void setUpperValue(double upperValue) {
		this.upperValue = upperValue;
	}
	/**
	 * @return the lowerDate
	 */
	public long getLowerDate() {
		return lowerDate;
	}
	/**
	 * @param lowerDate the lowerDate to set
	 */
	public void setLowerDate(long lowerDate) {
		this.lowerDate = lowerDate;
	}
	/**
	 * @return the lowerValue
	 */
	public double getLowerValue() {
		return lowerValue;
	}
	/**
	 * @param lowerValue the lowerValue to set
	 */
	public void setLowerValue(double lowerValue) {
		this.lowerValue = lowerValue;
	}
	
}
