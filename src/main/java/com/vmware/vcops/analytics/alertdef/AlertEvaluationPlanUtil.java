/*
 * Holds two small serializable value types used by evaluation plans: ResourceKind, a map key
 * pairing an adapter kind with a resource kind, and CorrelationInfo, the per-kind bucket of
 * symptom references and instance flags that AlertEvaluationPlan fills.
 */
package com.vmware.vcops.analytics.alertdef;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

public class AlertEvaluationPlanUtil {

    private final static Logger logger = Logger.getLogger(AlertEvaluationPlanUtil.class);

    public static class ResourceKind implements Serializable {
        private static final long serialVersionUID = 2823730507801514752L;
        private final String adapterKind;
        private final String resourceKind;
        public ResourceKind(String adapterKind, String resourceKind) {
            super();
            this.adapterKind = adapterKind;
            this.resourceKind = resourceKind;
        }
        public String getAdapterKind() {
            return adapterKind;
        }
        public String getResourceKind() {
            return resourceKind;
        }
        /**
         * Hashes both strings with the fixed seeds 57 and 97, so instances equal under equals
         * share a hash.
         */
        @Override
        public int hashCode() {
            HashCodeBuilder builder = new HashCodeBuilder(57,97);
            builder.append(adapterKind);
            builder.append(resourceKind);
            return builder.toHashCode();
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof ResourceKind)) {
                return false;
            }

            // Both kinds must be non-null and equal; an instance with a null kind equals only
            // itself, so as a map key each such instance is its own entry.
            ResourceKind rhs = (ResourceKind) obj;
            return (adapterKind != null && adapterKind.equals(rhs.adapterKind)
                    && resourceKind != null && resourceKind.equals(rhs.resourceKind));
        }
        @Override
        public String toString() {
            return "ResourceKind [adapterKind=" + adapterKind
                    + ", resourceKind=" + resourceKind + "]";
        }
    }

    /**
     * The set and map are stored as passed and filled after construction by
     * AlertEvaluationPlan.createOperand; instanceCorrelation maps a metric group string to whether
     * all of its conditions are instanced.
     */
    public static class CorrelationInfo implements Serializable {
        private static final long serialVersionUID = 3548843427969172104L;
        private final Set<SymptomRefWrapper> symptomRefs;
        private final Map<String, Boolean> instanceCorrelation;
        public CorrelationInfo(Set<SymptomRefWrapper> symptomRefs,
                Map<String, Boolean> instanceCorrelation) {
            super();
            this.symptomRefs = symptomRefs;
            this.instanceCorrelation = instanceCorrelation;
        }
        public Map<String, Boolean> getInstanceCorrelation() {
            return instanceCorrelation;
        }
        public Set<SymptomRefWrapper> getSymptomRefs() {
            return symptomRefs;
        }
    }
}
