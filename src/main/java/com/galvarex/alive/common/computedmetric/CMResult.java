package com.galvarex.alive.common.computedmetric;

/**
 * The result of a formula: a number or, for a formula that combines points, the points.
 */
public class CMResult {

    public enum ResultType {
        number,
        pointArray
    }

    private final Double number;
    private final CMCallback.PointArray pointArray;

    CMResult(Double number) {
        this.number = number;
        this.pointArray = null;
    }

    CMResult(CMCallback.PointArray pointArray) {
        this.number = null;
        this.pointArray = pointArray;
    }

    public ResultType getType() {
        return number != null ? ResultType.number : ResultType.pointArray;
    }

    /** the number, null for points */
    public Double getNumber() {
        return number;
    }

    /** the points, null for a number */
    public CMCallback.PointArray getPointArray() {
        return pointArray;
    }

    @Override
    public String toString() {
        return number != null ? number.toString() : String.valueOf(pointArray);
    }
}
