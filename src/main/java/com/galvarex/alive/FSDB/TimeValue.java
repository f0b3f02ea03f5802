/*
 * Immutable pair of a long timestamp and a double value. The fixed serialVersionUID keeps
 * serialized instances readable as long as these two fields stay the same.
 */
package com.galvarex.alive.FSDB;

import java.io.Serializable;

public class TimeValue implements Serializable {

    private static final long serialVersionUID = 5680203336410895759L;
    public final long timeStamp;
    public final double value;

    public TimeValue(long timeStamp, double value){
        this.timeStamp = timeStamp;
        this.value = value;
    }

}
