/*
 * Loads the DT plugins from the packaged folder by pointing DT_PLUGINS_HOME at it only for the
 * load. A DTCalculator is built from the single plugin found and computes a DT object from one day
 * of alternating history. The test checks that the object carries the id given to the plugin as
 * its engine id, that its band around the mean of 50 runs from 20 to 80, and which values it flags
 * as above or below. A metric of the noise subtype is refused and adds no object.
 */
package com.galvarex.alive.common.dt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.alive.common.dataobject.Threshold;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dt.dtobject.DTObject;
import com.galvarex.alive.common.dt.plugins.PluginBase;
import com.galvarex.alive.common.util.PluginLoader;
import com.vmware.vcops.dt.DTWrapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A metric's DT object, calculated by the DT plugin that the node loads from DT_PLUGINS_HOME, and its band. */
class DTCalculatorTest {

    @Test
    void historyGivesBandThatFlagsViolations() {
        // the plugin folder that the build packs, as the settings copy puts it under ALIVE_BASE
        String home = System.getProperty("DT_PLUGINS_HOME");
        // The property is read only during loadPlugins, so the finally block restores the previous
        // value, or clears it if there was none, even when loading throws.
        System.setProperty("DT_PLUGINS_HOME", "target/alive_base/analytics/plugins");
        PluginLoader<PluginBase> loader;
        try {
            loader = DTWrapper.loadPlugins();
        } finally {
            if (home == null) {
                System.clearProperty("DT_PLUGINS_HOME");
            } else {
                System.setProperty("DT_PLUGINS_HOME", home);
            }
        }
        assertEquals(1, loader.getPlugins().size());
        PluginBase plugin = loader.getPlugins().get(0);
        // The id set here and registered in the statistics under the plugin's key reappears as the
        // DT object's engine id.
        plugin.setId(7);
        DTPluginStatistics statistics = new DTPluginStatistics();
        statistics.addPlugin(7, plugin.getKey());
        DTCalculator calculator = new DTCalculator(loader.getPlugins(), new DTCalcConfig(), statistics);

        // a day of history, 40 and 60 by turns: mean 50, standard deviation 10
        long day = 86400000L;
        long[] times = new long[48];
        double[] values = new double[48];
        for (int i = 0; i < times.length; i++) {
            // 48 points, half an hour apart from day 10, cover exactly one day ending before day
            // 11.
            times[i] = 10 * day + i * 1800000L;
            values[i] = i % 2 == 0 ? 40 : 60;
        }
        List<DTObject> dtObjects = new ArrayList<DTObject>();
        // The calculation time, day 11, is the moment right after the history ends.
        assertTrue(calculator.calculateDTObject(101, 5, new DTMetricInfo(null, null), new DataPointList(times, values), null,
                dtObjects, 11 * day));

        DTObject dt = dtObjects.get(0);
        assertEquals(7, dt.getEngineId());
        Threshold band = dt.getValidThreshold(12 * day + 3600000L);
        // 20 and 80 are the mean of 50 minus and plus 30, which is three standard deviations of
        // 10.
        assertEquals(20, band.getMinThreshold(), 1e-9);
        assertEquals(80, band.getMaxThreshold(), 1e-9);
        // 79 lies inside the band, so no event; 95 above and 5 below yield the above and below
        // subclasses.
        assertNull(dt.checkForViolation(12 * day, 79));
        EventBase above = dt.checkForViolation(12 * day, 95);
        assertEquals(DTObject.ABOVE_SUBCLASS, above.getEventSubclass());
        assertEquals(DTObject.BELOW_SUBCLASS, dt.checkForViolation(12 * day, 5).getEventSubclass());

        // a DT plugin does not serve the noise of the alarm count
        assertFalse(calculator.calculateDTObject(101, 6, new DTMetricInfo(DTSubtype.noise, null), new DataPointList(times, values),
                null, dtObjects, 11 * day));
        // The refused calculation left the list as it was, holding only the first object.
        assertEquals(1, dtObjects.size());
    }
}
