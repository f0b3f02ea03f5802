/*
 * List of CheckInfo results that adds nothing to ArrayList beyond a fixed serialization id.
 */
package com.galvarex.alive.FSDB;

import java.util.ArrayList;

public class CheckInfoList extends ArrayList<CheckInfo> {

    private static final long serialVersionUID = -6871920637750528284L;

    public CheckInfoList(){

    }

}
