package com.galvarex.alive.common.adapter3;

import java.util.HashMap;

/**
 * Status lists by resource id.
 */
public class ResourceStatusMap extends HashMap<Integer, ResourceStatusList> {

    private static final long serialVersionUID = -8212930473329018147L;
}
