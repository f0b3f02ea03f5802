/*
 * STAND-IN for a dynamic-threshold engine (a DT plugin), which can't be had here. It is loaded as
 * the node loads such a plugin, from DT_PLUGINS_HOME, and makes the band of a metric from the
 * history it is given: the mean plus and minus three standard deviations of the values, one slot
 * a day. It serves metrics of any data shape except the alarm-count noise.
 */
package com.galvarex.alive.common.dt.plugins.stddev;

import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.alive.common.dt.DTSubtype;
import com.galvarex.alive.common.dt.DTType;
import com.galvarex.alive.common.dt.dtobject.DTObject;
import com.galvarex.alive.common.dt.plugins.PluginBase;
import com.galvarex.alive.common.dt.plugins.PluginLocalizedNames;
import com.galvarex.alive.common.dt.plugins.PluginParam;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class StdDevDTPlugin extends PluginBase {

    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    @Override
    public String getKey() {
        return "stddev";
    }

    @Override
    public DTType getType() {
        return DTType.dt;
    }

    @Override
    public DTSubtype getSubtype() {
        return null;
    }

    @Override
    public PluginLocalizedNames getLocalizedNames() {
        return new PluginLocalizedNames(Collections.singletonMap("en", "Mean and three standard deviations"));
    }

    @Override
    public DTObject calculateDT(PluginParam param) {
        DataPointList history = param.getDataPointList();
        double sum = 0;
        double squares = 0;
        int count = 0;
        for (double value : history.getValues()) {
            if (!Double.isNaN(value)) {
                sum += value;
                squares += value * value;
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        double mean = sum / count;
        double deviation = Math.sqrt(Math.max(0, squares / count - mean * mean));
        long start = history.getMinTimeStamp() / DAY * DAY;
        return new DTObject(param.getResourceId(), param.getAttrKeyId(), DTType.dt, start, history.getMaxTimeStamp(), DAY,
                new double[] { mean - 3 * deviation }, new double[] { mean + 3 * deviation });
    }
}
