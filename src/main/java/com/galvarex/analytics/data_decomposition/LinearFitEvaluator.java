/*
 * Judges a linear fit acceptable when its absolute correlation reaches minCorrelation and the
 * White score from ChangePointDetectionUtils stays strictly below maxWhiteScore.
 */
package com.galvarex.analytics.data_decomposition;

public class LinearFitEvaluator {
	private double maxWhiteScore;
	private double minCorrelation;

	public LinearFitEvaluator(double minCorrelation, double maxWhiteScore) {
		this.minCorrelation = minCorrelation;
		this.maxWhiteScore = maxWhiteScore;
	}

	/**
	 * Correlation is checked first, so the White score is computed only for fits that pass it, and
	 * an |r| exactly equal to minCorrelation passes.
	 */
	public boolean isAcceptable(LinearFitDataType linearFit, double x[], double y[], int offset) {
		if (Math.abs(linearFit.getR()) < minCorrelation) {
			return false;
		}
		double whiteScore = ChangePointDetectionUtils.calculateWhite(x, y, linearFit, offset);
		return whiteScore < maxWhiteScore;
	}

	/**
	 * @return the minCorrelation
	 */
	public double getMinCorrelation() {
		return minCorrelation;
	}

	/**
	 * @return the maxWhiteScore
	 */
	public double getMaxWhiteScore() {
		return maxWhiteScore;
	}
}
