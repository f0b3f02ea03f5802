package com.galvarex.alive.common.dt;

import java.util.ArrayList;
import java.util.Collection;

import com.galvarex.alive.common.dt.dtobject.DTObject;

/**
 * The DT objects of one resource, calculated with data up to the same time (dtTime; no reader
 * asks for it, each object holds its own end time).
 */
public class DTObjectList extends ArrayList<DTObject> {

    private static final long serialVersionUID = -6530224960172831449L;

    public DTObjectList(long dtTime, Collection<DTObject> dtObjects) {
        super(dtObjects);
    }
}
