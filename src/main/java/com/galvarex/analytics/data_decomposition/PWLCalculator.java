/*
 * Finds consecutive stretches of a time series that each fit a line and, when their durations and
 * fit coefficients vary regularly, models them as a piecewise linear function. buildFromData walks
 * x in fixed windows, growing or restarting LinearFraction records as LinearFitEvaluator accepts
 * fits. It then drops short fractions and regresses each fraction's duration, A and B against the
 * fraction's position in the list. A null result means no acceptable model was found.
 */
package com.galvarex.analytics.data_decomposition;

import com.galvarex.analytics.data_decomposition.functions.Function;
import com.galvarex.analytics.data_decomposition.functions.LinearComponent;
import com.galvarex.analytics.data_decomposition.functions.PieceWiseLinearFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PWLCalculator {

	/**
	 * One run of windows covered by a single accepted fit. endIndex is exclusive, and
	 * durationInUnits counts the windows processed while this fraction was current.
	 */
	private static class LinearFraction {
		private int startIndex;
		private int endIndex;
		private int durationInUnits;
		private int capturedPoints;
		private LinearFitDataType linearFit; 
	}
	
	/**
	 * Function plus the x index range it was built from; cutPointEnd is exclusive, since it comes
	 * from a fraction's endIndex or from the array length.
	 */
	public static class PieceWiseLinearResult {
		private Function function;
		private int cutPointStart;
		private int cutPointEnd;

		private PieceWiseLinearResult(Function function, int cutPointStart, int cutPointEnd) {
			this.function = function;
			this.cutPointStart = cutPointStart;
			this.cutPointEnd = cutPointEnd;
		}
		
		/**
		 * @return the function
		 */
		public Function getFunction() {
			return function;
		}
		/**
		 * @return the cutPointStart
		 */
		public int getCutPointStart() {
			return cutPointStart;
		}
		/**
		 * @return the cutPointEnd
		 */
		public int getCutPointEnd() {
			return cutPointEnd;
		}
		
	}
	
	private static final double STABLE_INTERSECT_R = 0.95;
	private static final double STABLE_TIMES_R = 0.95;
	private static final double STABLE_SLOPE_R = 0.9;
	private static final double EPSILON = 0.001;
	
	public static PieceWiseLinearResult buildFromData(double[] x, double[] y, int offsetIndex, LinearFitEvaluator linearFitEvaluator, long unitDuration,
			double minIntervalMatched, int minSegmentsForParamsRegression, int minSegmentsToFind, int minSegmentDuration) {

		// x must be sorted ascending for the binary search below, and its values are in seconds
		// because unitDuration is scaled by 0.001.
		int length = x.length;
		if (length <= offsetIndex) {
			return null;
		}
		assert length == y.length;
		int startIndex = offsetIndex;
		double startTime = x[offsetIndex];
		double dataEndTime = x[length - 1];

		LinearFraction currentFraction = null;
		List<LinearFraction> fractions = new ArrayList<LinearFraction>();

		while (startTime <= dataEndTime) {
			double endTime = startTime + unitDuration * 0.001; // milliseconds to seconds
			startTime = endTime;
			// endIndex becomes the first index whose x is not below endTime: for x =
			// {0,10,20,30,40,50,70} and endTime 60 the search returns -7, which gives 6.
			int endIndex = Arrays.binarySearch(x, endTime);
			if (endIndex < 0) {
				// not found: endIndex = -insertionPoint - 1
				endIndex = -(endIndex + 1);
			}
			int segmentLength = endIndex - startIndex;
			assert segmentLength >= 0;
			// Windows with fewer than four points are skipped and add nothing to the current
			// fraction's duration.
			if (segmentLength < 4) {
				startIndex = endIndex;
				continue;
			}
			int fractionStartIndex = currentFraction != null ? currentFraction.startIndex : startIndex;
			LinearFitDataType linearFit = Statistics.linearFit(Arrays.copyOfRange(x, fractionStartIndex, endIndex), Arrays.copyOfRange(y, fractionStartIndex, endIndex));
			boolean isAcceptable = linearFitEvaluator.isAcceptable(linearFit, Arrays.copyOfRange(x, fractionStartIndex, endIndex), Arrays.copyOfRange(y, fractionStartIndex, endIndex), 0);
			// Without a current fraction, an acceptable fit opens one and a rejected fit opens
			// nothing. With an open fraction, a rejected combined fit goes to the else branch.
			if (isAcceptable || currentFraction == null) {
				if (isAcceptable) {
					if (currentFraction == null) {
						currentFraction = new LinearFraction();
						currentFraction.startIndex = fractionStartIndex;
						currentFraction.durationInUnits = 0;
						fractions.add(currentFraction);
					}
					currentFraction.linearFit = linearFit;
					currentFraction.capturedPoints += segmentLength;
					currentFraction.endIndex = endIndex;
				}
			} else {
				// try again with only the new points
				fractionStartIndex = startIndex;
				linearFit = Statistics.linearFit(Arrays.copyOfRange(x, fractionStartIndex, endIndex), Arrays.copyOfRange(y, fractionStartIndex, endIndex));
				isAcceptable = linearFitEvaluator.isAcceptable(linearFit, Arrays.copyOfRange(x, fractionStartIndex, endIndex), Arrays.copyOfRange(y, fractionStartIndex, endIndex), 0);
				if (isAcceptable) {
					currentFraction = new LinearFraction();
					currentFraction.startIndex = fractionStartIndex;
					currentFraction.durationInUnits = 0;
					currentFraction.linearFit = linearFit;
					currentFraction.capturedPoints = segmentLength;
					currentFraction.endIndex = endIndex;
					fractions.add(currentFraction);
				}

			}
			// The current fraction is counted one more unit even when this window was not added to
			// it.
			if (currentFraction != null) {
				currentFraction.durationInUnits++;
			}
			startIndex = endIndex;
		} // end while
		
		//filter out fractions that are too small
		int capturedPoints = 0;
		List<LinearFraction> filteredFractions = new ArrayList<LinearFraction>();
		LinearFraction lastValidFraction = null;
		for (LinearFraction fraction : fractions) {
			// Short fractions are dropped unless it is the last one with |r| of at least 0.99. A
			// dropped fraction's duration goes once to the fraction kept just before it, which
			// then takes no more until another fraction is kept.
			if (fraction.durationInUnits < minSegmentDuration) {
				// hold on to the last, maybe it's going be appended to and it would pass the requirement
				if (fraction != fractions.get(fractions.size() - 1) || !(Math.abs(fraction.linearFit.getR()) >= 0.99)) {
					if (lastValidFraction != null) {
						lastValidFraction.durationInUnits += fraction.durationInUnits;
						lastValidFraction = null; // Can't extend more
					}
					continue;
				}
			}
			capturedPoints += fraction.capturedPoints;
			lastValidFraction = fraction;
			filteredFractions.add(lastValidFraction);
		}
		fractions = filteredFractions;
		
		// Coverage divides by the full length, including points before offsetIndex, so 80 captured
		// points out of 100 give 0.8.
		double intervalMatched = ((double)capturedPoints) / length;
		if (intervalMatched < minIntervalMatched) {
			return null;
		}

		if (fractions.size() < minSegmentsToFind) {
			return null;
		}

		if (fractions.size() < minSegmentsForParamsRegression) {
			LinearFraction lastFraction = fractions.get(fractions.size() - 1);
			return constructFromFraction(lastFraction);
		}
		double domain[] = new double[fractions.size()];
		double aValues[] = new double[domain.length];
		double bValues[] = new double[domain.length];
		double tValues[] = new double[domain.length];
		// Each kept fraction becomes one sample at position k; 3 units of 60000 ms give a duration
		// of 180 seconds.
		for (int k = 0; k < domain.length; k++) {
			domain[k] = k;
			LinearFraction fraction = fractions.get(k);
			tValues[k] = fraction.durationInUnits * unitDuration * 0.001;
			aValues[k] = fraction.linearFit.getA();
			bValues[k] = fraction.linearFit.getB();
		}
		
		LinearFitDataType tParams = Statistics.linearFit(domain, tValues);
		LinearFitDataType aParams = Statistics.linearFit(domain, aValues);
		LinearFitDataType bParams = Statistics.linearFit(domain, bValues);
		
		int cutPointStart = 0;
		int cutPointEnd = length;
		
		// When the duration regression is weak but the B regression has |r| above 0.9 and |B|
		// below EPSILON, the code tries to make durations regular. It first discards the last
		// fraction, then, failing that, both the first and the last. If neither works, the last
		// fraction's own fit is returned.
		if (Math.abs(tParams.getR()) < STABLE_TIMES_R && Math.abs(bParams.getR()) > STABLE_SLOPE_R &&  Math.abs(bParams.getB()) < EPSILON) {
			// try to omit some outliers
			boolean cutStart = false;
			boolean cutEnd = false;
			
			tParams = Statistics.linearFit(Arrays.copyOf(domain, domain.length - 1), Arrays.copyOf(tValues, tValues.length - 1));
			if (Math.abs(tParams.getR()) >= STABLE_TIMES_R) {
				cutEnd = true;
			} else {
				tParams = Statistics.linearFit(Arrays.copyOf(domain, domain.length - 2), Arrays.copyOfRange(tValues, 1, tValues.length - 1));
				if (Math.abs(tParams.getR()) >= STABLE_TIMES_R && Math.abs(tParams.getB()) < EPSILON) {
					cutStart = true;
					cutEnd = true;
				}
			}
			
			if (cutStart || cutEnd) {
				// For 5 fractions cut at both ends, positions become {0,1,2} and values come from
				// fractions 1 to 3. A and B are refit, while tParams already holds the fit of the
				// trimmed durations.
				domain = Arrays.copyOf(domain, domain.length - (cutEnd ? 1 : 0) - (cutStart ? 1 : 0));
				tValues = Arrays.copyOfRange(tValues, (cutStart ? 1 : 0), tValues.length - (cutEnd ? 1 : 0));
				aValues = Arrays.copyOfRange(aValues, (cutStart ? 1 : 0), aValues.length - (cutEnd ? 1 : 0));
				bValues = Arrays.copyOfRange(bValues, (cutStart ? 1 : 0), bValues.length - (cutEnd ? 1 : 0));
				aParams = Statistics.linearFit(domain, aValues);
				bParams = Statistics.linearFit(domain, bValues);
				cutPointStart = fractions.get(cutStart ? 1 : 0).startIndex;
				cutPointEnd = fractions.get(fractions.size() - 1 - (cutEnd ? 1 : 0)).endIndex;
			} else {
				LinearFraction lastFraction = fractions.get(fractions.size() - 1);
				return constructFromFraction(lastFraction);
			}
		}
		
		if (Math.abs(tParams.getR()) < STABLE_TIMES_R || Math.abs(bParams.getR()) < STABLE_SLOPE_R) {
			return null;
		}

		// When only A is irregular, the last fraction's fit is used, but it is reported over 0 to
		// length instead of that fraction's own indexes.
		if (Math.abs(aParams.getR()) < STABLE_INTERSECT_R) {
			LinearFraction lastFraction = fractions.get(fractions.size() - 1);
			return new PieceWiseLinearResult(LinearComponent.fromLinearFit(lastFraction.linearFit), 0, length);
		}
		
		// Uses x at cutPointStart when that index is above 0, which only the cut branch can cause;
		// otherwise the offset is 0.
		double tOffset = cutPointStart > 0 ? x[cutPointStart] : 0;
		return new PieceWiseLinearResult(new PieceWiseLinearFunction(LinearComponent.fromLinearFit(aParams), LinearComponent.fromLinearFit(bParams), LinearComponent.fromLinearFit(tParams), tOffset), cutPointStart, cutPointEnd);
	}

	private static PieceWiseLinearResult constructFromFraction(LinearFraction fraction) {
		return new PieceWiseLinearResult(LinearComponent.fromLinearFit(fraction.linearFit), fraction.startIndex, fraction.endIndex);
	}
}
