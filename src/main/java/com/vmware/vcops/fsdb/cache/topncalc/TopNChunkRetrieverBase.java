package com.vmware.vcops.fsdb.cache.topncalc;

import com.galvarex.alive.FSDB.FSDBAccessor;
import com.galvarex.alive.FSDB.FSDBException;
import com.galvarex.alive.FSDB.MetricDataReturn;
import com.vmware.vcops.analytics.retriever.topn.TopNDataContainer;
import com.vmware.vcops.fsdb.DataChunkReceiver;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.result.TopNAnalysisResult;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Base class for retriever which calculates and gets TopN data
 */
public abstract class TopNChunkRetrieverBase implements DataChunkReceiver {

    /**
     * The data needed to be implemented for concrete class.
     * The calculated value should be obtained from the result.
     * @return value calculators keyed by resource ID
     */
    protected abstract Map<Integer, ? extends IValueCalculator> getResult();

    /**
     * Convert MetricDataReturn got from FSDB to the data needed to get calculated value.
     * One class should be implemented for each type.
     * @param resourceId resource ID
     * @param mdr MetricDataReturn got from FSDB
     */
    protected abstract void calculateOnNextChunk(int resourceId, MetricDataReturn mdr);

    /**
     * Template method to calculate and get TopN data
     * @param fsdbAcc to call FSDB and get the data
     * @param attrId metric id
     * @param resourceIds resources to be queried
     * @param container the data expected to be got
     * @param resources to fill the resource for data in container
     * @param startTime data start time
     * @param endTime data end time
     * @throws FSDBException if reading the data from FSDB fails
     */
    public final void calculateAndGetValues(FSDBAccessor fsdbAcc, long attrId, long[] resourceIds,
                                         TopNDataContainer container, Map<Integer, ResourceKeyUuid> resources, long startTime,long endTime) throws FSDBException {
          // Chunks come back through onNextChunk, which fills the subclass's map. getResult is
          // read right after this call, so every chunk must have been delivered before it returns.
          fsdbAcc.getMetricDataByChunk(this, attrId, resourceIds, startTime, endTime);
          Map<Integer, ? extends IValueCalculator> resourceStepVals = getResult();

          // Adds one result per resource that produced at least one chunk. Resources with no data
          // get no entry in the container.
          for(Iterator<? extends Entry<Integer, ? extends IValueCalculator>> itr = resourceStepVals.entrySet().iterator();itr.hasNext();) {
              Entry<Integer, ? extends IValueCalculator> entry = itr.next();
              // A resource ID missing from resources gives a null key in the result.
              ResourceKeyUuid resourceKeyUuid = resources.get(entry.getKey());
              IValueCalculator valueCalc = entry.getValue();
              TopNAnalysisResult.AnalysisValue analysisValue = new TopNAnalysisResult.AnalysisValue(resourceKeyUuid, valueCalc.calculateValue());
              container.addAnalysisResult(analysisValue);
          }
    }

    @Override
    public boolean onNextChunk(long attrId, MetricDataReturn mdr) {
        // The first argument is taken as the resource ID, and the int cast keeps only its low 32
        // bits.
        calculateOnNextChunk((int) attrId, mdr);
        return true;
    }

}
