/*
 * Reduces a list of capacity results to one integer score from 0 to 100. Results are first trimmed
 * by getEarliestBreachDates, then their days until breach are averaged using weights from
 * getWeights, picked by each result's weight class. That average is mapped through getScore's
 * exponential curve. getScore is also used for each result's contribution during trimming. Larger
 * day counts score nearer 100, and an empty trimmed list scores exactly 100.
 */
package com.galvarex.analytics.vm;

import com.galvarex.analytics.AnalyticsConfiguration;
import com.galvarex.analytics.dataobject.CapacityResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Class that helps in getting an overall risk score
 * for the result of several capacity regression and impact
 * analysis.
 *
 */
public class CapacityRiskScore {

    private final static Logger logger;

    static {
        logger = Logger.getLogger(CapacityRiskScore.class);
    }

    /**
     *
     * @param results - List of CapacityResult objects
     * @param config - configuration object
     * @return an overall risk score as int
     */
    public static int getCapacityRiskScore(List<CapacityResult> results,
            AnalyticsConfiguration config) {
        if (results == null) {
            throw new IllegalArgumentException("Results should not be null");
        }
        if (config == null) {
            throw new IllegalArgumentException("AnalyticsConfig should not be null");
        }

        List<CapacityResult> resultsToConsider = getEarliestBreachDates(results, config);
        // Also reached when the first sorted result breaches beyond 365 days including
        // procurement.
        if (resultsToConsider.size() == 0) {
            return 100;
        }

        double tbar = getWeightedAverage(resultsToConsider, config);
        int result = getScore(tbar, config);

       return result;
    }

    private static List<CapacityResult> getEarliestBreachDates(
            List<CapacityResult> results, AnalyticsConfiguration config) {
        // keeps the earliest results until their summed contribution to the score exceeds 75
        logger.debug(results.size() + " Capacity results to consider");
        // Sorts a copy in CapacityResult's natural order, so the caller's list is neither
        // reordered nor truncated.
        List<CapacityResult> result = new ArrayList<CapacityResult>(results);
        Collections.sort(result);

        int count = 0;
        int scoreSum = 0;
        for (CapacityResult capacityResult : result) {
            // only consider breaches within 365 days, procurement time included
            if(capacityResult.getDaysUntil()+capacityResult.getProcurementDays() > 365){
                break;
            }
            // A result adds 100 minus its score. With sensitivity 0.95, 30 days scores 40 and adds
            // 60. A second such result brings the sum to 120, which is over 75, so two are kept.
            // The result that crosses 75 is itself counted.
            scoreSum += (100 - getScore(capacityResult.getDaysUntil(), config));
            count++;
            if(scoreSum > 75){
                break;
            }
        }
        if(result.size()>count){
            // Clearing the sub-list removes every result from the first one not counted onward.
            result.subList(count, result.size()).clear();
        }

        logger.debug(result.size() + " Capacity results kept");
        return result;
    }

    private static double getWeightedAverage(List<CapacityResult> resultsToConsider, AnalyticsConfiguration config) {
        double[] weights = getWeights(config);
        double weightedTime = 0.0;
        double weightsum    = 0.0;

        for (CapacityResult result : resultsToConsider) {
            // Weights must be 1 to 3, selecting weights[0] to weights[2]; any other value indexes
            // outside the array.
            int w = result.getWeight() - 1;
            weightedTime += result.getDaysUntil() * weights[w];
            weightsum += weights[w];
        }
        logger.debug(String.format("weightedTime: %f  weightedSum: %f", weightedTime, weightsum));
        if (weightsum == 0.0) {
            // no weights, so no average can be taken
            return 0.0;
        }
        return weightedTime/weightsum;
    }


    /**
     * The three weights are 1, wbar and wbar² divided by their sum, so they always add up to 1.
     * With wbar 1.5 the divisor is 4.75, giving about 0.211, 0.316 and 0.474.
     */
    private static double[] getWeights(AnalyticsConfiguration config) {
        double wbar = config.getCapacityWeightFactor();
        if (wbar < 1.0) {
            logger.warn("Capacity Weight Factor of "+ wbar
                    +" is invalid. It must be >= 1.0, using default value of 1.5");
            wbar = 1.5;
        }
        double wbarSquare = wbar * wbar;
        double divisor = wbarSquare + wbar + 1.0;
        double[] weights = new double[3];
        weights[0] = 1.0 / divisor;
        weights[1] = wbar / divisor;
        weights[2] = wbarSquare / divisor;
        logger.info(String.format("wbar:%f  w1:%f w2:%f w3:%f", wbar, weights[0], weights[1], weights[2]));
        return weights;
    }


    /**
     * The decay rate runs from 0.15 at sensitivity 0 down to 0.01 at sensitivity 1. At 0.95 it is
     * 0.15 − 0.133 = 0.017, so a tbar of 30 gives 100 × (1 − e^−0.51) ≈ 39.95, returned as 40. A
     * tbar of 0 gives 0.
     */
    private static int getScore(double tbar, AnalyticsConfiguration config) {
        double s = config.getCapacitySensitivity();
        if (s < 0 || s > 1) {
            logger.warn((("Capacity Sensitivity of "+ s
                    +" is invalid. It must be between 0 and 1, using default value of 0.95")));
            s = 0.95;
        }
        final double vmin = 0.01;
        final double vmax = 0.15;
        final double vdif = vmax-vmin;

        // risk = 100 * (1 - e^(-(vmax - s * (vmax - vmin)) * tbar))
        double exponent = -1.0 * (vmax - s * vdif) * tbar;
        double tmp = Math.pow(Math.E, exponent);

        double risk = 100.0 * (1.0 - tmp);
        logger.debug(String.format("tbar: %f  s: %f  risk: %f", tbar, s, risk));
       return (int)Math.round(risk);
    }
}
