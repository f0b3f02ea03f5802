/*
 * ArrayList of HddInfo entries that adds only a fixed serialization id.
 */
package com.galvarex.alive.FSDB;

import java.util.ArrayList;

public class HddInfoList extends ArrayList<HddInfo>{

    private static final long serialVersionUID = 4453806015367561656L;

    public HddInfoList(){

    }

}
