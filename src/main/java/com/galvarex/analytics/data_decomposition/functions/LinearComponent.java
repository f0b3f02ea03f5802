package com.galvarex.analytics.data_decomposition.functions;

import com.galvarex.analytics.data_decomposition.LinearFitDataType;

public class LinearComponent implements Function {

	/*
	 * Represents a Linear Component
	 * <p>
	 * <code>x(t) = a*t + b</code>
	 * 
	 *
	 */
	private double a;
	private double b;
	
	public LinearComponent(double a, double b) {
		this.a = a;
		this.b = b;
	}
	
	/**
	 * 
	 * x(t) = a * t + b
	 * 
	 * @param mTime the input value
	 */
	@Override
	public double apply(final double mTime) {
		return a * mTime + b;
	}

	public static LinearComponent fromLinearFit(LinearFitDataType linearFit) {
		// The fit's values are swapped here: getB() becomes the slope a and getA() becomes the
		// intercept b.
		return new LinearComponent(linearFit.getB(), linearFit.getA());
	}
	
	@Override
	public String toString() {
		return String.format("a: %f, b: %f", a, b);
	}
}
