package com.galvarex.alive.common.dt.plugins;

import com.galvarex.alive.common.dt.DTSubtype;
import com.galvarex.alive.common.dt.DTType;
import com.galvarex.alive.common.dt.dtobject.DTObject;

/**
 * A DT plugin (an analytics engine): loaded at run time from the jars of DT_PLUGINS_HOME, it
 * calculates the DT object of one metric from its history. The controller gives each plugin an
 * id, which the DT objects it makes carry as their engine id.
 */
public abstract class PluginBase {

    private Integer id;

    /** the key that names the plugin, unique among the plugins */
    public abstract String getKey();

    public abstract DTType getType();

    /** the data the plugin is made for; null for any */
    public abstract DTSubtype getSubtype();

    public abstract PluginLocalizedNames getLocalizedNames();

    /** the DT object of the metric, or null when its history gives none */
    public abstract DTObject calculateDT(PluginParam param);

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
