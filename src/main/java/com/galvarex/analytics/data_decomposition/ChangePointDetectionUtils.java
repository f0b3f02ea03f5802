package com.galvarex.analytics.data_decomposition;

import java.util.Arrays;

import org.apache.commons.math3.linear.SingularMatrixException;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

public class ChangePointDetectionUtils {
    /**
     * Fits y = c0 + c1*x + c2*x^2 by ordinary least squares and returns {c0, c1, c2}. The
     * intercept comes from the column of ones built below.
     */
    private static double[] quadraticRegression(double[] x, double[] y) {
        OLSMultipleLinearRegression mlRegression = new OLSMultipleLinearRegression();
        int n = x.length;
        double[][] x2 = new double[n][3];
        for (int i = 0; i < n; ++i) {
            x2[i][0] = 1.0;
            x2[i][1] = x[i];
            x2[i][2] = x[i]*x[i];
        }

        // The column of ones already supplies the intercept, so the library's own intercept is
        // turned off. Leaving it on would add a second constant column.
        mlRegression.setNoIntercept(true);
        mlRegression.newSampleData(y, x2);
        return mlRegression.estimateRegressionParameters();
    }

    private static double calculateQuadraticRegressionR2(double[] x, double[] y) {
        // Three coefficients need at least four points to leave any residual freedom, so shorter
        // input is scored as a perfect fit.
        if(x.length < 4)
            return 1.0;

        //The regression fails on a singular matrix
        double[] coefficients;
        try {
            coefficients = quadraticRegression(x, y);
        } catch(SingularMatrixException e) {
            //Ignore exception and return 0
            return 0.0;
        }

        double[] estimated = new double[x.length];
        for(int i=0;i < x.length;++i) {
            estimated[i] = coefficients[0] + coefficients[1]*x[i] + coefficients[2]*x[i]*x[i];
        }

        return Statistics.adjustedCoefficientOfDetermination(y, estimated, 0, 3);
    }

    /**
     * Scores a change point at index by the adjusted R^2 of a quadratic fit
     * of the data from index to the end.
     */
    private static double getChangePointScore(double[] x, double[] y, int index, int indexOffset) {
        int n = x.length;
        
        // Only the tail from index to the end is scored. For example, index 40 with n 100 fits 60
        // points.
        double afterCP = calculateQuadraticRegressionR2(
            Arrays.copyOfRange(x, index, n),
            Arrays.copyOfRange(y, index, n));
        
        return afterCP;
    }

    /**
     * White test score: adjusted R^2 of a quadratic fit of the squared residuals
     * of the linear fit against the fitted values.
     */
    public static double calculateWhite(double[] x, double[] y, LinearFitDataType linearFit, int indexOffset) {
        // Entries below indexOffset stay 0.0 and are left out of the regression at the end.
        int n = x.length;
        double[] u2 = new double[n];
        double[] yHat = new double[n];
        for(int i=indexOffset;i < n;++i) {
            yHat[i] = x[i]*linearFit.getB() + linearFit.getA();
            double u = y[i] - yHat[i];
            u2[i] = u*u;
        }

        double v = Statistics.variance(u2, indexOffset, n);
        if(v < 1.0E-8) //optimization - if data is very small, it practically causes problems in regression
            return 0.0;
            
        double white = calculateQuadraticRegressionR2(
            Arrays.copyOfRange(yHat, indexOffset, n),
            Arrays.copyOfRange(u2, indexOffset, n));
        return white;
    }

    /**
     * Returns the index where the residuals change pattern, or null when there is no room before
     * minDuration, y is nearly constant, the White score is below minWhiteScore, or the best score
     * is below minAcceptableR2. x must be sorted ascending from indexOffset.
     */
    public static Integer detectChangePoint(double[] x, double[] y, double minAcceptableR2,
        double minWhiteScore, int checkSteps, int indexOffset, double minDuration) {
        LinearFitDataType linearFit = Statistics.linearFit(x, y, indexOffset, false);

        int n = x.length;
        double maxCutTime = x[x.length - 1] - minDuration;
        // binarySearch needs x ascending. A negative result encodes the insertion point, so
        // maxCutIndex becomes the first index with x >= maxCutTime. For example, x {0,10,20,30}
        // with minDuration 15 gives maxCutTime 15 and index 2.
        int maxCutIndex = Arrays.binarySearch(x, indexOffset, n, maxCutTime);
        if(maxCutIndex < 0) {
            maxCutIndex = -(maxCutIndex + 1);
        }
        if(maxCutIndex <= indexOffset)
            return null;

        double v = Statistics.variance(y, indexOffset, maxCutIndex);
        if(v < 1.0E-5) //optimization - if data is very small, it practically causes problems in regression
            return null;

        double[] u2 = new double[n];
        double[] yHat = new double[n];
        int maxIndex = indexOffset;
        for(int i=indexOffset;i < n;++i) {
            yHat[i] = x[i]*linearFit.getB() + linearFit.getA();
            double u = y[i] - yHat[i];
            u2[i] = u*u;
            // Tracks the largest squared residual before maxCutIndex. The strict > keeps the
            // earliest index on ties.
            if(u2[i] > u2[maxIndex] && i < maxCutIndex) {
                maxIndex = i;
            }
        }

        double white = calculateQuadraticRegressionR2(
            Arrays.copyOfRange(yHat, indexOffset, n),
            Arrays.copyOfRange(u2, indexOffset, n));
        if(white < minWhiteScore)
            return null;

        double bestScore = Double.NEGATIVE_INFINITY;
        int bestIndex = indexOffset;

        // The residual peak is tried only when it lies more than 10 points past indexOffset.
        if(maxIndex > indexOffset + 10) {
            double score = getChangePointScore(yHat, u2, maxIndex, indexOffset);
            if(score > bestScore) {
                bestScore = score;
                bestIndex = maxIndex;
            }
        }

        // i runs from 1 to checkSteps-1, so neither end is tried. For example, indexOffset 0,
        // maxCutIndex 100 and checkSteps 10 give 10, 20, ... 90.
        if(n > checkSteps*10) {
            for(int i=1;i < checkSteps;++i) {
                //Check in equal step increments
                int changeIndex = indexOffset + (int)((maxCutIndex - indexOffset)*i/(double)checkSteps);

                double score = getChangePointScore(yHat, u2, changeIndex, indexOffset);
                if(score > bestScore) {
                    bestScore = score;
                    bestIndex = changeIndex;
                }
            }
        }

        // If no candidate was tried, bestScore is still negative infinity and null is returned.
        if(bestScore >= minAcceptableR2)
            return bestIndex;
        return null;
    }
}
