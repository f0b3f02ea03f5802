/*
 * Implements Function with a fixed value: apply ignores its time argument and returns c, and
 * toString prints c.
 */
package com.galvarex.analytics.data_decomposition.functions;

public class Constant implements Function {

	/*
	 * Represents a constant component
	 * <p>
	 * <code>x(t) = c</code>
	 */
	private final double c;

	public Constant(double c) {
		this.c = c;
	}

	@Override
	public double apply(final double mTime) {
		return c;
	}

	@Override
	public String toString() {
		return String.format("c: %f", c);
	}
}
