package com.galvarex.alive.common.dt;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.alive.common.dt.dtobject.DTObject;
import com.galvarex.alive.common.dt.plugins.PluginBase;
import com.galvarex.alive.common.dt.plugins.PluginParam;

/**
 * Runs the registered DT plugins over the history of a metric into its DT object. The plugin is
 * the engine that calculated the metric's last DT object where it is still registered, else the
 * first plugin made for the metric's data: noise plugins for noise, else a DT plugin of the
 * metric's subtype, else one made for any data.
 */
public class DTCalculator {

    private static final Logger logger = Logger.getLogger(DTCalculator.class);

    private final Collection<PluginBase> plugins;
    private final DTCalcConfig config;
    private final DTPluginStatistics statistics;

    public DTCalculator(Collection<PluginBase> plugins, DTCalcConfig config, DTPluginStatistics statistics) {
        this.plugins = plugins;
        this.config = config;
        this.statistics = statistics;
    }

    /**
     * Calculates the DT object of the metric from dpList and adds it to dtObjects, with the past
     * violation sizes of dpListAbnormality (may be null) as its abnormality.
     *
     * @return false when no plugin fits or the plugin gave no object
     */
    public boolean calculateDTObject(int resourceId, int attrKeyId, DTMetricInfo metricInfo, DataPointList dpList,
            DataPointList dpListAbnormality, List<DTObject> dtObjects, long dtEndTime) {
        PluginBase plugin = choosePlugin(metricInfo);
        if (plugin == null) {
            logger.debug("No DT plugin for resource " + resourceId + ", attr key " + attrKeyId + ", subtype " + metricInfo.subtype);
            return false;
        }
        long start = System.currentTimeMillis();
        DTObject dtObject = null;
        try {
            dtObject = run(plugin, new PluginParam(resourceId, attrKeyId, dpList.getDataForTimeRange(Long.MIN_VALUE, dtEndTime),
                    config.dtCalcTimeout));
        } catch (Exception e) {
            logger.warn("DT plugin " + plugin.getKey() + " failed for resource " + resourceId + ", attr key " + attrKeyId + ": " + e, e);
        }
        statistics.update(plugin.getId(), dtObject != null, System.currentTimeMillis() - start);
        if (dtObject == null) {
            return false;
        }
        dtObject.setEngineId(plugin.getId());
        if (dpListAbnormality != null) {
            dtObject.setAbnormalityObject(new DTObject.Abnormality(dpListAbnormality.getValues()));
        }
        dtObjects.add(dtObject);
        return true;
    }

    private PluginBase choosePlugin(DTMetricInfo metricInfo) {
        DTType type = metricInfo.subtype == DTSubtype.noise ? DTType.noise : DTType.dt;
        PluginBase anyData = null;
        for (PluginBase plugin : plugins) {
            if (metricInfo.engineId != null && metricInfo.engineId.equals(plugin.getId()) && plugin.getType() == type) {
                return plugin;
            }
        }
        for (PluginBase plugin : plugins) {
            if (plugin.getType() != type) {
                continue;
            }
            if (plugin.getSubtype() == metricInfo.subtype) {
                return plugin;
            }
            if (plugin.getSubtype() == null && anyData == null) {
                anyData = plugin;
            }
        }
        return anyData;
    }

    /** Runs the plugin, within the configured time where there is one. */
    private DTObject run(final PluginBase plugin, final PluginParam param) throws Exception {
        if (param.getTimeout() <= 0) {
            return plugin.calculateDT(param);
        }
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<DTObject> future = executor.submit(new Callable<DTObject>() {
                @Override
                public DTObject call() {
                    return plugin.calculateDT(param);
                }
            });
            return future.get(param.getTimeout(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            logger.warn("DT plugin " + plugin.getKey() + " took more than " + param.getTimeout() + " ms for attr key "
                    + param.getAttrKeyId());
            return null;
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        } finally {
            executor.shutdownNow();
        }
    }
}
