/*
 * Holds the comparison symptom checkers for one metric, split into instanced and non-instanced
 * groups stored as arrays. The setters copy the given lists into new arrays. markMetricReceived
 * and markMetricOutdated pass a received or outdated notice to every checker, starting with the
 * instanced group.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;

import java.io.Serializable;
import java.util.List;

class MetricState implements Serializable {

    private ComparisonSymptomChecker[] instancedCheckers;
    private ComparisonSymptomChecker[] nonInstancedCheckers;

    /**
     * Returns the stored array itself rather than a copy.
     */
    public ComparisonSymptomChecker[] getInstancedCheckers() {
        return instancedCheckers;
    }

    /**
     * A null list stores null rather than an empty array, and the mark methods skip a null group,
     * so both forms mean no checkers. Later changes to the passed list are not seen, because
     * toArray fills a new array.
     */
    void setInstancedCheckers( List<ComparisonSymptomChecker> instancedCheckers ) {
        if ( instancedCheckers == null ) {
            this.instancedCheckers = null;
            return;
        }
        this.instancedCheckers = (ComparisonSymptomChecker[])instancedCheckers.toArray( new ComparisonSymptomChecker[instancedCheckers.size()] );
    }

    ComparisonSymptomChecker[] getNonInstancedCheckers() {
        return nonInstancedCheckers;
    }

    void setNonInstancedCheckers( List<ComparisonSymptomChecker> nonInstancedCheckers ) {
        if ( nonInstancedCheckers == null) {
            this.nonInstancedCheckers = null;
            return;
        }
        this.nonInstancedCheckers = (ComparisonSymptomChecker[])nonInstancedCheckers.toArray( new ComparisonSymptomChecker[nonInstancedCheckers.size()] );
    }

    /**
     * Passes metricId and originalMetric unchanged to each checker; when both groups are null,
     * nothing happens.
     */
    void markMetricReceived( Integer metricId, MetricKey originalMetric) {
        if ( instancedCheckers != null ) {
            for ( ComparisonSymptomChecker checker : instancedCheckers ) {
                checker.markOrCreateOnMetricReceived( metricId, originalMetric );
            }
        }

        if ( nonInstancedCheckers != null ) {
            for ( ComparisonSymptomChecker checker : nonInstancedCheckers ) {
                checker.markOrCreateOnMetricReceived( metricId, originalMetric );
            }
        }
    }

    void markMetricOutdated( Integer metricId, MetricKey originalMetric) {
        if ( instancedCheckers != null ) {
            for ( ComparisonSymptomChecker checker : instancedCheckers ) {
                checker.markOnMetricOutdated( metricId, originalMetric );
            }
        }

        if ( nonInstancedCheckers != null ) {
            for ( ComparisonSymptomChecker checker : nonInstancedCheckers ) {
                checker.markOnMetricOutdated( metricId, originalMetric );
            }
        }
    }
}
