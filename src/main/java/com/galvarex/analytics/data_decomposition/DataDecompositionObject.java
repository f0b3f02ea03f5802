/*
 * Holds a fitted combination of functions of time, measured in seconds from the data start, and
 * uses it to forecast one metric. getPredictableComponent returns null when no valid fit exists,
 * and every method that calls it skips or passes through such points. fillFutureValues walks
 * forward in fixed windows after the data end, sampling predictions, keeping thinned display
 * points and recording the first window whose share of samples past a fixed threshold exceeds a
 * probability, then attaches ±2 residual standard deviation bands. getDateOfFutureBreach runs a
 * similar window walk in which a second object's prediction is the threshold, and both values are
 * shifted by offsets summed from time-keyed maps. Other methods score fit quality, scan for future
 * extremes and map a breach date to a capacity percent.
 */
package com.galvarex.analytics.data_decomposition;

import com.galvarex.alive.common.dataobject.CycledDataPointList;
import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.alive.common.dataobject.MetricValueUnitType;
import com.galvarex.alive.common.util.DataDecomposerParameters;
import com.galvarex.analytics.data_decomposition.functions.Function;
import com.galvarex.analytics.data_decomposition.functions.SimpleLinearCombination;
import com.vmware.vcops.platform.api.model.statistics.ThresholdBreachResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class DataDecompositionObject
{
    private static Logger logger = Logger.getLogger(DataDecompositionObject.class);
    
	/**
	 * Starts as an empty combination, so hasFit stays false and every prediction is null until
	 * functions are added.
	 */
	private SimpleLinearCombination functionCombination;
	/**
	 * Only stored and returned here; none of the calculations in this class read these bounds.
	 */
	private Double minMetricValue = Double.MAX_VALUE;
	private Double maxMetricValue = Double.MIN_VALUE;
	private Double intervalOffset = 0.0;
	private double rSquared = 0.0;
	
	public DataDecompositionObject() {
	    functionCombination = new SimpleLinearCombination(Collections.<Function>emptyList());
	}
	
	public boolean hasFit() {
	    return functionCombination.isValid();
	}
	
	/**
	 * Add a new function to the combination
	 * @param f
	 */
	public void addFunction(Function f) {
	    functionCombination.addFunction(f);
	}

	public SimpleLinearCombination getFunctionCombination() {
	    return functionCombination;
	}

	public Double getMinMetricValue() {
        return minMetricValue;
    }
	
	public void setMinMetricValue(Double minMetricValue) {
        this.minMetricValue = minMetricValue;
    }
	
    public Double getMaxMetricValue() {
        return maxMetricValue;
    }

    public void setMaxMetricValue(Double maxMetricValue) {
        this.maxMetricValue = maxMetricValue;
    }
    
    /**
     * Get the residual at time, e.g. the difference between fitting function and passed in value.
     * @param time time in seconds from 0-time.
     * @param y the real metric value at the specified time
     */
	public double getResidualComponent(double time, double y)
	{
	    // With no valid fit, y is returned unchanged, so the residual is the whole value.
	    Double pred = getPredictableComponent(time);
	    if(pred != null)
	        return y - getPredictableComponent(time);
	    return y;
	}
	
	/**
	 * Get the prediction component at time
	 * @param time time in seconds from 0-time.
	 */
	public Double getPredictableComponent(double time)
	{
	    Double pred = null;
	    // A null result means "no prediction", which callers treat as a point to skip.
	    if (functionCombination.isValid()) {
	        pred = functionCombination.apply(time);
	    }
		return pred;
	}
	
	/**
	 * Get the fraction of data that functions can predict from total data
	 * @return the fraction of data, between 0 and 1
	 */
	public double getFractionPredictable(List<Double> relTime, double[] value)
	{
	    double en = 0.0;
	    double ep = 0.0;
	    
	    //Get avg value
	    double avgVal = 0.0;
	    // The mean runs over every point, including those with no prediction, so value must hold
	    // at least relTime.size() entries.
	    for(int i=0;i < relTime.size();++i) {
	        avgVal += value[i];
	    }
	    avgVal /= relTime.size();
	    
	    for(int i=0;i < relTime.size();++i) {
	        Double pred = getPredictableComponent(relTime.get(i));
	        if(pred != null) {
    	        double res = value[i] - pred;
    	        ep += res*res;
    	        en += Math.pow(value[i] - avgVal, 2);
	        }
	    }
	    
	    // The result is 1 - sqrt(SSres/SStot) over the predicted points; e.g. ep 25 and en 100
	    // give 1 - 0.5 = 0.5. If en is 0 (constant data or no predictions) the fraction defaults
	    // to 1.0.
	    double p = 1.0;
	    if(en != 0.0) {
	        p = 1.0 - Math.sqrt(ep/en);
	        
	        //Clamp at 0
	        if(p < 0.0)
	            p = 0.0;
	    }
	    
	    return p;
	}
	
	/**
	 * Fill out future metric values using the predictable component.
	 * The predicted values (up to the breach if StopOnBreach is set, otherwise up to
	 * maxDaysForCapacity days) are stored in dr.
	 * @return false if the original data covers no time span, otherwise true
	 */
	public boolean fillFutureValues(DecompositionResult dr, Long startDate, Long endDate,
	    double hardThresh, boolean isUpperHT, int windowTimeHours, 
	    double desiredProbability, DataDecomposerParameters parameters,
	    DataPointList originalDpl, int cycledDataPointsDistance, int maxDaysForCapacity)
	{
	    long[] originalTimeStamps = originalDpl.getTimeStamps();
	    int numDataPoints = originalTimeStamps.length;
        // Requires at least one timestamp; the first and last points set the span used for the
        // point density.
        long dataStartTime = originalTimeStamps[0];
        long dataEndTime = originalTimeStamps[numDataPoints - 1];
	    
        // The forecast starts 300000 ms (five minutes) after the last data point.
        long startTime = dataEndTime + 300000;
        double maxSecondsToLookAhead = maxDaysForCapacity*24.0*3600.0;
        double windowTimeSeconds = windowTimeHours*3600.0;
        long windowTimeMiliSec = (long)(windowTimeSeconds * 1000.0);
        long currentTime = startTime;
        double breachProbability = 0.0;

        if (dataEndTime == dataStartTime)
        {
            return false;
        }

        // Keeps the historical sampling density within each window; e.g. 1000 points over 10 days
        // (864,000,000 ms) with a 24 h window give 1000*86,400,000/864,000,000 = 100 points, so
        // timeSecIncrement is 86400/100 = 864 s. The minimum of 1 keeps the division below from
        // being by zero.
        int pointsPerWindow = Math.max(1, (int)(((double)numDataPoints*windowTimeMiliSec)/(dataEndTime - dataStartTime)));
        double timeSecIncrement = windowTimeSeconds / pointsPerWindow;

        List<Long> timestamps = new ArrayList<Long>();
        List<Double> values = new ArrayList<Double>();
        SimpleDateFormat sdf = new SimpleDateFormat("dd:MM - hh:mm");
        Double minData = Double.MAX_VALUE, maxData = -Double.MAX_VALUE;
        Long minDataTime = null, maxDataTime = null;
        boolean breached = false;
        long cycledDataPointsDistanceMilisec = cycledDataPointsDistance * 60L * 1000L;
        long lastIncludedPointTime = 0;
        // Stops once the window start is maxDaysForCapacity days past the data end, unless a
        // breach with stop-on-breach ends it sooner.
        while ((currentTime - dataEndTime)*0.001 < maxSecondsToLookAhead)
        {
            // Determine the probability that the threshold is breached
            // during the window [currentTime, windowEndTime].
        	long windowEndTime = currentTime + windowTimeMiliSec;
            logger.debug("CurrentTime = " + sdf.format(new Date(currentTime)));
            
            // Breach will only be calculated for future periods.
			if (currentTime >= endDate)
            {
                // Function time is counted from the data start, so a forecast point five minutes
                // past the end maps to span + 300 s.
                double timeSeconds = (currentTime - dataStartTime)*0.001;
                int count = 0;
        		for (int i = 0; i < pointsPerWindow; i++)
                {                       
                    long t = currentTime + (long)(i * timeSecIncrement*1000);
                    logger.debug("t == " + sdf.format(new Date(t)));
					// Samples that fall before endDate inside the first qualifying window are
					// neither counted nor stored.
					if (t >= endDate)
                    {
                        Double func = getPredictableComponent(timeSeconds);
                        if (func != null)
                        {
                            // Threshold counting uses the raw prediction, before it is clamped to
                            // the yMin and yMax range below.
                            if(isUpperHT) {
                                if (func > hardThresh)
                                {
                                    count++;
                                }
                            } else {
                                if (func < hardThresh)
                                {
                                    count++;
                                }
                            }
                            
                            if (func > parameters.getyMax())
                    		{
                    			func = parameters.getyMax();
                    		}
                    		
                    		if (func < parameters.getyMin())
                    		{
                    			func = parameters.getyMin();
                    		}
                    		
                    		// Save all points for display
                    		// save min and max values for scaling
                    		if (t - lastIncludedPointTime >= cycledDataPointsDistanceMilisec) {
                    		    if (func > maxData)
                                {
                                    maxData = func;
                                    maxDataTime = t;
                                }
                                if (func < minData)
                                {
                                    minData = func;
                                    minDataTime = t;
                                }
                    		    
                        		// A point is recorded only when at least cycledDataPointsDistance
                        		// minutes have passed since the last recorded one; because
                        		// lastIncludedPointTime starts at 0, the first eligible sample is
                        		// always kept, and min and max are tracked only over recorded
                        		// points.
                        		lastIncludedPointTime = t;
                                timestamps.add(t);
                                values.add(func);
                            }
                    		timeSeconds += timeSecIncrement; // Only increment if f is valid            
                        }
                     }
				} // for i

                // The share of the window's samples past the threshold; e.g. 60 of 100 gives 0.6.
                breachProbability = (double)count/pointsPerWindow;
                //if breachProbability is greater than some input and if
                //we need to get all the values for display purpose.
				if ((!breached) && (breachProbability > desiredProbability) && (currentTime > endDate))
                {
                    // Only the first window whose share strictly exceeds desiredProbability and
                    // that starts strictly after endDate sets the breach time.
                    logger.info("Breach time = " + sdf.format(new Date(currentTime)));
                    dr.setBreachTime(currentTime);
                    breached = true;
                    if (parameters.isStopOnBreach())
                    {
                    	// Leaving here means the predicted list ends with the breaching window.
                    	break;
                    }
                }
            } // if currentTime >= endDate

        	currentTime = windowEndTime;
        }

        // The extremes are clamped once more so the bands below never pass the configured range.
        if (maxData > parameters.getyMax())
        {
            maxData = parameters.getyMax();
        }

        if (minData < parameters.getyMin())
        {
            minData = parameters.getyMin();
        }

        // The returned list reuses the decomposition data and end time already held in dr.
        CycledDataPointList fValues = new CycledDataPointList(timestamps, values);
        fValues.setDecompositionData(dr.getDecompositionData());
        fValues.setEndTime(dr.getDataEndTime());
        fValues.setMinDataTime(minDataTime);
        fValues.setMinData(minData);
        fValues.setMaxDataTime(maxDataTime);
        fValues.setMaxData(maxData);
        dr.setPredictedItems(fValues);
        
        // The bands are clamped to the clamped minimum and maximum of the recorded predictions.
        setConfidenceInterval(originalDpl, fValues, minData, maxData);
        
        return true;
	} // calculate predicted values
	
	/**
	 * Get the future value range, where the metric will be at highest and lowest in the future.
	 */
    public FutureValuesObject getFutureValueRange(long dataStartTime, long dataEndTime, int numDataPoints,
        int maxDaysToLookAhead, double minMetricValue, double maxMetricValue) {
        double maxSecondsToLookAhead = maxDaysToLookAhead*24.0*3600.0;
        // One evaluation per historical spacing; e.g. 10 days of data with 1000 points gives 864
        // s, and 30 days of look-ahead then gives 2,592,000/864 = 3000 evaluations.
        double secondsPerPoint = ((double)(dataEndTime - dataStartTime))*0.001 / (double)numDataPoints;
        int numEvaluations = (int)(maxSecondsToLookAhead / secondsPerPoint);
        double timeSeconds = (dataEndTime - dataStartTime)*0.001 + secondsPerPoint;
        
        long bestUpperDate = dataStartTime + (long)(timeSeconds*1000);
        // Needs a valid fit: a null prediction fails when unboxed to double. The scan starts one
        // spacing past the data end.
        double bestUpperValue = getPredictableComponent(timeSeconds);
        long bestLowerDate = bestUpperDate;
        double bestLowerValue = bestUpperValue;
        for(int i=0;i < numEvaluations;++i) {
            timeSeconds += secondsPerPoint;
            
            double func = getPredictableComponent(timeSeconds);
            
            if(func > bestUpperValue) {
                bestUpperDate = dataStartTime + (long)(timeSeconds*1000);
                bestUpperValue = func;
            }
            
            if(func < bestLowerValue) {
                bestLowerDate = dataStartTime + (long)(timeSeconds*1000);
                bestLowerValue = func;
            }
        }
        
        // Clamping changes only the values; the dates stay those of the unclamped extremes.
        if(bestUpperValue > maxMetricValue) {
            bestUpperValue = maxMetricValue;
        }
        
        if(bestLowerValue < minMetricValue) {
            bestLowerValue = minMetricValue;
        }
        
        return new FutureValuesObject(bestUpperDate, bestUpperValue, bestLowerDate, bestLowerValue);
    }
	
    public double[][] getConfidenceInterval(List<Double> relTime, double[] value, double[] futureValues, double lowerMin, double upperMax) {
        double ep = 0.0;
        
        for(int i=0;i < relTime.size();++i) {
            Double pred = getPredictableComponent(relTime.get(i));
            if(pred != null) {
                double res = value[i] - pred;
                ep += res*res;
            }
        }
        
        // Residual standard deviation with n-1 in the denominator; points with no prediction add
        // nothing to ep but still count in n. E.g. ep 36 over 10 points gives sqrt(4) = 2, so the
        // band is ±4.
        double resStdDev = Math.sqrt(ep / (relTime.size() - 1));
        
        double[][] bounds = new double[futureValues.length][2];
        for(int i=0;i < futureValues.length;++i) {
            // Each band is two standard deviations wide on either side, cut at lowerMin and
            // upperMax.
            bounds[i][0] = Math.max(futureValues[i] - 2*resStdDev, lowerMin);
            bounds[i][1] = Math.min(futureValues[i] + 2*resStdDev, upperMax);
        }   
        
        return bounds;
    }
	
    private void setConfidenceInterval(DataPointList original, DataPointList future,
        double lowerMin, double upperMax)
    {
        long[] originalTimeStamps = original.getTimeStamps();
        double[] originalValues = original.getValues();
        double[] futureValues = future.getValues();
    
        double ep = 0.0;
        
        for(int i=0;i < originalTimeStamps.length;++i) {
            // Original timestamps are turned into seconds from the first sample to match the
            // function's time axis.
            Double pred = getPredictableComponent((originalTimeStamps[i] - originalTimeStamps[0])*0.001);
            if(pred != null)
            {
                double res = originalValues[i] - pred;
                ep += res*res;
            }
        }
        
        double resStdDev = Math.sqrt(ep / (originalTimeStamps.length - 1));
        
        // The threshold arrays must exist before the loop writes into them, so this call has to
        // come first.
        future.createThreshold();
        for(int i=0;i < futureValues.length;++i) {
            future.getMinThresholds()[i] = Math.max(futureValues[i] - 2*resStdDev, lowerMin);
            future.getMaxThresholds()[i] = Math.min(futureValues[i] + 2*resStdDev, upperMax);
        }      
    }
	
	/**
	 * @param thresholdDdo The data object for the threshold.
	 * @return the breach result; when breached, it holds the start of the breaching
	 *         window in milliseconds from 01.01.1970.
	 */
	public ThresholdBreachResult getDateOfFutureBreach(long dataStartTime, long dataEndTime,
            int numDataPoints, DataDecompositionObject thresholdDdo, boolean isUpperHT,
            int windowTimeHours, double desiredProbability, int maxDaysToLookAhead, long breachCheckStartTime) {

	    // Delegates with no offset maps, so no offsets are applied.
	    return getDateOfFutureBreach(dataStartTime, dataEndTime, numDataPoints, thresholdDdo, null, null,
	                isUpperHT, windowTimeHours, desiredProbability, maxDaysToLookAhead, breachCheckStartTime);
	}
	
	/**
     * Get the date of the future breach. The offsets are taken in account when calculating the breach.
     * @param dataStartTime ddo starttime (milisec)
     */
    public ThresholdBreachResult getDateOfFutureBreach(long dataStartTime, long dataEndTime, int numDataPoints,
            DataDecompositionObject thresholdDdo, 
            TreeMap<Long, Map<MetricValueUnitType, Double>> dpOffsets, 
            TreeMap<Long, Map<MetricValueUnitType, Double>> thresholdOffsets, 
            boolean isUpperHT, int windowTimeHours, double desiredProbability,
            int maxDaysToLookAhead, long breachCheckStartTime)
    {
        // A zero time span would divide by zero in the density calculation, and a missing fit on
        // either side leaves nothing to compare.
        if( ( dataEndTime == dataStartTime ) ||
            !hasFit() ||
            !thresholdDdo.hasFit() )
        {
            return new ThresholdBreachResult(null, ThresholdBreachResult.Status.NO_FIT);
        }
        
	    long startTime = dataEndTime + 300000;
	    double maxSecondsToLookAhead = maxDaysToLookAhead*24.0*3600.0;
	    double windowTimeSeconds = windowTimeHours*3600.0;
	    long windowTimeMiliSec = (long)(windowTimeSeconds * 1000.0);
	    // Empty or null maps switch offset handling off entirely.
	    boolean considerThresholdOffsets = (thresholdOffsets != null && thresholdOffsets.size() > 0);
	    boolean considerDpOffsets = (dpOffsets != null && dpOffsets.size() > 0);
        long currentTime = startTime;
        
        // Same density calculation as in fillFutureValues; e.g. 100 samples per 24 h window, each
        // 864 s apart.
        int pointsPerWindow = Math.max(1, (int)((double)numDataPoints*windowTimeMiliSec/(dataEndTime - dataStartTime)));
        double timeSecIncrement = windowTimeSeconds / pointsPerWindow;

        // start processing offsets elements from the one defined for the current time
        double effDpOffset = 0.0;
        double effThresholdOffset = 0.0;
        // The offset stored for the current moment seeds the running totals before any window is
        // scanned.
        if (considerDpOffsets) {
            effDpOffset = updateOffsetForNow(dataStartTime, dataEndTime, this, dpOffsets, effDpOffset);
        }
        if (considerThresholdOffsets) {
            effThresholdOffset = updateOffsetForNow(dataStartTime, dataEndTime, thresholdDdo, thresholdOffsets, effThresholdOffset);
        }
        
        double incWindowStart, incWindowEnd;
	    // Each pass covers one window; the scan ends at maxDaysToLookAhead days past the data end.
	    while ((currentTime - dataEndTime)*0.001 < maxSecondsToLookAhead)
	    {
	        // Determine the probability that the threshold is breached
	        // during the window starting at currentTime.
            incWindowStart = currentTime;
            // The offset sub-window spans one sample step in milliseconds and moves only after a
            // sample that has both predictions.
            incWindowEnd = currentTime + timeSecIncrement*1000;
            
            // It will only be calculated for future periods.
            if (currentTime >= breachCheckStartTime)
            {
	            // Both functions are evaluated at the same seconds-from-start time.
	            double timeSeconds = (currentTime - dataStartTime)*0.001;
	            int count = 0;
	            for (int i = 0; i < pointsPerWindow; i++)
	            {
                    Double func = getPredictableComponent(timeSeconds);
                    Double thresholdFunc = thresholdDdo.getPredictableComponent(timeSeconds);
                    if (func != null && thresholdFunc != null)
                    {
                        // if exists offsets set for time interval incrementing data object
                        if (considerDpOffsets) {
                            // Offsets whose keys fall inside the current sample step are added to
                            // the running totals, so totals keep growing over the scan and never
                            // reset.
                            effDpOffset = updateOffset(dataStartTime, incWindowStart, incWindowEnd, this, dpOffsets, effDpOffset);
                        }
                        if (considerThresholdOffsets) {
                            effThresholdOffset = updateOffset(dataStartTime, incWindowStart, incWindowEnd, thresholdDdo, thresholdOffsets, effThresholdOffset);
                        }
                        
                        // The comparison uses the offset-shifted values for both the metric and
                        // the threshold.
                        func += effDpOffset;
                        thresholdFunc += effThresholdOffset;
                        if(isUpperHT) {
                            if (func > thresholdFunc)
                            {
                                count++;
                            }
                        } else {
                            if (func < thresholdFunc)
                            {
                                count++;
                            }
                        }
                        
                        timeSeconds += timeSecIncrement; // Only increment if f is valid
                        
                        incWindowStart = incWindowEnd;
                        incWindowEnd += timeSecIncrement*1000;
                     }
	            } // for i
	
	            // Unlike fillFutureValues, a share equal to desiredProbability already counts as a
	            // breach, and the window start is returned at once.
	            double breachProbability = (double)count/pointsPerWindow;
	            //if breachProbability is greater than some input
	            if (breachProbability >= desiredProbability)
	            {
	                // call it a breach.
	                return new ThresholdBreachResult(currentTime, ThresholdBreachResult.Status.BREACHED);
	            }
            } // if currentTime >= breachCheckStartTime
            else {
                // Before breachCheckStartTime no samples are checked, but the whole window's
                // offsets are still summed so the totals are current once checking starts.
                if (considerDpOffsets) {
                    effDpOffset = updateOffset(dataStartTime, currentTime, currentTime + windowTimeMiliSec, this, dpOffsets, effDpOffset);
                }
                if (considerThresholdOffsets) {
                    effThresholdOffset = updateOffset(dataStartTime, currentTime, currentTime + windowTimeMiliSec, thresholdDdo, thresholdOffsets, effThresholdOffset);
                }
            }
	        
	        currentTime += windowTimeMiliSec;
	    }
	    
	    // The look-ahead ran out without any window reaching the probability.
	    return new ThresholdBreachResult(null, ThresholdBreachResult.Status.NO_BREACH);
	}
    
    private Double updateOffset(long dataStartTime, double winStartTime, double winEndTime, 
            DataDecompositionObject ddo, 
            TreeMap<Long, Map<MetricValueUnitType, Double>> offsetMap, 
            double effAggOffset) {
        
        // The start is exclusive and the end inclusive, so a key lying on a boundary between
        // adjacent windows is counted once. Window bounds are truncated to long milliseconds.
        NavigableMap<Long, Map<MetricValueUnitType, Double>> offsetsForWindow = offsetMap.subMap(Long.valueOf((long)winStartTime), false, Long.valueOf((long)winEndTime), true);
        for (Long currentOffsetTime: offsetsForWindow.keySet())
        {
            effAggOffset = updateOffsetForTimestamp(dataStartTime, currentOffsetTime.longValue(), false, ddo, offsetMap, effAggOffset);
        }
        
        return effAggOffset;
    }
    
    private Double updateOffsetForNow(long dataStartTime, long nowTimestamp, 
            DataDecompositionObject ddo, TreeMap<Long, Map<MetricValueUnitType, Double>> offsetMap, 
            double effAggOffset) {
        // The current-moment offsets are looked up under a fixed key rather than under the
        // timestamp itself.
        return updateOffsetForTimestamp(dataStartTime, nowTimestamp, true, ddo, offsetMap, effAggOffset);
    }
    
    private Double updateOffsetForTimestamp(long dataStartTime, long timestamp, boolean timeIsNow,
            DataDecompositionObject ddo, 
            TreeMap<Long, Map<MetricValueUnitType, Double>> offsetMap, 
            double effAggOffset) {
        // the offsets for the current time are stored under a fixed key
        long timestampKey = timeIsNow ? 4575762000000L : timestamp;
        
        // No entry for this key leaves the running total unchanged.
        Map<MetricValueUnitType, Double> offsetsForNow = offsetMap.get(timestampKey);
        if (offsetsForNow == null) {
            return effAggOffset;
        }
        
        for (MetricValueUnitType unitType: offsetsForNow.keySet())
        {
            Double currValue = offsetsForNow.get(unitType);
        
            switch (unitType)
            {
                // Absolute offsets are added as they are; a null value is skipped.
                case ABSOLUTE:
                    if (currValue != null) {
                        effAggOffset += currValue.doubleValue();
                    }
                    break;
                case PERCENT:
                    // Percent offsets scale the object's prediction at the offset's own timestamp;
                    // e.g. 10 at a prediction of 200 adds 20. With no prediction, a negative
                    // prediction or a null value they add 0.
                    double currEntryTimtInSec = (timestamp - dataStartTime)*0.001;
                    Double origPredicatedValue = ddo.getPredictableComponent(currEntryTimtInSec);

                    effAggOffset += (currValue!= null && origPredicatedValue != null &&
                               !(origPredicatedValue < 0)) ? 
                                       currValue.doubleValue()*origPredicatedValue.doubleValue()/100 : 0.0;
                    break;
                default:
                    // Any other unit type stops the calculation with an exception.
                    throw new RuntimeException ("Invalid unit type: " + unitType.name());
            }
        }
        return effAggOffset;
    }

	/**
	 * @param breachDate time in milliseconds from 01.01.1970
	 * @param minDayCount day count (from data start) mapped to 0 percent
	 * @param maxDayCount day count (from data start) mapped to 100 percent
	 * @return a value between 0-100 denoting a capacity percent.
	 */
    public int getCapacity(long dataStartTime, long breachDate, int minDayCount, int maxDayCount) {
        //0 percent at minDayCount days, 100 percent at maxDayCount days
        long dayCount = (breachDate - dataStartTime) / 86400000;
        
        //Scale linearly and clamp to [0, 100]
            double capacity = (dayCount - minDayCount)*(100.0/(maxDayCount - minDayCount));
            // E.g. minDayCount 30, maxDayCount 90 and a breach 60 whole days after the start give
            // (60-30)*(100/60) = 50; the day count is truncated to whole days first.
            if(capacity > 100.0)
                capacity = 100;
            if(capacity < 0.0)
                capacity = 0;
        // The cast drops any fraction, so 49.9 becomes 49.
        return (int)capacity;
    }
    
    /**
     * Only stored and returned here; none of the calculations in this class read it.
     */
    public Double getIntervalOffset() {
        return intervalOffset;
    }
    
    public void setIntervalOffset(Double intervalOffset) {
        this.intervalOffset = intervalOffset;
    }
    
    /**
     * Get the adjusted R^2 value for this fit
     */
    public double getrSquared() {
        // Only stored here; this class never computes the value itself.
        return rSquared;
    }
    
    /**
     * Set the adjusted R^2 value for this fit
     */
    public void setrSquared(double rSquared) {
        this.rSquared = rSquared;
    }
}
