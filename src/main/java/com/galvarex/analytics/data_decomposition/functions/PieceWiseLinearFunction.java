package com.galvarex.analytics.data_decomposition.functions;

import java.util.concurrent.TimeUnit;

public class PieceWiseLinearFunction implements Function {

	private Function aParams;
	private Function bParams;
	private Function tParams;
	private final double offsetX;
	private double pivotX;
	private int pivotI = -1;
	
	/**
	 * 3600 seconds. Each segment is at least this wide, so the loop below always ends, even when
	 * tParams yields zero or negative widths.
	 */
	private static final double MIN_INCREMENT = TimeUnit.HOURS.toSeconds(1);
	
	public PieceWiseLinearFunction(final Function aParams, final Function bParams, final Function tParams,
			final double offsetX) {
		this.aParams = aParams;
		this.bParams = bParams;
		this.tParams = tParams;
		this.offsetX = offsetX;
		this.pivotX = offsetX;
	}

	public PieceWiseLinearFunction(Function aParams, Function bParams, Function tParams) {
		this(aParams, bParams, tParams, 0);
	}


	/**
	 * Piecewise Linear Function applied to 'x'
	 * 
	 * <code>
	 * x(t) = t * a(i) + b(i); t[i-1] &le; t &lt; i[i]
	 * </code>
	 * 
	 * Note: The function assumes that 'x' grows continuously.  Therefore,
	 * it starts computing from 'offset', or from the cached 'pivotX' when applying
	 * the function with a 'x' &gt; 'pivotX'.
	 * 
	 * @param x the input value
	 */
	@Override
	public double apply(double x) {
		double t = offsetX;
		int i = -1;
		
		// Cache part
		// Resume from the cached pivot when x has moved past it.
		if (this.pivotX < x) {
			// pivotX and pivotI mark the start of the segment found by the last call. An x at or
			// before pivotX restarts the scan from offsetX.
			t = this.pivotX;
			i = this.pivotI;
		}
		
		// For example, with offsetX 0, every width 7200 and x 10000: i=0 gives t=7200, then i=1
		// gives t=14400 > x, so x lies in segment 1.
		for (; t <= x; ) {
			double deltaT = tParams.apply(++i);
			// Jump at least the constant MIN_INCREMENT
			t += (deltaT < MIN_INCREMENT ? MIN_INCREMENT : deltaT);
		}
		
		// This rewinds to the start of segment i and stores i-1, so the next resume re-enters
		// segment i through ++i. In the example, pivotX=7200 and pivotI=0.
		this.pivotX = t - Math.max(tParams.apply(i), MIN_INCREMENT);
		this.pivotI = i - 1;

		double a = aParams.apply(i);
		double b = bParams.apply(i);		
		// The arguments are reversed, so bParams gives the slope and aParams the intercept. x is
		// used as is, not relative to its segment start.
		return new LinearComponent(b,a).apply(x);
	}
	
	@Override
	public String toString() {
		return "A: " + aParams.toString() + ", " +
			   "B: " + bParams.toString() + ", " +
			   "T: " + tParams.toString();
	}
	
}
