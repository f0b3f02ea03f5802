package com.galvarex.alive.common.dt.plugins;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The names of a DT plugin by locale (such as "en"), as the controller records them with the
 * plugin's id.
 */
public class PluginLocalizedNames implements Serializable {

    private static final long serialVersionUID = 3092875416224300196L;

    private final Map<String, String> names = new HashMap<String, String>();

    public PluginLocalizedNames(Map<String, String> names) {
        this.names.putAll(names);
    }

    public Map<String, String> getNames() {
        return names;
    }
}
