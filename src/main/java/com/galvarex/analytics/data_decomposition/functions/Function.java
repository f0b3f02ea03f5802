package com.galvarex.analytics.data_decomposition.functions;

/**
 * Function applied to mTime.
 *
 */
public interface Function {

	/**
	 * Function applied to mTime.
	 * @param mTime the input value
	 * @return the function applied to mTime
	 */
	double apply(double mTime);
	
}
