/*
 * Decomposes metric time series into a sum of fitted functions (trend, piecewise linear, constant
 * and cyclical parts) and uses that model to predict future values and breach times.
 * getMetricDataDecompositionObject turns resource and attribute pairs into metric ids, fetches and
 * smooths each series, builds a model through getDataDecomposition and lets the model fill a
 * DecompositionResult with predictions and a predictable fraction. getDataDecomposition works on
 * 1-based arrays whose slot 0 is unused. It may drop data before a change point, then runs passes
 * from coarse to full resolution, each fitting the residual left by the passes before it. Cycles
 * come from a Lomb-style periodogram in powerSpectralDensity. The caller's
 * DataDecomposerParameters is mutated (yMax), and configuration and retriever are read through the
 * static AnalyticsMain.analytics.
 */
package com.galvarex.analytics.data_decomposition;

import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.alive.common.dataobject.PeriodDecompositionData;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.alive.common.util.DataDecomposerParameters;
import com.galvarex.alive.common.util.Pair;
import com.galvarex.analytics.AnalyticsConfiguration;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.data_decomposition.functions.Constant;
import com.galvarex.analytics.data_decomposition.functions.CyclicalComponent;
import com.galvarex.analytics.data_decomposition.functions.Function;
import com.galvarex.analytics.data_decomposition.functions.LinearComponent;
import com.galvarex.analytics.datareceiver.MetricDataRetriever;
import com.vmware.vcops.platform.api.model.common.result.MetricDataDecompositionResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class DataDecomposer
{
    private static Logger logger = Logger.getLogger(DataDecomposer.class);
    /**
     * Thresholds, window sizes and pass counts read by every fitting step; set once in the
     * constructor and never replaced.
     */
    private DataDecomposerConfig dataDecomposerConfig;

    public DataDecomposer(DataDecomposerConfig dataDecomposerConfig)
    {
        this.dataDecomposerConfig = dataDecomposerConfig;
    }

	/**
	 * Calculates the data decomposition of each metric given by its resource
	 * and attribute key pair over the given time range, and returns the
	 * rolled up original points together with the predicted values, the
	 * predictable component and the breach time of each metric.
	 *
	 * @param resAttrKeys
	 * @param startDate
	 * @param endDate
	 * @param hardThreshold
	 * @param isUpper
	 * @param parameters
	 * @return
	 */
	public synchronized MetricDataDecompositionResult getMetricDataDecompositionObject(
			List<Pair<Integer, Integer>> resAttrKeys,
			Long startDate,
			Long endDate,
			double hardThreshold,
			boolean isUpper,
			DataDecomposerParameters parameters)
	{
		MetricDataDecompositionResult mddo = null;
        // A null argument is replaced by defaults; a non-null one is modified later (yMax), so the
        // caller sees that change.
        if (parameters == null)
        {
        	parameters = new DataDecomposerParameters();
        }
		try
		{
			AnalyticsConfiguration config = AnalyticsMain.analytics.getAnalyticsConfiguration();
			MetricDataRetriever retriever = AnalyticsMain.analytics.getMetricDataRetriever();
			// The same horizon is logged as futurePeriod and passed on to fillFutureValues.
			int maxDaysForCapacity = parameters.getMaxDaysForCapacity();

			logger.info("Calculation started for metric count = " + resAttrKeys.size() + "; " + 
					"; startDate = " + startDate + "; endDate = " + endDate + "; hardThreshold = " + hardThreshold + "; isUpper = "
					+ isUpper + "; futurePeriod = " + maxDaysForCapacity + "; stopOnBreach = " + parameters.isStopOnBreach());
			// Without a retriever no work is done and the method returns null.
			if (retriever != null)
			{
				mddo = new MetricDataDecompositionResult();
				List<Long> metricIds = convertToMetricIds(resAttrKeys);
				boolean smoothValues = true;
				// Metrics are handled one at a time and in input order; a metric with no points in
				// the range is skipped and gets no item.
				for (Long metricId : metricIds)
				{
				    assert metricId != null;
		            // The combined id is split back into its two parts so the result item can
		            // carry them.
		            int resourceId = CommonUtils.getResourceId(metricId);
		            int attributeKeyId = CommonUtils.getAttributeKeyId(metricId);
		            DataPointList dpl = retriever.getDataPointList(metricId, startDate, endDate);

		            if (dpl != null && dpl.length() > 0)
		            {
		            	if (logger.isDebugEnabled())
		            	{
		            		logger.debug("Calculating metric data decomposition object for metric_id = " + metricId);
		            	}
		            	long[] timestamps = dpl.getTimeStamps();
		            	// Whole days between the first and last timestamp, truncated by integer
		            	// division; a 36-hour span gives 1.
		            	long durationInDays = (timestamps[timestamps.length - 1 ] - timestamps[0]) / (24 * 60 * 60 * 1000);
		            	boolean showBreach = durationInDays >= AnalyticsMain.analytics.getAnalyticsConfiguration().getCapacityMinDaysToCalc();
		            	// Passing true makes getDataDecompositionObject smooth dpl in place, which
		            	// must happen before getDecompositionResult and rollUp read its smoothed
		            	// values.
		            	DataDecompositionObject ddo = getDataDecompositionObject(dpl, parameters, true, config);
		            	DecompositionResult dr = getDecompositionResult(ddo,
		            			dpl,
		            			hardThreshold,
		            			true,
		            			isUpper,
		            			parameters,
		            			startDate,
		            			endDate,
		            			maxDaysForCapacity,
		            			config);
		            	if (dr != null)
		            	{
                            MetricDataDecompositionResult.MetricDataDecompositionItem mddi = new MetricDataDecompositionResult.MetricDataDecompositionItem();
                            mddi.setResourceId(resourceId);
                            mddi.setAttributeKeyId(attributeKeyId);
                            mddi.setOriginalPoints(rollUp(dpl, true));
                            // The item is added before predictions are known, so a metric whose
                            // prediction returned nothing still appears with only its original
                            // points.
                            mddo.addDecompositionItem(mddi);
                            if (dr.getPredictedItems() != null)
			            	{
			            		logger.debug("Data decomposition result found breach time = " + dr.getBreachTime() + "; Predicted items size = " + dr.getPredictedItems().length());
                                mddi.setBreachTime(showBreach ? dr.getBreachTime() : null);
			            		mddi.setPredictedItems(dr.getPredictedItems());
									mddi.setPredictableComponent(dr.getPredictableComponent());
			            	}
		            	}
		            }
				}
			}
			logger.info("Calculation finished");
		}
		catch (Exception e)
		{
			// The exception is swallowed; the caller gets null or a partially filled result rather
			// than an error.
			logger.error("Failed to calculate Decomposition object", e);
		}
		return mddo;
	}

	  /**
	   * Given a specific date, calculate the current day with time set to 12:00:00 midnight
	   * @param inTime long : a date/time
	   * @return long : the date with time set to 12:00:00 midnight
	   */
	  private static long getDatePartOnly(long inTime)
	  {
	    // Calendar.getInstance uses the JVM's default time zone, so "midnight" is local midnight,
	    // not UTC.
	    Calendar c = Calendar.getInstance();
	    c.setTimeInMillis(inTime);
	    c.set(Calendar.HOUR_OF_DAY, 0);
	    c.set(Calendar.MINUTE, 0);
	    c.set(Calendar.SECOND, 0);
	    c.set(Calendar.MILLISECOND, 0);
	    return c.getTimeInMillis();
	  }

	/**
	 * Rolls the data point list up into intervals of the configured cycled
	 * data points distance, starting at midnight of the first day. Each
	 * resulting point is the average of the (smoothed, if requested and
	 * available) values before its timestamp that fall into its interval.
	 *
	 * @param dpl
	 * @param smoothValues
	 * @return
	 */
	private static DataPointList rollUp(DataPointList dpl, boolean smoothValues)
	{
		AnalyticsConfiguration config = AnalyticsMain.analytics.getAnalyticsConfiguration();
		// The configured distance is in minutes; for example 5 becomes 300000 ms.
		long timeInterval = config.getCycledDataPointsDistance() * 60 * 1000;//convert from minutes to ms;

		List<Long> outTimeStamps = new ArrayList<Long>(dpl.length());
		List<Double> outValues = new ArrayList<Double>(dpl.length());
	    // Buckets are aligned to local midnight of the first day, so their edges fall on the same
	    // clock times for every metric.
	    long curTime = getDatePartOnly(dpl.getMinTimeStamp());
	    // One extra interval past the last timestamp is needed because a point is only collected
	    // by a bucket whose time is strictly later.
	    long endTime = dpl.getMaxTimeStamp() + timeInterval;
	    int index = 0;
		int len = dpl.length();
		long[] inTimes = dpl.getTimeStamps();
		double[] inVals;
		// Smoothed values are used only when they exist and have one entry per point; otherwise
		// raw values are used.
		if (smoothValues)
		{
          inVals = dpl.getSmoothValues();
		  if (inVals == null || inVals.length != dpl.length())
		  {
            inVals = dpl.getValues();
		  }
		}
		else
		{
			inVals = dpl.getValues();
		}
	    // Each bucket averages the not yet consumed points strictly before curTime, so a point is
	    // labelled with the end of its interval. With 5-minute buckets from 00:00 and points at
	    // 00:01, 00:04 and 00:06, the 00:00 bucket is empty, 00:05 gets the mean of the first two
	    // and 00:10 gets the third.
	    for ( ; curTime <= endTime; curTime += timeInterval)
	    {
	      int count = 0;
	      double sum = 0.0;
	      while (index < len && inTimes[index] < curTime)
	      {
	        ++count;
	        sum += inVals[index];
	        ++index;
	      }
	      // Empty buckets produce no output point, so gaps stay gaps instead of becoming zeros.
	      if (count > 0)
	      {
	        outTimeStamps.add(Long.valueOf(curTime));
	        outValues.add(Double.valueOf(sum/count));
	      }
	    }
        DataPointList result = new DataPointList(outTimeStamps, outValues);
        return result;
	}

	/**
	 * It takes a list of resource and attribute key pairs and returns a list of metricID.
	 *
	 * @param resAttrKeys
	 * @return
	 */
	private List<Long> convertToMetricIds(List<Pair<Integer, Integer>> resAttrKeys)
	{
		// Order is kept and duplicates are not removed, so a pair given twice yields two result
		// items.
		List<Long> metricIds = new ArrayList<Long>();
		for (Pair<Integer, Integer> p  : resAttrKeys)
		{
			metricIds.add(CommonUtils.convertToMetricId(p.getfirst(), p.getsecond()));
		}
		return metricIds;
	}

	/**
	 * This function creates and returns data decomposition object.
	 *
	 * @param origDpl
	 * @param parameters
	 * @param smoothValues
	 * @param config
	 * @return
	 */
    public DataDecompositionObject getDataDecompositionObject(
    		DataPointList origDpl,
    		DataDecomposerParameters parameters,
    		boolean smoothValues,
    		AnalyticsConfiguration config)
    {
    	if (smoothValues)
    	{
    		MetricDataRetriever retriever = AnalyticsMain.analytics.getMetricDataRetriever();
    		retriever.smoothDPList(origDpl, config.getSmoothingFactor());
    	}
    	long[] timestamps = origDpl.getTimeStamps();
	    double maxValue = origDpl.getMaxValue();
    	// yMax is only ever raised, so across several metrics in one call it ends up as the
    	// largest maximum seen so far.
    	if (maxValue > parameters.getyMax())
    	{
    		parameters.setyMax(maxValue);
    	}
	    // The series used for fitting is the one just smoothed when smoothValues is true.
	    double[] values = smoothValues? origDpl.getSmoothValues() : origDpl.getValues();
        return getDataDecomposition(timestamps, values);
    }

    private DecompositionResult getDecompositionResult (DataDecompositionObject ddo,
			DataPointList origDpl,
			double hardThreshold,
			boolean useSmoothedValues,
			boolean isUpper,
			DataDecomposerParameters  parameters,
			Long startDate, Long endDate, int maxDaysForCapacity, AnalyticsConfiguration config)
    {
    	// A fresh result is always returned, even when fillFutureValues reports failure.
    	DecompositionResult dr = new DecompositionResult();
		long[] timestamps = origDpl.getTimeStamps();
		double[] values = useSmoothedValues? origDpl.getSmoothValues() : origDpl.getValues();
		// The data end time is the last timestamp in the list.
		dr.setDataEndTime(timestamps[timestamps.length - 1]);
		// fillFutureValues writes predictions and breach time into dr and returns whether it
		// succeeded; a per-call desired probability overrides the configured one.
		boolean result = ddo.fillFutureValues(dr, startDate, endDate,
				hardThreshold,
				isUpper,
				config.getWindowSizeHours(),
				parameters.getDesiredProbability() != null ? parameters.getDesiredProbability() : config.getDesiredProbability(),
				parameters,
				origDpl, config.getCycledDataPointsDistance(),
				maxDaysForCapacity);
    	// The predictable fraction is only computed after a successful fill; otherwise it stays
    	// unset.
    	if (result)
    	{
    		Double predictableComponent = getPredictableComponent(ddo, timestamps, values);
    		dr.setPredictableComponent(predictableComponent);
    	}
		return dr;
    }

    private Double getPredictableComponent(DataDecompositionObject ddo, long[] timestamps, double[] values)
    {
    	List<Double> relTime = new ArrayList<Double>();
        for (int i = 0; i < timestamps.length; i++)
        {
          // Times are converted to seconds since the first sample, the same time base
          // getDataDecomposition fits on; a point 90000 ms after the first becomes 90.0.
          relTime.add((timestamps[i] - timestamps[0]) * 0.001);
        }
		return ddo.getFractionPredictable(relTime, values);
    }

    public DataDecompositionObject getDataDecomposition(long[] time, double[] value)
    {
    	// Requires at least one point, since time[0] is read unconditionally below.
    	double minMetricValue = Double.POSITIVE_INFINITY;
    	double maxMetricValue = Double.NEGATIVE_INFINITY;
      int n = time.length;
      // Arrays are 1-based: slot 0 is left at 0.0 and every later loop and helper call starts at
      // index 1.
      double [] y = new double[n + 1];
      double [] t = new double[n + 1]; //in seconds, y time series data, no offset

      // All fitted functions use seconds since this first timestamp; later cuts keep these
      // offsets, so the model stays valid on the original time axis.
      long minTime = time[0];

      if (logger.isDebugEnabled())
    	logger.debug("Data length is " + n);

      for (int i = 1; i < n + 1; i++)
      {
        if (value[i - 1] > maxMetricValue)
        {
            maxMetricValue = value[i - 1];
        }
        if (value[i - 1] < minMetricValue)
        {
        	minMetricValue = value[i - 1];
        }
        y[i] = value[i - 1];
        t[i] = (time[i - 1] - minTime) * 0.001;
      }

      // The lower bound for interval smoothing is clamped to at most 0; values between 5 and 20
      // give a range starting at 0.
      if (minMetricValue > 0)
      {
      	minMetricValue = 0;
      }
      // The upper bound is widened by 0.1%; a maximum of 20 becomes 20.02.
      maxMetricValue *= 1.001;

      // Minimum intervals are percentages of the span in seconds; a 10-day span (864000 s) at 10%
      // gives 86400 s.
      double totalDuration = t[n] - t[1];
      double minLinearInterval = totalDuration * dataDecomposerConfig.linearFitMinIntervalPercent / 100.0;
      double minIntervalAfterCP = totalDuration * dataDecomposerConfig.cpMinIntervalPercent / 100.0;

      // y keeps this median-smoothed series as the reference that the final r^2 is measured
      // against.
      y = Statistics.computeMovingMedian(y, 1, dataDecomposerConfig.finalSmoothingWindow);

      // u is the residual: it starts equal to y and each accepted pass subtracts its fitted part.
      double[] u = Arrays.copyOf(y, y.length);
      int smoothingIntervals = dataDecomposerConfig.intervalSmoothingInitial;

      DataDecompositionObject finalDDO = new DataDecompositionObject();
      finalDDO.setMaxMetricValue(maxMetricValue);
      finalDDO.setMinMetricValue(minMetricValue);

      // The coarse change-point window is a percentage of the point count; 2000 points at 5% give
      // 100, and windows of 0 or 1 skip this step.
      int windowSize = (int)(n * (dataDecomposerConfig.cpLowPassSmoothingWindowPercent / 100.0));
      if (windowSize > 1)
      {
          Pair<double[], double[]> currentData = Statistics.computeAccurateMovingMedian(new Pair<double[], double[]>(t, y), 1, windowSize);
          double[] currentT = currentData.getfirst();
          double[] currentY = currentData.getsecond();
          currentY = Statistics.intervalSmoothing(currentY, minMetricValue, maxMetricValue, smoothingIntervals, 0);

          // The required length after a change point is reduced by the span the median helper
          // leaves out at the end, and clamped at 0.
          double minRemainingDuration = Math.max(minIntervalAfterCP - (t[n] - currentT[currentT.length - 1]), 0);
          Integer changePoint = ChangePointDetectionUtils.detectChangePoint(currentT, currentY, dataDecomposerConfig.cpMinScore,
                  dataDecomposerConfig.cpMinWhite, dataDecomposerConfig.cpCheckSteps, 0, minRemainingDuration );
          if (changePoint != null)
          {
              // The index found on the median-filtered series is shifted by windowSize / 2 + 1
              // before it is used on t, y and u; index 40 with window 100 becomes 91.
              changePoint += windowSize / 2 + 1;
              logger.debug("Change point found in the high-level pass: " + changePoint);

              int cutPointStart = changePoint;
              int cutPointEnd = n + 1;

              // Copying from cutPointStart - 1 keeps one leading element as the new unused slot 0,
              // so the arrays stay 1-based; with cutPointStart 91 the old index 91 becomes index
              // 1.
              t = Arrays.copyOfRange(t, cutPointStart - 1, cutPointEnd);
              y = Arrays.copyOfRange(y, cutPointStart - 1, cutPointEnd);
              u = Arrays.copyOfRange(u, cutPointStart - 1, cutPointEnd);
              // n always counts real points, i.e. the array length minus the unused slot.
              n = t.length - 1;
          }
      }

      // Each pass smooths the residual with the current interval count, fits it, and multiplies
      // the count by the step factor for the next pass.
      for (int intervalSmoothStep = 1; intervalSmoothStep <= dataDecomposerConfig.intervalSmoothingPasses; intervalSmoothStep++)
      {
          double[] currentY = Statistics.intervalSmoothing(u, minMetricValue, maxMetricValue, smoothingIntervals, 1);
          if (logger.isDebugEnabled()) logger.debug("Running with " + smoothingIntervals + " intervals");

          DDResult ddResult = getDataDecomposition(t, currentY, n, minLinearInterval, minIntervalAfterCP);
          DataDecompositionObject ddo = ddResult.ddo;
          int cutPointStart = ddResult.cutPointStart;
          int cutPointEnd = ddResult.cutPointEnd;

          // The loop ends early at the first pass that neither fits anything nor cuts the data.
          boolean changed = ddo.hasFit() || cutPointStart > 1 || cutPointEnd <= n;
          if (!changed)
          {
              break;
          }

          // t, y and u are cut together with the same bounds so their indices stay aligned.
          if (cutPointStart > 1 || cutPointEnd <= n)
          {
              t = Arrays.copyOfRange(t, cutPointStart - 1, cutPointEnd);
              y = Arrays.copyOfRange(y, cutPointStart - 1, cutPointEnd);
              u = Arrays.copyOfRange(u, cutPointStart - 1, cutPointEnd);
              n = t.length - 1;
          }
          // The fit is subtracted from u, not from the smoothed currentY, so the next pass works
          // on what this pass left unexplained.
          if (ddo.hasFit())
          {
              // Add the functions found in this pass and remove their part from the residual.
              finalDDO.addFunction(ddo.getFunctionCombination());
              for (int i = 1; i <= n; i++)
              {
                  u[i] -= ddo.getPredictableComponent(t[i]);
              }
          }
          smoothingIntervals *= dataDecomposerConfig.intervalSmoothingStepFactor;
      }

      if (logger.isDebugEnabled()) logger.debug("Running with full resolution");

      // The full-resolution pass fits the unsmoothed residual left by all interval passes.
      DDResult ddResult = getDataDecomposition(t, u, n, minLinearInterval, minIntervalAfterCP);
      DataDecompositionObject fullResPassDDO = ddResult.ddo;
      int cutPointStart = ddResult.cutPointStart;
      int cutPointEnd = ddResult.cutPointEnd;

      // The cut and fit handling mirrors the interval passes.
      boolean changed = fullResPassDDO.hasFit() || cutPointStart > 1 || cutPointEnd <= n;
      if (changed)
      {
          if (cutPointStart > 1 || cutPointEnd <= n)
          {
              t = Arrays.copyOfRange(t, cutPointStart - 1, cutPointEnd);
              y = Arrays.copyOfRange(y, cutPointStart - 1, cutPointEnd);
              u = Arrays.copyOfRange(u, cutPointStart - 1, cutPointEnd);
              n = t.length - 1;
          }
          if (fullResPassDDO.hasFit()) //full res pass
          {
            // Add the functions found in the full resolution pass and remove their part from the residual.
            finalDDO.addFunction(fullResPassDDO.getFunctionCombination());
            for (int i = 1; i <= n; i++)
            {
                u[i] -= fullResPassDDO.getPredictableComponent(t[i]);
            }
         }
      }

      if (finalDDO.hasFit())
      {
          // If a fit for the given series has been found, but the full res pass does not,
          // add an offset so that the average line will be correct.
          if (!fullResPassDDO.hasFit())
          {
              // The residual mean is added as an offset only when it is non-zero.
              double mean = Statistics.mean(u, 1, u.length);
              if (mean != 0)
              {
                  if (logger.isDebugEnabled()) logger.debug("adding offset " + mean);
                  Function f = new LinearComponent(0, mean);
                  finalDDO.addFunction(f);
              }
          }
          // yHat evaluates the combined model on the cut range, and r^2 compares it with the
          // median-smoothed y, not with the residual.
          double[] yHat = new double[n + 1];
          for (int i = 1; i <= n; i++)
          {
            yHat[i] = finalDDO.getPredictableComponent(t[i]);
          }
         finalDDO.setrSquared(Statistics.coefficientOfDetermination(y, yHat, 1));
         if (logger.isInfoEnabled()) logger.info(String.format("Found a regression function, r^2 = %.3f", finalDDO.getrSquared()));
      }
      else
      {
          // When no pass found anything, a plain linear fit is made on all original input points,
          // ignoring any cuts; t is rebuilt 0-based, and t[0] stays 0, which is the right relative
          // time for the first point.
          n = time.length;
          t = new double[n]; //in seconds, y time series data, no offset
          for (int i = 1; i < n; i++)
          {
            t[i] = (time[i] - time[0]) * 0.001;
          }
          LinearFitDataType linearFit = Statistics.linearFit(t, value);
          Function f = LinearComponent.fromLinearFit(linearFit);
          finalDDO.addFunction(f);
          // r^2 is the square of the fit's correlation R.
          finalDDO.setrSquared(linearFit.getR() * linearFit.getR());
          if (logger.isInfoEnabled())
          {
              // Guarded so an empty series would report 0 days.
              long dataLengthInDays = n > 0? TimeUnit.MILLISECONDS.toDays(time[n-1] - time[0]) : 0;
              logger.info(String.format("Falling back to linear fit (r^2 = %.3f). Data length in days is: %d, in points: %d", finalDDO.getrSquared(), dataLengthInDays, n));
          }
      }
      return finalDDO;
    }

    /**
     * Result of one fitting pass: the functions found plus the kept index range, with
     * cutPointStart inclusive and cutPointEnd exclusive, in the 1-based indices of the arrays
     * passed in; the caller applies it by copying from cutPointStart - 1 up to cutPointEnd.
     */
    private final static class DDResult
    {
        private DataDecompositionObject ddo;
        private int cutPointStart;
        private int cutPointEnd;

        private DDResult(DataDecompositionObject ddo, Integer cutPointStart, Integer cutPointEnd)
        {
            this.ddo = ddo;
            this.cutPointStart = cutPointStart;
            this.cutPointEnd = cutPointEnd;
        }
    }

    /**
     * One fitting pass: an optional change-point cut, then either a piecewise linear model alone,
     * or a linear or constant trend followed by cycles found in what remains. The local t and y
     * are replaced when cutting; the caller's arrays are untouched and learn of cuts only through
     * DDResult.
     */
    private DDResult getDataDecomposition(double[] t, double[] y, int n, double minLinearInterval, double minCPInterval)
    {
        DataDecompositionObject ddo = new DataDecompositionObject();
        int cutPointStart = 1;
        int cutPointEnd = n + 1;

        // A single point becomes a constant equal to it, with no cut.
        if (n == 1)
        {
            Function f = new Constant(y[1]);
            ddo.addFunction(f);
            return new DDResult(ddo, cutPointStart, cutPointEnd);
        }

        // Change detection runs only when cpCheckSteps is positive.
        if (dataDecomposerConfig.cpCheckSteps > 0)
        {
            Integer changePoint = ChangePointDetectionUtils.detectChangePoint(t, y, dataDecomposerConfig.cpMinScore,
                    dataDecomposerConfig.cpMinWhite, dataDecomposerConfig.cpCheckSteps, 1, minCPInterval);
            if (changePoint != null)
            {
                // The change point is a 1-based index; at 50, cutPointStart becomes 50 and copying
                // from index 49 makes old index 50 the new index 1.
                cutPointStart += changePoint - 1;
                if (logger.isDebugEnabled())
                	logger.debug("Change point found! Performing data selection from " + cutPointStart);
                t = Arrays.copyOfRange(t, cutPointStart - 1, t.length);
                y = Arrays.copyOfRange(y, cutPointStart - 1, y.length);
                n = t.length - 1;
            }
        }

        LinearFitEvaluator lfEvaluatorForPWL = new LinearFitEvaluator(
        		dataDecomposerConfig.pwlCorrelationThreshold, dataDecomposerConfig.pwlWhiteTestThreshold);
        PWLCalculator.PieceWiseLinearResult pieceWiseLinearResult = PWLCalculator.buildFromData(t, y, 1, lfEvaluatorForPWL,
                TimeUnit.HOURS.toMillis(dataDecomposerConfig.pwlUnitInHours),
                dataDecomposerConfig.pwlDataCaptureThreshold,
                dataDecomposerConfig.pwlMinSegmentsForParamRegression,
                dataDecomposerConfig.pwlMinSegmentsToFind,
                dataDecomposerConfig.pwlMinSegmentSizeInUnits);

        // When a piecewise linear function is found it is the whole fit for this pass: no linear,
        // constant or cyclical component is added.
        if (pieceWiseLinearResult != null)
        {
            ddo.addFunction(pieceWiseLinearResult.getFunction());
            // The piecewise cut indices are relative to the already cut arrays, so they are
            // shifted by cutPointStart - 1; the end is computed first because the next line
            // changes cutPointStart. With cutPointStart 50, start 3 and end 100 the result is 52
            // to 149.
            cutPointEnd = cutPointStart + pieceWiseLinearResult.getCutPointEnd() - 1;
            cutPointStart += pieceWiseLinearResult.getCutPointStart() - 1;

            if (logger.isDebugEnabled())
                logger.debug("PWL detected " + pieceWiseLinearResult.getFunction() +
                		(pieceWiseLinearResult.getCutPointStart() > 1 ? ", cut point = " + cutPointStart : "") +
                		(pieceWiseLinearResult.getCutPointEnd() < n ? ", to " + cutPointEnd : ""));

            return new DDResult(ddo, cutPointStart, cutPointEnd);
        }

        LinearFitEvaluator lfEvaluator = new LinearFitEvaluator(
        		dataDecomposerConfig.linearFitCorrelationThreshold, dataDecomposerConfig.linearFitWhiteTestThreshold);
        // The linear fit may reject an early part of the data and report a cut index where the
        // accepted fit begins.
        Statistics.LinearFitWithChangeDetectionResult linearFitResult = Statistics.linearFitWithChangeDetection(
        		t, y, 1, false, lfEvaluator, dataDecomposerConfig.linearFitCutOffPercent, minLinearInterval);

        LinearFitDataType linear = linearFitResult.getLinearFit();
        if (logger.isDebugEnabled()) logger.debug("R-value with smoothing is:" + linear.getR());

        if (linearFitResult.isFitAcceptable())
        {
            Function acceptableLinearComponent = LinearComponent.fromLinearFit(linear);

            // The cut index is relative to the current arrays and is added to cutPointStart;
            // cutPointEnd stays unchanged because no tail is cut here.
            if (linearFitResult.getCutIndex() > 1)
            {
                int cutIndex = linearFitResult.getCutIndex();
                if (logger.isDebugEnabled()) logger.debug("Performing data selection from " + cutIndex);
                t = Arrays.copyOfRange(t, cutIndex - 1, t.length);
                y = Arrays.copyOfRange(y, cutIndex - 1, y.length);
                n = t.length - 1;
                cutPointStart += cutIndex - 1;
            }
            if (logger.isDebugEnabled()) logger.debug("Accepted linear component: " + acceptableLinearComponent);
            ddo.addFunction(acceptableLinearComponent);
        }
        else
        {
            // If neither a line nor a near-constant level is accepted, the pass has no trend and
            // cycles are fitted on y itself.
            Double constantValue = Statistics.getConstantValue(y, 1, dataDecomposerConfig.constantDataSensitivity);
            if (constantValue != null)
            {
                Function f = new Constant(constantValue);
                if (logger.isDebugEnabled()) logger.debug("Adding constant component: " + constantValue);
                ddo.addFunction(f);
            }
        }
        double amplitudeRatio = 1.0;
        double[] u;

        if (ddo.hasFit())
        {
            u = new double[n + 1];
            double y2_2 = 0.0;
            double y2_1 = 0.0;
            for (int i = 1; i <= n; i++)
            {
                y2_1 += y[i] * y[i];
                u[i] = ddo.getResidualComponent(t[i], y[i]);
                y2_2 += u[i] * u[i];
            }
            amplitudeRatio = Math.sqrt(y2_2 / y2_1);
        }
        else
            u = y;

        double  ofac = 8.0; // Finest frequency resolution
        // Want frequency resolution so low cycles are detected at leas 4 times.
        double M = Math.max(10.0, 4.0 * (t[n] - t[1]) / (24 * 60 * 60.0));
        // The periodogram computes about 0.5 * ofac * hifac * n = 8M frequencies, and the highest
        // is M cycles across the span, so for a 30-day span the shortest period tried is 6 hours.
        double hifac = 2.0 * M / n; // Highest possible M cycles
        PeriodDecompositionData pdd = null;
        if (amplitudeRatio > 0.01) // otherwise the cyclical component is negligible
        {
            PowerSpectralDensityData psdData = powerSpectralDensity(u, t, n, ofac, hifac, dataDecomposerConfig.maxNumFreq);
            pdd = getPeriodDecomposition(u, t, n, psdData);
        }

        if (pdd != null)
        {
            Collection<Function> functions = getCyclicalComponentsToInclude(pdd, t, u);
            for (Function f : functions)
            {
                ddo.addFunction(f);
            }
        }
        return new DDResult(ddo, cutPointStart, cutPointEnd);
    }

    private Collection<Function> getCyclicalComponentsToInclude(PeriodDecompositionData pdd, double[] t, double[] actualValues)
    {
    	// actualValues is 1-based, so n is its length minus one.
    	int n = actualValues.length - 1;
    	double[] predictedValues = new double[n + 1];
    	double coefficientOfDetermination = Double.NEGATIVE_INFINITY;
    	Collection<Function> functions = new ArrayList<Function>();
    	// Components are tried greedily in the order given by pdd; each is kept only if the
    	// adjusted r^2 of all kept ones plus it beats the previous value by more than
    	// cyclicalMinDelta, and the first refusal ends the search.
    	for (int i = 0; i < pdd.getNumPeriods(); i++)
    	{
    		Function f = new CyclicalComponent(pdd.getA()[i], pdd.getB()[i], pdd.getW()[i], pdd.getPhi()[i]);
    		for (int j = 1; j <= n; j++)
    		{
    			predictedValues[j] += f.apply(t[j]);
    		}
    		// The parameter count passed is the number of kept components plus the candidate.
    		double newCoefficient = Statistics.adjustedCoefficientOfDetermination(actualValues, predictedValues, 1, functions.size() + 1);
    		double delta = newCoefficient - coefficientOfDetermination;
    		// The first candidate is compared against negative infinity, so it is normally kept;
    		// the negated form also treats a NaN delta as an improvement.
    		if (!(delta <= dataDecomposerConfig.cyclicalMinDelta))
    		{
    			coefficientOfDetermination = newCoefficient;
    			functions.add(f);
    		}
    		else
    		{
    			if (logger.isDebugEnabled())
    			{
    				logger.debug("Leaving " + i + " cyclical components out of " + pdd.getNumPeriods());
    			}
    			break;
    		}
    	}
    	// All or nothing: if the combined adjusted r^2 of the kept components is below the
    	// configured minimum, none are used; with zero periods the value stays negative infinity.
    	if (coefficientOfDetermination >= dataDecomposerConfig.cyclicalMinCombinedR2)
    	{
    		if (logger.isDebugEnabled())
    		{
    			logger.debug("Accepted " + functions.size() +
    					" out of " + pdd.getNumPeriods() +
    					", R^2 = " + coefficientOfDetermination);
    		}
    		return functions;
    	}
    	else
    	{
    		if (logger.isDebugEnabled())
    		{
    			logger.debug("Throwing away " + functions.size() + " cyclical components, R^2 = " + coefficientOfDetermination);
    		}
    		return Collections.emptyList();
    	}
    }

    private static PowerSpectralDensityData powerSpectralDensity(double[] y, double[] t, int n, double ofac, double hifac, int maxDesiredFreq)
    {
    	final double TWOPI = 2.0 * Math.PI;
    	int nout = (int)(0.5 * ofac * hifac * n);
        double ave = Statistics.mean(y, 1, n+1);
        double var = Statistics.variance(y, 1, n + 1);
        // A nearly flat residual returns null, which makes getPeriodDecomposition return null and
        // no cycles are added.
        if (var < 1.0e-5)
        {
        	return null;
        }
        double tmin = t[1], tmax = tmin;
        for (int j = 2; j <= n; j++)
        {
          if (t[j] < tmin) tmin = t[j];
          if (t[j] > tmax) tmax = t[j];
        }
        double tdif = tmax - tmin;
        double tavg = 0.5 * (tmax + tmin);
        double px[], py[], pnow;
        double sumc, sums, sumsh, sumsy, sumcy;
        double s, c, wtemp;
        double wi[], wpi[], wpr[], wr[];

        double arg, wtau, swtau, cwtau;
        double yy, pymax;
        int jmax;
        double cc, ss;
        pymax = 0.0;
        jmax = 0;
        // Frequencies are in cycles per second and start at 1/(tdif * ofac); a 30-day span
        // (2592000 s) gives 1/20736000, and each step adds the same amount.
        pnow = 1.0 / (tdif * ofac);
        wpr = new double[n + 1];
        wpi = new double[n + 1];
        wr = new double[n + 1];
        wi = new double[n + 1];

        // Sine and cosine are computed once per sample; the later loop steps every sample to the
        // next frequency by a rotation with wpr = cos(arg) - 1 (written as -2 sin^2(arg/2)) and
        // wpi = sin(arg), instead of calling sin and cos again.
        for (int j = 1; j <= n; j++)
        {
            arg = TWOPI * ( (t[j] - tavg) * pnow);
            wpr[j] = -2.0 * Math.pow(Math.sin(0.5 * arg), 2.0);
            wpi[j] = Math.sin(arg);
            wr[j] = Math.cos(arg);
            wi[j] = wpi[j];
        }

        // fill data points
        px = new double[nout + 1];
        py = new double[nout + 1];

        for (int i = 1; i <= nout; i++)
        {
            px[i] = pnow;
            sumsh = 0.0;
            sumc = 0.0;
            for (int j = 1; j <= n; j++)
            {
                c = wr[j];
                s = wi[j];
                sumsh += s * c;
                sumc += (c - s) * (c + s);
            }
            // The time offset wtau makes the shifted sine and cosine sums independent, as the Lomb
            // periodogram requires for uneven sampling.
            wtau = 0.5 * Math.atan2(2.0 * sumsh, sumc);
            swtau = Math.sin(wtau);
            cwtau = Math.cos(wtau);
            sums = 0.0;
            sumsy = 0.0;
            sumcy = 0.0;
            sumc = 0.0;
            for (int j = 1; j <= n; j++)
            {
                s = wi[j];
                c = wr[j];
                ss = s * cwtau - c * swtau;
                cc = c * cwtau + s * swtau;
                sums += ss * ss;
                sumc += cc * cc;
                yy = y[j] - ave;
                sumsy += yy * ss;
                sumcy += yy * cc;
                // wtemp keeps the old cosine because wr[j] is overwritten before wi[j] is updated.
                wtemp = wr[j];
                wr[j] = wtemp * wpr[j] - wi[j] * wpi[j] + wr[j];
                wi[j] = wi[j] * wpr[j] + wtemp * wpi[j] + wi[j];
            }
            // Power is normalised by the residual variance.
            py[i] = 0.5 * (sumcy * sumcy / sumc + sumsy * sumsy / sums) / var;
            pnow += 1.0 / (ofac * tdif);
        }

        double[] freq = new double[nout];
        double[] power = new double[nout];

        // Results are shifted to 0-based arrays; ">=" makes the last of equal maxima the reported
        // peak.
        for (int i=0;i<nout;i++)
        {
          freq[i] = px[i+1];
          power[i] = py[i+1];
            if (power[i] >= pymax)
            {
                pymax = power[i];
                jmax = i;
            }
        }

        // Calculate minimum significance level
        double expy = Math.exp(-pymax);
        // n * hifac equals 2M, so the significance formula depends on the number of frequencies
        // searched, not on the point count.
        double exponent = n * hifac;
        double minSignificanceLevel =  1.0 - Math.pow(1.0 - expy, exponent);
        // Very small significance values are replaced by 1e-11.
        if (minSignificanceLevel < 1.0e-10)
        {
            minSignificanceLevel = 1.0e-11;
        }
        double maxP = pymax;
        double maxSignificanceLevel = 0.05;
        double minP = -Math.log(1.0 - Math.pow(1.0 - maxSignificanceLevel, 1.0 / (hifac * n)));

        PowerSpectralDensityData psd = new PowerSpectralDensityData();
        psd.setNumData(nout);
        psd.setFrequency(freq);
        psd.setPower(power);
        psd.setIndexForMaxPower(jmax);
        psd.setMinSignificanceLevel(minSignificanceLevel);

        // Peak selection runs only when the strongest power is beyond that 5% level.
        if (maxP > minP)
        {
            // Fifty evenly spaced levels from maxP down to minP; maxP 20 and minP 10.2 give steps
            // of 0.2.
            int pSegments = 50;
            double[] p = new double[pSegments];
            p[0] = maxP;
            double delP = (maxP - minP) / (pSegments - 1.0);
            for (int i = 1; i < pSegments; i++)
            {
                p[i] = p[i - 1] - delP;
            }

            // For each level, every contiguous run of powers above it contributes the index of its
            // highest power, one peak per run. Level 0 equals the maximum power and requires a
            // strictly larger value, so it is always empty, while level 1 always holds at least
            // the strongest peak.
            List<Integer>[] frequencyIndexList = new ArrayList[pSegments];
            for (int i = 0; i < pSegments; i++)
            {
                frequencyIndexList[i] = new ArrayList<Integer>();
                for (int j = 0; j < nout; j++)
                {
                    if (power[j] > p[i])
                    {
                        double maxPower = power[j];
                        int idxMaxPower = j;
                        int count;
                        for (count = 1; j + count < nout; count++)
                        {
                            if (power[j + count] > p[i])
                            {
                                if (power[j + count] > maxPower)
                                {
                                    maxPower = power[j + count];
                                    idxMaxPower = j + count;
                                }
                            }
                            else
                            {
                                break;
                            }
                        }
                        frequencyIndexList[i].add(idxMaxPower);
                        // j is moved to the first index not above the level; the loop's own j++
                        // then skips that index, which cannot start a run.
                        j += count;
                    }
                }
            }

            // Peaks from each level are carried down to the next if not already present, so every
            // level lists all peaks found at it or any higher level.
            for (int i = 1; i < pSegments; i++)
            {
                for (int j = 0; j < frequencyIndexList[i - 1].size(); j++)
                {
                    boolean found = false;
                    for (int k = 0; k < frequencyIndexList[i].size(); k++)
                    {
                        if (frequencyIndexList[i].get(k).intValue() == frequencyIndexList[i - 1].get(j).intValue())
                        {
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                    {
                        frequencyIndexList[i].add(frequencyIndexList[i - 1].get(j));
                    }
                }
            }

            // Chose the power levels of frequencies

            // Find the first p level that has at least maxDesiredFreq frequencies
            // If there's no such level, use the level with the most frequencies.
            int maxIndex = 0;
            // The scan stops at the first level that sets a new highest count of at least
            // maxDesiredFreq; otherwise it ends at the first level with the highest count.
            int maxNumFreq = frequencyIndexList[0].size();
            for (int i = 1; i < pSegments; i++)
            {
                if (frequencyIndexList[i].size() > maxNumFreq)
                {
                    maxNumFreq = frequencyIndexList[i].size();
                    maxIndex = i;
                    if (maxNumFreq >= maxDesiredFreq) break;
                }
            }

            int numFreq = frequencyIndexList[maxIndex].size();
            double[] powers = new double[numFreq];
            for (int k=0; k<numFreq; k++)
            {
            	int idx = frequencyIndexList[maxIndex].get(k);
            	powers[k] = psd.getPower()[idx];
            }
            Arrays.sort(powers);
            int maxCount = numFreq < maxDesiredFreq ? numFreq : maxDesiredFreq;
            List<Integer> desiredFreqIndexList = new ArrayList<Integer>();
            // The weakest power among the strongest maxCount peaks; sorted powers [1, 2, 5, 9]
            // with maxDesiredFreq 3 give 2.
            double smallestDesiredPower = powers[numFreq - maxCount];

            double collectionInterval = getEstimatedCollectionInterval(t, 1);
            logger.debug("Estimated collection interval = " + collectionInterval);

            // Peaks are visited from strongest down and matched back to their index by equal
            // power. A period is kept only if at least three cycles fit in the span and it covers
            // at least three collection intervals: for 30 days and 300 s, periods from 900 s to 10
            // days.
            for (int l = numFreq - 1; l >= numFreq - maxCount; l--)
            {
            	for (int k=0; k<numFreq; k++)
            	{
            		int idx = frequencyIndexList[maxIndex].get(k);
            		if (psd.getPower()[idx] == powers[l])
            		{
            			double period = 1.0 / psd.getFrequency()[idx];
                        if (period <= tdif / 3.0 && period >= 3 * collectionInterval)
                        {
                        	desiredFreqIndexList.add(idx);
                        }
                        else
                        {
                         logger.debug("Skipping cyclical component with period = " + period);
                        }
            			break;
            		}
            	}
            }

            // Select all the frequencies that are > 5% of the first frequency from the frequencies that have a desired power.
            List<Integer> finalFreqIndexList = new ArrayList<Integer>();
            for (int i = 0; i < desiredFreqIndexList.size(); i++)
            {
                int idx = desiredFreqIndexList.get(i);
                // desiredFreqIndexList is ordered by falling power, so entry 0 is the strongest
                // kept peak; with that at 40, a peak of 1.5 (3.75%) is dropped.
                if (psd.getPower()[idx] / psd.getPower()[desiredFreqIndexList.get(0)] > 0.05)
                {
                    finalFreqIndexList.add(idx);
                }
            }

            double smallestPowerSigLevel = 1.0 - Math.pow(1.0 - Math.exp(-smallestDesiredPower), exponent);
            psd.setRelevantFrequenciesIndexList(finalFreqIndexList);
            psd.setOptimalSignificanceLevel(smallestPowerSigLevel);
        }
        return psd;
    }

    private static double getEstimatedCollectionInterval(double[] t, int offset)
    {
    	// Used when fewer than two samples follow the offset.
    	double defaultCollectionInterval = 5 * 60.0; //seconds
    	int n = t.length - offset;
    	if (n < 2)
    	{
    		return defaultCollectionInterval;
    	}
    	double[] diffs = new double[n - 1];
    	for (int i = 0; i < n - 1; i++)
    	{
    		diffs[i] = t[i + offset + 1] - t[i + offset];
    	}
    	Arrays.sort(diffs);
    	// Median gap between consecutive samples, taking the upper middle for an even count; gaps
    	// [60, 300, 300, 600] give 300.
    	double estimate = diffs[diffs.length / 2];
    	return estimate;
    }

    private static PeriodDecompositionData getPeriodDecomposition(double[] originalValues, double[] t, int n, PowerSpectralDensityData psd)
    {
        // The input is copied because each fitted wave is subtracted from y before the next
        // frequency is fitted.
        double[] y = Arrays.copyOf(originalValues, originalValues.length);
        if (psd != null && psd.getRelevantFrequenciesIndexList().size() > 0)
        {
            int numFreq = psd.getRelevantFrequenciesIndexList().size();
            PeriodDecompositionData pdd = new PeriodDecompositionData(numFreq);
            double pi2 = 2.0 * Math.PI;

            // Initialize b to the average value of the time series data.
            pdd.setB(Statistics.mean(y, 1, n+1), 0);
            for (int i = 1; i < numFreq; i++)
            {
              pdd.setB(0, i);
            }
            double w, alpha1, alpha2, delta1, delta2, B, s, c, A, cycleStartTime;
            int i, j, kbar;
            double phi, tau;
            for (i = 0; i < numFreq; i++)
            {
                // The chosen frequencies are turned into angular frequencies, in the same order as
                // the relevant index list, i.e. from strongest down.
                w = pi2 * psd.getFrequency()[psd.getRelevantFrequenciesIndexList().get(i)];
                pdd.setW(w, i);
                alpha1 = 0;
                alpha2 = 0;
                delta1 = 0;
                delta2 = 0;
                B = pdd.getB()[i];

                for (j = 1; j < n + 1; j++)
                {
                    s = Math.sin(pdd.getW()[i] * t[j]);
                    c = Math.cos(pdd.getW()[i] * t[j]);
                    alpha1 += (y[j] - B)* s;
                    alpha2 += (y[j] - B) * c;
                    delta1 += Math.sin(2.0 * pdd.getW()[i] * t[j]);
                    delta2 += Math.cos(2.0 * pdd.getW()[i] * t[j]);
                }
                alpha1 = alpha1 / n;
                alpha2 = alpha2 / n;
                delta1 = delta1 / n;
                delta2 = delta2 / n;

                // Phase and amplitude of A sin(wt + phi) come in closed form from the averaged
                // sine and cosine sums; atan limits phi to between -pi/2 and pi/2.
                tau = (alpha1 * delta1 + alpha2 * (delta2 - 1)) / (alpha2 * delta1 - alpha1 * (delta2 + 1));
                phi = Math.atan(tau);
                pdd.setPhi(phi, i);
                A = (2 * (Math.cos(phi) * alpha1 + Math.sin(phi) * alpha2)) /
                        (1 - Math.sin(2 * phi) * delta2 + Math.cos(2 * phi) * delta1);
                pdd.setA(A, i);
                for (j = 1; j < n + 1; j++)
                {
                    // The fitted wave plus offset is removed so the next frequency is fitted on
                    // what remains.
                    y[j] -= A * Math.sin(w * t[j] + phi)  + B;
                }

                // With phi in that range, 0.75 + phi / (2 pi) + 0.5 lies between 1.0 and 1.5, so
                // kbar is 1.
                kbar = (int)(0.75 + phi * 0.5 / Math.PI + 0.5);
                if (kbar < 1)
                {
                    kbar = 1;
                }
                // This is the time at which w t + phi equals pi/2, i.e. where the sine peaks; phi
                // 0 with a daily period gives 21600 s.
                cycleStartTime = ((2.0 * (kbar - 1) + 0.5) * Math.PI - phi) / w;
                pdd.setCycleStartTime(cycleStartTime, i);
            }

            return pdd;
        }

        return null;
    }
    /**
     * removes datapoints equal to specified value from {@link DataPointList}
     *
     * @param dpList
     * @param excludeValue
     * @return
     */
    public static DataPointList excludeDataPointsByValue(DataPointList dpList, double excludeValue)
    {
        // Null or empty input is returned as is.
        if (dpList == null || dpList.length() == 0)
        {
            return dpList;
        }
        double[] values = dpList.getValues();
        long[] times = dpList.getTimeStamps();
        int count = 0;
        for (int i = 0; i < values.length; i++)
        {
            // Exact == comparison; a NaN excludeValue never matches, so the same list is returned.
            if (values[i] == excludeValue)
            {
                count++;
            }
        }
        // With nothing to remove, the original instance is returned, not a copy.
        if (count == 0)
        {
            return dpList;
        }
        int newSize = values.length - count;
        long[] tmpTimes = new long[newSize];
        double[] tmpValues = new double[newSize];

        // If every point matched, a new empty list is returned; otherwise the remaining points
        // keep their order.
        if (newSize > 0)
        {
            for (int i = 0, j = 0; i < values.length; i++)
            {
                if (values[i] != excludeValue)
                {
                    tmpValues[j] = values[i];
                    tmpTimes[j] = times[i];
                    j++;
                }
            }
        }
        return new DataPointList(tmpTimes, tmpValues);

    }
}
