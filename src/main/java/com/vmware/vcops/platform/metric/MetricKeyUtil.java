package com.vmware.vcops.platform.metric;

import com.galvarex.alive.common.adapter3.MetricKey;

/**
 * Builds and splits metric key texts ("group:instance|sub|metric").
 */
public final class MetricKeyUtil {

    private MetricKeyUtil() {
    }

    /**
     * Puts instance ids into the nodes of a key. The ids are separated by ':' and go to the nodes
     * in order; an empty id leaves its node as it is. For example, "cpu|demand" with "1" gives
     * "cpu:1|demand", and "a|b|c|d" with "::vm1" gives "a|b|c:vm1|d".
     */
    public static String constructMetricKeyFromInstanceIds(String metricKey, String instanceIds) {
        if (instanceIds == null || instanceIds.isEmpty()) {
            return metricKey;
        }
        String[] nodes = metricKey.split("\\" + MetricKey.NODE_SEPARATOR, -1);
        String[] ids = instanceIds.split(String.valueOf(MetricKey.INSTANCE_SEPARATOR), -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < nodes.length; i++) {
            if (i > 0) {
                sb.append(MetricKey.NODE_SEPARATOR);
            }
            sb.append(nodes[i]);
            if (i < ids.length && !ids[i].isEmpty()) {
                sb.append(MetricKey.INSTANCE_SEPARATOR).append(ids[i]);
            }
        }
        return sb.toString();
    }

    /**
     * The 1-based position of the first node of the key that names an instance, or null when none
     * does.
     */
    public static Integer getFirstInstanceNamePosition(MetricKey metricKey) {
        MetricKey.NodeList nodes = metricKey.getNodes();
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).instName != null) {
                return i + 1;
            }
        }
        return null;
    }

    /**
     * The resource group of a key: its nodes, instances included, up to the metric node, which is
     * added too when includeMetric is set. Null for a key of one node with includeMetric unset.
     */
    public static String getResourceGroupStr(MetricKey metricKey, boolean includeMetric) {
        MetricKey.NodeList nodes = metricKey.getNodes();
        int count = includeMetric ? nodes.size() : nodes.size() - 1;
        if (count <= 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(MetricKey.NODE_SEPARATOR);
            }
            sb.append(nodes.get(i));
        }
        return sb.toString();
    }
}
