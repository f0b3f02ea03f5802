package com.galvarex.alive.common.dataobject;

/**
 * A dynamic threshold object that also measures the noise of its metric: the current noise level and the
 * largest and median noise seen.
 */
public interface NoiseDTObjectInterface {

    double getNoise();

    double getMax();

    double getMedian();
}
