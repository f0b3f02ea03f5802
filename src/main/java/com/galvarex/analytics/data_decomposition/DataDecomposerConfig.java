package com.galvarex.analytics.data_decomposition;

import com.galvarex.analytics.AnalyticsConfiguration;

/**
 * Defaults for decomposition. Fields named Percent hold values such as 15 meaning 15 percent,
 * while the R2, white and score thresholds are fractions between 0 and 1.
 */
public class DataDecomposerConfig {
    public int finalSmoothingWindow = 7; // Final Smoothing smoothing window
    public int maxNumFreq = 20; // The maximum number of frequencies to extract {i.e., if MNF=3 then the 3 most significant frequencies will be extracted}
    public double constantDataSensitivity = .90; // How sensitive we are to constant (straight line) data: strength of linear fit needed (R2) to treat data as mostly constant.
	public double linearFitCorrelationThreshold = .7; // Linear fit correlation threshold
	public double linearFitWhiteTestThreshold = .2; // Linear fit white test threshold
	public double linearFitCutOffPercent = 15; // Linear fit cutoff percent
	public double linearFitMinIntervalPercent = 25; // Linear fit minimum allowed interval as percent of total data length
	public double cpLowPassSmoothingWindowPercent = 10; // Change point low-pass smoothing window as a percent of the total number of data points
	public double cpMinScore = 0.7; // MIN Change Point acceptable score	
	public double cpMinWhite = 0.02; // MIN Change Point acceptable white
	public int cpCheckSteps = 10; // Change point check steps
	public double cpMinIntervalPercent = 10; // Change point minimum allowed interval as percent of total data length
	
	public int intervalSmoothingInitial = 50; // Period Flow smoothing window
	public int intervalSmoothingStepFactor = 4; // Period Flow smoothing step factor
	public int intervalSmoothingPasses = 1; // Period Flow number of passes of interval smoothing
	public double pwlCorrelationThreshold = .9; // Multi-Linear correlation threshold: How good we want the multi-repeat linear fit to be to be acceptable.
	public double pwlWhiteTestThreshold = 0.2; // Multi-Linear white test threshold
	public double pwlDataCaptureThreshold = 0.8; // Capture threshold for multi-linear dataset breakup, to ensure each break captures at least this much of large sample.
	public int pwlUnitInHours = 12; // Number of hours for multi-linear sample unit 
	public int pwlMinSegmentsToFind = 0; // Minimum segments that make up data period.
	public int pwlMinSegmentSizeInUnits = 6; // Minimum segment size in units. A unit is pwlUnitInHours long
	public int pwlMinSegmentsForParamRegression = 5; // Minimum number of segments to look at to find parameters to adjust actual data with
	
	public double cyclicalMinCombinedR2 = 0.3; // Minimum r^2 for cyclical estimation with best set of repeating parts of data
	public double cyclicalMinDelta = 0.05; // Minimum delta between multi-linear and best cyclical estimation in terms of r^2 to avoid using cyclical.
	
	/**
	 * Only these five fields come from the analytics configuration. Every other field keeps the
	 * default declared above.
	 */
	public static DataDecomposerConfig fromAnalyticsConfiguration(AnalyticsConfiguration config) {
	    DataDecomposerConfig ddConfig = new DataDecomposerConfig();
	    ddConfig.finalSmoothingWindow = config.getSmoothingWindow();
	    ddConfig.maxNumFreq = config.getMaxNumFreq();
	    ddConfig.constantDataSensitivity = config.getConstantDataSensitivity();
	    ddConfig.linearFitCorrelationThreshold = config.getCorrelationThreshold();
	    ddConfig.linearFitCutOffPercent = config.getcutoffPercent();
	    return ddConfig;
	}
}
