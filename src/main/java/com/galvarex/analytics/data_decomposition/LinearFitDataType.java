package com.galvarex.analytics.data_decomposition;

/**
 * The result of a least-squares line fit y = a + b*x: intercept a, slope b, correlation r and
 * residual deviation sigma, with the x range fitted and whether x was scaled or taken as a log.
 */
public class LinearFitDataType {

    private double a;
    private double b;
    private double r;
    private double sigma;
    private double minX;
    private double maxX;
    private boolean scaled;
    private boolean logorithmic;

    public double getA() {
        return a;
    }

    public void setA(double a) {
        this.a = a;
    }

    public double getB() {
        return b;
    }

    public void setB(double b) {
        this.b = b;
    }

    public double getR() {
        return r;
    }

    public void setR(double r) {
        this.r = r;
    }

    public void setSigma(double sigma) {
        this.sigma = sigma;
    }

    public void setMinX(double minX) {
        this.minX = minX;
    }

    public void setMaxX(double maxX) {
        this.maxX = maxX;
    }

    public void setScaled(boolean scaled) {
        this.scaled = scaled;
    }

    public void setLogorithmic(boolean logorithmic) {
        this.logorithmic = logorithmic;
    }

    @Override
    public String toString() {
        return String.format("a: %f, b: %f, r: %f, sigma: %f, x: [%f, %f]%s%s", a, b, r, sigma, minX, maxX,
                scaled ? ", scaled" : "", logorithmic ? ", logarithmic" : "");
    }
}
