/*
 * Immutable description of a component, made through the nested Builder. newBuilder fixes the
 * adapter kind, resource kind and name, optional calls set the instance id, metric domains and
 * collect callable, and build copies the builder's state into a new resource. Because the domain
 * list is copied, a builder can keep being changed or build several resources without affecting
 * those already built. ComponentMetrics reads these getters to name and back the MBean of the
 * component.
 */
package com.vmware.vcops.metrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A component of the product as JMX shows it: its adapter kind, resource kind and name, the
 * instance it runs in, the JMX domains of its metrics and the callable that collects its
 * monitoring data.
 */
public class JmxResource {

    private final String adapterKind;
    private final String resourceKind;
    private final String resourceName;
    /**
     * Stays null unless instanceId is called; ComponentMetrics then leaves the instance key out of
     * the MBean name.
     */
    private final String instanceId;
    private final List<String> metricDomains;
    /**
     * Null unless set; the published MBean's collect then returns null instead of calling it.
     */
    private final Callable<Serializable> collectCallable;

    private JmxResource(Builder builder) {
        this.adapterKind = builder.adapterKind;
        this.resourceKind = builder.resourceKind;
        this.resourceName = builder.resourceName;
        this.instanceId = builder.instanceId;
        // The list is copied and then wrapped, so the getter hands out a read-only list and later
        // addMetricDomain calls on the builder leave this resource unchanged.
        this.metricDomains = Collections.unmodifiableList(new ArrayList<String>(builder.metricDomains));
        this.collectCallable = builder.collectCallable;
    }

    public static Builder newBuilder(String adapterKind, String resourceKind, String resourceName) {
        return new Builder(adapterKind, resourceKind, resourceName);
    }

    public String getAdapterKind() {
        return adapterKind;
    }

    public String getResourceKind() {
        return resourceKind;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public List<String> getMetricDomains() {
        return metricDomains;
    }

    public Callable<Serializable> getCollectCallable() {
        return collectCallable;
    }

    public static class Builder {
        private final String adapterKind;
        private final String resourceKind;
        private final String resourceName;
        private String instanceId;
        private final List<String> metricDomains = new ArrayList<String>();
        private Callable<Serializable> collectCallable;

        private Builder(String adapterKind, String resourceKind, String resourceName) {
            this.adapterKind = adapterKind;
            this.resourceKind = resourceKind;
            this.resourceName = resourceName;
        }

        public Builder instanceId(String instanceId) {
            this.instanceId = instanceId;
            return this;
        }

        public Builder addMetricDomain(String metricDomain) {
            // Domains are kept in the order added, duplicates and nulls included.
            metricDomains.add(metricDomain);
            return this;
        }

        public Builder collectCallable(Callable<Serializable> collectCallable) {
            this.collectCallable = collectCallable;
            return this;
        }

        public JmxResource build() {
            return new JmxResource(this);
        }
    }
}
