package com.vmware.vcops.metrics;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.log4j.Logger;

/**
 * Publishes the MBeans of a component in the platform MBean server: statistics MBeans, and the
 * MBean of the component itself ({@link JmxResource}), whose collect operation gathers its
 * monitoring data. A new MBean replaces one published under the same name.
 */
public final class ComponentMetrics {

    private static final Logger logger = Logger.getLogger(ComponentMetrics.class);

    /** the JMX domain of the component MBeans */
    public static final String RESOURCE_DOMAIN = "com.vmware.vcops.resource";

    /** What the MBean of a component shows. */
    public interface ResourceMBean {
        String getAdapterKind();

        String getResourceKind();

        String getResourceName();

        String getInstanceId();

        List<String> getMetricDomains();

        Serializable collect() throws Exception;
    }

    private ComponentMetrics() {
    }

    /** Publishes a standard MBean under domain:key=value. */
    public static void publishMBean(Object mbean, String domain, String key, String value) {
        try {
            register(mbean, new ObjectName(domain, key, value));
        } catch (JMException e) {
            logger.error("Failed to publish the MBean " + domain + ":" + key + "=" + value, e);
        }
    }

    /**
     * Publishes the MBean of a component under RESOURCE_DOMAIN, named by its resource kind, name
     * and instance and by the extra key properties given (may be null).
     */
    public static void publishResourceMBean(final JmxResource resource, Map<String, String> extraKeys) {
        Hashtable<String, String> keys = new Hashtable<String, String>();
        keys.put("type", ObjectName.quote(resource.getResourceKind()));
        keys.put("name", ObjectName.quote(resource.getResourceName()));
        if (resource.getInstanceId() != null) {
            keys.put("instance", ObjectName.quote(resource.getInstanceId()));
        }
        if (extraKeys != null) {
            for (Map.Entry<String, String> e : extraKeys.entrySet()) {
                keys.put(e.getKey(), ObjectName.quote(e.getValue()));
            }
        }
        ResourceMBean mbean = new ResourceMBean() {
            public String getAdapterKind() {
                return resource.getAdapterKind();
            }

            public String getResourceKind() {
                return resource.getResourceKind();
            }

            public String getResourceName() {
                return resource.getResourceName();
            }

            public String getInstanceId() {
                return resource.getInstanceId();
            }

            public List<String> getMetricDomains() {
                return resource.getMetricDomains();
            }

            public Serializable collect() throws Exception {
                return resource.getCollectCallable() == null ? null : resource.getCollectCallable().call();
            }
        };
        try {
            register(new StandardMBean(mbean, ResourceMBean.class), new ObjectName(RESOURCE_DOMAIN, keys));
        } catch (JMException e) {
            logger.error("Failed to publish the MBean of " + resource.getResourceName(), e);
        }
    }

    private static void register(Object mbean, ObjectName name) throws JMException {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        synchronized (ComponentMetrics.class) {
            if (server.isRegistered(name)) {
                server.unregisterMBean(name);
            }
            server.registerMBean(mbean, name);
        }
    }
}
