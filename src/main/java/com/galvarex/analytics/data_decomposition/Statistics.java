package com.galvarex.analytics.data_decomposition;

import com.galvarex.alive.common.util.Pair;

import java.util.Arrays;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.Variance;

/**
 * Provides statistics utilities
 **/
public class Statistics {
	private static final Log logger = LogFactory.getLog(Statistics.class);

	/**
	 * Calculates mean of data between startIndex (inclusive) and stopIndex (exclusive)
	 */
	public static double mean(double[] data, int startIndex, int stopIndex) {
		return new Mean().evaluate(data, startIndex, (stopIndex - startIndex));
	}

	/**
	 * Calculates mean of data
	 */
	public static double mean(double[] data) {
		return new Mean().evaluate(data);
	}
	
	/**
	 * Computes median of data
	 */
	public static double median(double[] data) {
		double[] tmpData = data.clone();
		Arrays.sort(tmpData);
		int midIdx = tmpData.length / 2;
		
		// For an even length this returns the upper middle element, with no averaging. For
		// example, {1, 2, 3, 4} gives 3. An empty array throws.
		return tmpData[midIdx];
	}
	
	/**
	 * Calculates variance of data
	 * NOTE: A bias-corrected variance is calculated!!
	 */
	public static double variance(double[] data, int startIndex, int endIndex) {
		// This divides by count - 1, so a single value gives 0.
		return new Variance().evaluate(data, startIndex, (endIndex - startIndex));
	}

	/**
	 * Calculates the Adjusted Coefficient Of Determination,
	 * which accounts for the number of independent predictors.
	 * In case the number of independent predictors is 0,
	 * the plain coefficient of determination is returned.
	 */
	public static double adjustedCoefficientOfDetermination(double[] actualValues,
											double[] predictedValues, int startIndex, int numPredictors) {
		if (numPredictors < 0) {
			throw new IllegalArgumentException("The number of predictors should be >= 0");
		}
		
		double coefficientOfDetermination = coefficientOfDetermination(actualValues,
				predictedValues, startIndex);

		int n = actualValues.length - startIndex;
		// Example: R² 0.8, n = 10 and 2 predictors give 1 - 0.2*9/7 ≈ 0.743. When n equals
		// numPredictors + 1 the denominator is zero.
		return 1 - (1 - coefficientOfDetermination) * (n - 1) / (n - numPredictors - 1);
	}

	/**
	 * Indicates how well data points fit a statistical model
	 */
	public static double coefficientOfDetermination(double[] actualValues,
													double[] predictedValues, int startIndex) {
		final int len = actualValues.length;

		if (len != predictedValues.length) {
			throw new IllegalArgumentException(
					"The lengths of the actual and the predicted data, don't match");
		}
		
		double varRes = 0;
		double varMean = 0;
		double mean = Statistics.mean(actualValues, startIndex, actualValues.length);

		for (int i = startIndex; i < actualValues.length; i++) {
			varRes += Math.pow(predictedValues[i] - actualValues[i], 2);
			varMean += Math.pow(actualValues[i] - mean, 2);
		}
		
		// For constant actual values the mean variance is 0, so perfect predictions give 1 and any
		// error lowers the result below 1.
		return (varMean != 0) ? (1 - varRes / varMean) : 1 - varRes;
	}

	public static double[] exponentialMovingAverage(double[] values, double alpha, int startIndex, boolean reverse) {
		final double[] smoothValues = new double[values.length];

		final int buffer = reverse ? values.length - 1 : startIndex;
		
		double currentValue = values[buffer];
		smoothValues[buffer] = currentValue;
		
		// Each step computes previous*(1 - alpha) + alpha*next. For example, alpha 0.5 over 2 then
		// 4 gives 3. The index |buffer - i| walks upward from buffer, or downward from the last
		// element when reverse is set. Without reverse the index is i itself.
		for (int i = startIndex + 1; i < values.length; i++) {
			final int idx = reverse ? Math.abs(buffer - i) : i;
			currentValue = currentValue * (1 - alpha)
					+ (alpha * values[idx]);
			smoothValues[idx] = currentValue;
		}
		
		return smoothValues;
	}
	

	/**
	 * Calculates variance of data
	 * NOTE: A bias-corrected variance is calculated!!
	 */
	public static double variance(double[] data) {
		return variance(data, 0, data.length);
	}

	public static double standardDeviation(double[] data, int startIndex, int endIndex) {
		return Math.sqrt(variance(data, startIndex, endIndex));
	}

	public static double standardDeviation(double[] data) {
		return Math.sqrt(variance(data, 0, data.length));
	}
	
	/**
	 * Normalizes (i.e. subtracts mean) data
	 */
	public static double[] normalize(double[] data, int startIndex, int endIndex) {
		final double mean = mean(data, startIndex, endIndex);
		
		// Entries outside [startIndex, endIndex) stay 0.
		final double[] results =  new double[data.length];
		for (int i = startIndex; i < endIndex; i++) {
			results[i] = data[i] - mean;
		}
		
		return results;
	}
	
	/**
	 * Compute general line: a + b*x
	 */
	public static LinearFitDataType linearFit(final double[] d, final double[] value,
			final int indexOffset, final boolean scaled) {
		final double[] x = new double[d.length - indexOffset];
		final double[] y = new double[d.length - indexOffset];
		double minX = 1.0e50;
		// maxX starts at 0, so it stays 0 when every x is negative.
		double maxX = 0.0;

		for (int i = indexOffset; i < d.length; i++) {
			final int j = i - indexOffset;
			x[j] = d[i];
			if (x[j] < minX) {
				minX = x[j];
			}
			if (x[j] > maxX) {
				maxX = x[j];
			}
			y[j] = value[i];
		}
		
		if (scaled) {
			// If all x are equal, delX is 0 and the scaled x become NaN.
			final double delX = maxX - minX;
			for (int i = 0; i < x.length; i++) {
				x[i] = (x[i] - minX) / delX;
			}
		}
		
		final LinearFitDataType l = linearFit(x, y);
		l.setMinX(minX);
		l.setMaxX(maxX);
		l.setScaled(scaled);
		return l;
	}
	
	/**
	 * Compute exponential line: a + b*e^x, with x scaled to [0, 1]
	 */
	public static LinearFitDataType logLinearFit(Date[] d, double[] y) {
		final double[] x = new double[d.length];
		double minX = 1.0e50;
		double maxX = 0.0;

		for (int i = 0; i < d.length; i++) {
			x[i] = d[i].getTime();
			if (x[i] < minX) {
				minX = x[i];
			}
			if (x[i] > maxX) {
				maxX = x[i];
			}
		}
		
		final double delX = maxX - minX;
		// Time is mapped to [0, 1] and then exponentiated, so x runs from 1 to e.
		for (int i = 0; i < d.length; i++) {
			x[i] = Math.exp((x[i] - minX) / delX);
		}
		
		final LinearFitDataType l = linearFit(x, y);
		l.setLogorithmic(true);
		l.setMinX(minX);
		l.setMaxX(maxX);
		return l;
	}
	
	/**
	 * Compute general line: a + b*x
	 */
	public static LinearFitDataType linearFit(double[] x, double[] y) {
		final LinearFitDataType linearFit = new LinearFitDataType();
		final double xbar = Statistics.mean(x, 0, x.length);
		final double ybar = Statistics.mean(y, 0, y.length);
		
		double SSxx  = 0d;
		double SSxy  = 0d;
		double SSyy  = 0d;
		double SSR  = 0d;  // sum-squared-residual
		
		for (int i = 0; i < x.length; i++) {
			final double tmp1 = x[i] - xbar;
			final double tmp2 = y[i] - ybar;
			SSxx += tmp1 * tmp1;
			SSyy += tmp2 * tmp2;
			SSxy += tmp1 * tmp2;
		}

		double b = 0.0;
		if (SSxx > 0.0) {
			b=SSxy/SSxx;    // line regression slope
		}
		
		final double a=ybar-b*xbar;   // line regression intercept
		linearFit.setB(b);
		linearFit.setA(a);
			
		for (int i = 0; i < x.length; i++) {
			final double tmp1 = a + b * x[i] - y[i];
			SSR += tmp1 * tmp1;
		}
		
		double sigma = Math.sqrt(SSR/(x.length-1));    // estimated standard deviation of ΔY (difference from regression line)

		double r;
		if (SSyy>1.0e-12 && SSxx>1.0e-12) { 
			r = SSxy/Math.sqrt(SSyy*SSxx);    // correlation
		}
		else {
			r = 1;  // degenerate variance: treated as perfect correlation
		}
		linearFit.setR(r);
		
		// a + 0.5*b is the line's value at x = 0.5, the middle of a scaled [0, 1] range. For
		// example, a = 10 and b = 4 give a floor of 0.12 for sigma.
		if (sigma < 0.01 * Math.abs(a + 0.5 * b)) {
			// enlarge sigma to 1% of average(linear function) to avoid very narrow confidence intervals
			sigma = 0.01 * Math.abs(a + 0.5 * b);
		}
		if (sigma < 1.0e-4) {
			// simply avoid 0 in case Y consists of equal values
			sigma = 0.01;
		}
		linearFit.setSigma(sigma);

		return linearFit;
	}

	public static LinearFitDataType getConstantFit(final double y) {
		final LinearFitDataType constantFit = new LinearFitDataType();
		constantFit.setB(0.0);
		constantFit.setA(y);
		constantFit.setR(1.0);
		constantFit.setSigma(0.0);
		return constantFit;
	}

	public static Double getConstantValue(final double[] data, final int indexOffset, double p) {
		final double[] sortedData = Arrays.copyOf(data, data.length);
		Arrays.sort(sortedData, indexOffset, data.length);
		
		final int checkCount = data.length - indexOffset;
		// For an even count this picks the upper of the two middle values.
		final double value = sortedData[indexOffset + checkCount / 2]; // Median
		int cntDifferent = 0;
		
		// Walking inward from both ends of the sorted range counts the entries that differ from
		// the median. The walks stop at the median's block, which always exists in the range.
		int i = indexOffset;
		while (sortedData[i] != value) {
			cntDifferent++;
			i++;
		}
		
		i = sortedData.length - 1;
		while (sortedData[i] != value) {
			cntDifferent++;
			i--;
		}
		
		// Example: 10 values with p = 0.8 allow at most 2 entries that differ from the median.
		if (cntDifferent <= (1.0 - p) * checkCount) {
			return value;
		}
		else {
			return null;
		}
	}

	public static class LinearFitWithChangeDetectionResult {
		private LinearFitDataType linearFit;

		private int cutIndex;

		private boolean isFitAcceptable;

		/**
		 * cutIndex defaults to 0.
		 */
		public LinearFitWithChangeDetectionResult(LinearFitDataType linearFit, boolean isFitAcceptable) {
			this(linearFit, 0, isFitAcceptable);
		}

		public LinearFitWithChangeDetectionResult(LinearFitDataType linearFit, int cutIndex, boolean isFitAcceptable) {
			this.linearFit = linearFit;
			this.cutIndex = cutIndex;
			this.isFitAcceptable = isFitAcceptable;
		}

		public LinearFitDataType getLinearFit() {
			return linearFit;
		}

		public int getCutIndex() {
			return cutIndex;
		}

		public boolean isFitAcceptable() {
			return isFitAcceptable;
		}
	}

	public static LinearFitDataType logLinearFit(final double[] times, final double[] values, final int startIndex) {

		double[] x = new double[times.length];
		double minX = times[startIndex];
		double maxX = times[times.length - 1];
		double delX = maxX - minX;

		// Only x from startIndex onward lies in [1, e]. Earlier entries fall below 1 and are
		// skipped by the fit.
		for (int i = times.length - 1; i >= 0; i--) {
			x[i] = Math.exp((times[i] - minX) / delX);
		}

		
		final LinearFitDataType l = linearFit(x, values, startIndex, false);
		l.setLogorithmic(true);
		l.setMinX(minX);
		l.setMaxX(maxX);
		return l;
	}

	/**
	 * Tests whether data set has a linear trend using Mann-Kendall Tau
	 */
	public static final double mannKendallTest(final double [] values, final int startIndex) {

		final int n = values.length;
		
		final double variance = variance(values, startIndex, n);
		// A near-constant range returns 1.0 before any pairs are compared.
		if (variance < 1e-6) {
			return 1.0;
		}
		
		double s = 0.0;
		
		for (int i=startIndex; i<n-1; i++) {
			for (int j=i+1; j<n; j++) {
				double diff = values[j] - values[i];
				s += Math.signum(diff);
			}
		}

		// sMax is the number of pairs, so 5 points give 10. The result lies in [0, 1], and a
		// strictly monotone series gives 1.
		double sMax = (double) (n - startIndex) * (n - startIndex - 1) / 2.0;
		if (sMax == 0.0)
			return 0.0;
		else
		    return Math.abs(s) / sMax;
	}

	/**
	 * compute moving median
	 * Handles border cases in a way to have the same length
	 * as original data.
	 */
	public static double [] computeMovingMedian(final double[] values, final int indexOffset, final int windowSize) {
		final int n = values.length;
		final double [] smoothValues = new double[n];
		
		for (int i = indexOffset; i< n; i++) {
			double value;
			int start = i - (windowSize / 2);
			int end = i + (windowSize / 2);
			// Near the borders the raw value is copied instead of shrinking the window. Entries
			// before indexOffset stay 0.
			if (start < indexOffset || end >= n) {
				value = values[i];
			}
			else {
				value = median(values, start, windowSize);
			}
			smoothValues[i] = value;
		}

		return smoothValues;
	}

	/**
	 * compute moving mean
	 */
	public static double [] computeMovingMean(final double[] values, final int indexOffset, final int windowSize) {
		final int n = values.length;
		final double [] smoothValues = new double[n];
		
		for (int i = indexOffset; i < n; i++) {
			double value;
			int start = i - (windowSize / 2);
			int end = i + (windowSize / 2);
			// The end is exclusive, so the window is i - w/2 through i + w/2 - 1, clipped to the
			// range. For example, w = 4 and i = 10 average indices 8 to 11.
			value = mean(values, Math.max(start, indexOffset), Math.min(end, n));
			smoothValues[i] = value;
		}

		return smoothValues;
	}

	/**
	 * compute moving median
	 * Creates data with window_size/2 less values
	 */
	public static Pair<double[], double[]> computeAccurateMovingMedian(final Pair<double[], double[]> data, final int indexOffset, final int windowSize) {
		int incWindowSize = windowSize;
		
		// An even window is reduced by one so that the median and the centre x both have a single
		// middle element. For example, 4 becomes 3.
		if (windowSize % 2 == 0)
			incWindowSize--;

		final double [] x = data.getfirst();
		final double [] y = data.getsecond();
		assert x.length == y.length;
		
		// Windows of 1, including an even 2 reduced to 1, return the tail unchanged.
		if (incWindowSize < 2)
			return new Pair<>(
					Arrays.copyOfRange(x, indexOffset, x.length),
					Arrays.copyOfRange(y, indexOffset, y.length));
				
		final int n = x.length - indexOffset;
		// Example: 10 samples after indexOffset with a window of 3 give 8 outputs, and each output
		// takes the x of its window's centre.
		final int resultLength = n - incWindowSize + 1;
		final double [] smoothX = new double[resultLength];
		final double [] smoothY = new double[resultLength];
		
		for (int i = 0; i < resultLength; i++) {
			int start = i + indexOffset;
			smoothX[i] = x[start + incWindowSize / 2];

			double value = median(y, start, incWindowSize);
			smoothY[i] = value;
		}

		return new Pair<>(smoothX, smoothY);
	}

	private final static double median(final double [] values, final int start, final int count) {
		final int end = Math.min(values.length, start + count);
		final double [] sortedValues = Arrays.copyOfRange(values, start, end);
		Arrays.sort(sortedValues);
		
		// The count is clipped at the end of the array, so a window near the end uses fewer
		// values.
		return sortedValues[sortedValues.length / 2];
	}

	/**
	 * Checks whether data is a step running from indexOffset to its end
	 * and having no more than 1 change.
	 * If there is more than 1 change, null is returned.
	 * Otherwise the value after the change is returned if the part after
	 * the change covers at least the relative proportion p of the data,
	 * else the value at indexOffset is returned.
	 */
	public final static Double checkSimpleStepFunction(final double[] data, final int indexOffset, double p) {
		if (data.length <= indexOffset)
			return null;
		
		double value = data[indexOffset];
		int changeCount = 0;
		int changeIndex = indexOffset;

		// Find the single change, if any
		for (int i = indexOffset + 1; i < data.length; i++) {
			if (value != data[i]) {
				changeCount++;
				if (changeCount > 1)
					return null;
				
				changeIndex = i;
				value = data[i];
			}
		}
		
		// Example: offset 0, length 10 and a change at index 6 give 1 - 6/10 = 0.4. With no change
		// the fraction is 1.0 and the constant is returned.
		double lastStableFraction = 1.0 - 1.0 * (changeIndex - indexOffset) / (data.length - indexOffset); 
		if (lastStableFraction >= p) {
			return value;
		}
		else
			return data[indexOffset];
	}

	/**
	 * Snap data to a grid between min and max
	 * Returns a new array
	 */
	public static double[] intervalSmoothing(final double [] values, final double min, double max, final int intervals, final int offset) {
	    // These asserts are checked only when assertions are enabled. Entries before offset stay
	    // 0.
	    assert intervals > 1;
	    
	    assert max >= min;
	    final int n = values.length;
	    assert n > offset;

	    final double []smoothedValues = new double [n];
	    for (int i = offset; i < n; i++) {
	        smoothedValues[i] = snapToGrid(values[i], min, max, intervals);
	    }

	    return smoothedValues;
	}

	public static double snapToGrid(final double value, final double min, double max, final int intervals) {
		int interval;
		
		// Without this, value == max would give interval == intervals, one cell past the grid.
		if (value == max) {
			interval = intervals - 1;
		}
		else { 
		    interval = (int)(intervals * (value - min) / (max - min));
		}
	
	    // Returns the centre of the cell. Example: min 0, max 10 and 5 intervals map 3 to 3.0 and
	    // 10 to 9.0. Values outside [min, max] land in cells outside the grid.
	    return min + (interval + 0.5) * (max - min) / intervals;
	}
	
	public static LinearFitWithChangeDetectionResult linearFitWithChangeDetection(
			final double[] times,
			final double[] values,
			final int indexOffset,
			final boolean scaled,
			LinearFitEvaluator linearFitEvaluator,
			final double cutoffPercent,
			final double minInterval) {
		final int n = times.length;

		final double duration = times[n - 1] - times[indexOffset];

		// The whole range is tried first. It is accepted only if it also spans at least
		// minInterval.
		LinearFitDataType regressionF = linearFit(times, values, indexOffset, scaled);
		
		if (duration >= minInterval && linearFitEvaluator.isAcceptable(regressionF, times, values, indexOffset)) {
			return new LinearFitWithChangeDetectionResult(regressionF, indexOffset, true);
		}

		// At least minInterval of data is always kept at the tail. Example: duration 100,
		// cutoffPercent 10 and minInterval 25 try cuts at +10, +20 ... +70, and then at +75
		// through the clamp below.
		final double maxTime = times[n - 1] - minInterval;
		LinearFitDataType reducedDataRegressionF;

		double intervalToCut = duration * (cutoffPercent / 100.0);
		if (logger.isDebugEnabled()) {
			logger.debug("n = " + n + " intervalToCut = " + intervalToCut + " maxTime = " + maxTime);
		}
		double currentTime = times[indexOffset] + intervalToCut;
		
		while (currentTime <= maxTime) {
			// The times must be sorted ascending within [indexOffset, n). A miss is turned into
			// the insertion point, which is the first sample after currentTime.
			int startIdx = Arrays.binarySearch(times, indexOffset, n, currentTime);
			if (startIdx < 0) {
				startIdx = -(startIdx + 1);
			}

			double [] times2 = Arrays.copyOfRange(times, startIdx, n);
			double [] values2 = Arrays.copyOfRange(values, startIdx, n);
			reducedDataRegressionF = linearFit(times2, values2, 0, false);
			
			if (linearFitEvaluator.isAcceptable(reducedDataRegressionF, times2, values2, 0)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Found linear trend starting at " + times[startIdx] + ", performing data selection");
				}

				return new LinearFitWithChangeDetectionResult(reducedDataRegressionF, startIdx, true);
			} else {
				// The last step is shortened to land exactly on maxTime, so that the shortest
				// allowed tail is tried once before giving up.
				if (currentTime < maxTime && currentTime + intervalToCut > maxTime) {
					currentTime = maxTime;
				} else {
					currentTime += intervalToCut; // try again with reduced dataset
				}
			}
		}

		// When no cut is accepted, the full-range fit is returned and flagged as not acceptable.
		return new LinearFitWithChangeDetectionResult(regressionF, indexOffset, false);
	}
}
