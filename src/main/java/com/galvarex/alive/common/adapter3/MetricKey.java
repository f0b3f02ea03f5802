package com.galvarex.alive.common.adapter3;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Key of a metric or property: a path of nodes, written "group:instance|sub|metric". Each node has a name and
 * may have an instance name after ':'. Two keys are equal when their nodes are; the property flag does not
 * count. Keys are ordered by their text, as the sorted maps of keys need.
 */
public class MetricKey implements Serializable, Comparable<MetricKey> {

    private static final long serialVersionUID = -1930866532412839713L;

    public static final char NODE_SEPARATOR = '|';
    public static final char INSTANCE_SEPARATOR = ':';

    /** one level of the key */
    public static class Node implements Serializable {
        private static final long serialVersionUID = 6474386342718190375L;
        public final String name;
        /** null for a node that is not instanced */
        public final String instName;

        public Node(String name, String instName) {
            this.name = name;
            this.instName = (instName == null || instName.isEmpty()) ? null : instName;
        }

        @Override
        public String toString() {
            return instName == null ? name : name + INSTANCE_SEPARATOR + instName;
        }
    }

    public static class NodeList extends ArrayList<Node> {
        private static final long serialVersionUID = -3546110834285441729L;
    }

    private final NodeList nodes = new NodeList();
    private boolean property;
    private transient String text;

    /** a key whose nodes are the given names, in order */
    public MetricKey(String... names) {
        add(names);
    }

    public MetricKey(boolean property, String... names) {
        this(names);
        this.property = property;
    }

    /**
     * Parses "name[:instance]|name[:instance]...".
     * @return the key, or null for a null or empty text or a node without a name
     */
    public static MetricKey parseMetricKey(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        MetricKey result = new MetricKey();
        int start = 0;
        while (start <= key.length()) {
            int end = key.indexOf(NODE_SEPARATOR, start);
            if (end < 0) {
                end = key.length();
            }
            String node = key.substring(start, end);
            int inst = node.indexOf(INSTANCE_SEPARATOR);
            String name = inst < 0 ? node : node.substring(0, inst);
            if (name.isEmpty()) {
                return null;
            }
            result.nodes.add(new Node(name, inst < 0 ? null : node.substring(inst + 1)));
            start = end + 1;
        }
        return result;
    }

    /** appends one node for each name and returns this key */
    public MetricKey add(String... names) {
        for (String name : names) {
            nodes.add(new Node(name, null));
        }
        text = null;
        return this;
    }

    public NodeList getNodes() {
        return nodes;
    }

    public boolean isProperty() {
        return property;
    }

    public void setProperty(boolean property) {
        this.property = property;
    }

    /** true when any node names an instance */
    public boolean isInstanced() {
        for (Node node : nodes) {
            if (node.instName != null) {
                return true;
            }
        }
        return false;
    }

    /** the full key, instances included */
    public String getMetric() {
        return toString();
    }

    /** the key without its instance names, shared by all instances of the metric */
    public String getAttribute() {
        StringBuilder sb = new StringBuilder();
        for (Node node : nodes) {
            if (sb.length() > 0) {
                sb.append(NODE_SEPARATOR);
            }
            sb.append(node.name);
        }
        return sb.toString();
    }

    /** name of the last node */
    public String getMetricName() {
        return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1).name;
    }

    @Override
    public String toString() {
        String s = text;
        if (s == null) {
            StringBuilder sb = new StringBuilder();
            for (Node node : nodes) {
                if (sb.length() > 0) {
                    sb.append(NODE_SEPARATOR);
                }
                sb.append(node);
            }
            s = sb.toString();
            text = s;
        }
        return s;
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || (obj instanceof MetricKey && toString().equals(obj.toString()));
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public int compareTo(MetricKey other) {
        return toString().compareTo(other.toString());
    }
}
