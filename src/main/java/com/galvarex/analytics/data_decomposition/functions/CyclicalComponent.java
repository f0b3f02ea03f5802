/*
 * Evaluates a shifted sine wave a*sin(w*t+phi)+b, so the output swings between b-|a| and b+|a|.
 */
package com.galvarex.analytics.data_decomposition.functions;

public class CyclicalComponent implements Function {

	/**
	 * Represents a Cyclical Component
	 * <p>
	 * <code>x(t) = a * sin(w*t+θ)+b</code>
	 * 
	 *
	 */
	private double a;
	private double b;
	private double w;
	private double phi;
	
	public CyclicalComponent(double a, double b, double w, double phi) {
		this.a = a;
		this.b = b;
		this.w = w;
		this.phi = phi;
	}
	
	@Override
	public double apply(final double mTime) {
		// Example: a=2, b=1, w=0, phi=0 gives 1 at every t.
		return a * Math.sin(w*mTime + phi) + b;
	}

}
