/*
 * Collects decomposition items, one per resource id and attribute key id, into a list. Callers
 * fill the list through addDecompositionItem and read it back live through getDecompositionItems.
 * merge appends the other result's items after this one's, so two items for the same resource and
 * attribute are both kept, in merge order. Each item is a mutable bean whose boxed and object
 * fields stay null until a setter is called.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.dataobject.CycledDataPointList;
import com.galvarex.alive.common.dataobject.DataPointList;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The decomposition of metrics' data: per metric, the rolled-up points and, when it could be
 * predicted, the prediction and when it breaches the threshold.
 */
public class MetricDataDecompositionResult extends PlatformResult {

    private static final long serialVersionUID = 2599104338250734926L;

    /**
     * Final and created with the result, so it is never null, even on the error constructor.
     * getDecompositionItems hands back this same list, so changes made through it show up in the
     * result.
     */
    private final List<MetricDataDecompositionItem> decompositionItems = new ArrayList<MetricDataDecompositionItem>();

    public MetricDataDecompositionResult() {
    }

    public MetricDataDecompositionResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public List<MetricDataDecompositionItem> getDecompositionItems() {
        return decompositionItems;
    }

    public void addDecompositionItem(MetricDataDecompositionItem item) {
        decompositionItems.add(item);
    }

    /**
     * Only a result of this same class contributes items; results of any other type still reach
     * super.merge.
     */
    @Override
    public void merge(PlatformResult other) {
        if (other instanceof MetricDataDecompositionResult) {
            decompositionItems.addAll(((MetricDataDecompositionResult) other).decompositionItems);
        }
        super.merge(other);
    }

    public static class MetricDataDecompositionItem implements Serializable {

        private static final long serialVersionUID = -4263119906013316207L;

        private int resourceId;

        private int attributeKeyId;

        /**
         * Stored and returned as the same object, not copied.
         */
        private DataPointList originalPoints;

        /**
         * Boxed, so null means no breach time was set for this item.
         */
        private Long breachTime;

        private CycledDataPointList predictedItems;

        /**
         * Boxed like breachTime, so null stands for an item whose predictable component was never
         * set.
         */
        private Double predictableComponent;

        public int getResourceId() {
            return resourceId;
        }

        public void setResourceId(int resourceId) {
            this.resourceId = resourceId;
        }

        public int getAttributeKeyId() {
            return attributeKeyId;
        }

        public void setAttributeKeyId(int attributeKeyId) {
            this.attributeKeyId = attributeKeyId;
        }

        public DataPointList getOriginalPoints() {
            return originalPoints;
        }

        public void setOriginalPoints(DataPointList originalPoints) {
            this.originalPoints = originalPoints;
        }

        public Long getBreachTime() {
            return breachTime;
        }

        public void setBreachTime(Long breachTime) {
            this.breachTime = breachTime;
        }

        public CycledDataPointList getPredictedItems() {
            return predictedItems;
        }

        public void setPredictedItems(CycledDataPointList predictedItems) {
            this.predictedItems = predictedItems;
        }

        public Double getPredictableComponent() {
            return predictableComponent;
        }

        public void setPredictableComponent(Double predictableComponent) {
            this.predictableComponent = predictableComponent;
        }
    }
}
