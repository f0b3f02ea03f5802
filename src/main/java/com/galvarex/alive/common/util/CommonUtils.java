package com.galvarex.alive.common.util;

import com.galvarex.alive.common.PlatformConstants;
import com.galvarex.alive.common.adapter3.MetricKey;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Static helpers shared by analytics and FSDB.
 */
public final class CommonUtils {

    private static final Logger logger = Logger.getLogger(CommonUtils.class);

    /** elements that getStringContentForCollection(Collection) writes before it cuts the text short */
    private static final int MAX_LOGGED_ELEMENTS = 50;

    /** instance name prefix of the metric that aggregates all instances of an instanced metric */
    private static final String AGGREGATE_INSTANCE_PREFIX = "aggregate";

    private static final String DEFAULT_LANGUAGE = "en";

    private CommonUtils() {
    }

    /**
     * The FSDB metric id of an attribute of a resource: the resource id in the high 32 bits and the
     * attribute key id in the low 32 bits. FSDB data type bits may be or-ed into it.
     */
    public static long convertToMetricId(int resourceId, int attributeKeyId) {
        return ((long) resourceId << 32) | (attributeKeyId & 0xFFFFFFFFL);
    }

    /**
     * The resource id of a metric id, without its data type bits.
     */
    public static int getResourceId(long metricId) {
        return (int) ((metricId & ~PlatformConstants.FSDB_DATA_TYPE_BITMASK) >>> 32);
    }

    /**
     * The attribute key id of a metric id, without its data type bits.
     */
    public static int getAttributeKeyId(long metricId) {
        return (int) (metricId & ~PlatformConstants.FSDB_DATA_TYPE_BITMASK & 0xFFFFFFFFL);
    }

    /**
     * Maps a badge score (0..100) to a criticality: 4 critical, 3 immediate, 2 warning, 1 normal,
     * 0 unknown for a negative score. Health and efficiency are good when high, risk when low. A
     * score on a threshold (25, 50, 75) takes the worse state, as the badge thresholds do.
     */
    public static int convertScoreToCriticality(double score, boolean isRisk) {
        if (score < 0) {
            return 0;
        }
        double badness = isRisk ? score : 100 - score;
        if (badness >= 75) {
            return 4;
        } else if (badness >= 50) {
            return 3;
        } else if (badness >= 25) {
            return 2;
        }
        return 1;
    }

    /**
     * True for an instanced metric whose instance stands for the aggregate of all instances.
     */
    public static boolean isAggregateInstance(MetricKey metricKey) {
        for (MetricKey.Node node : metricKey.getNodes()) {
            if (node.instName != null && node.instName.toLowerCase(Locale.ENGLISH).startsWith(AGGREGATE_INSTANCE_PREFIX)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The address of this host, or the loopback address when the host name does not resolve.
     */
    public static InetAddress getIpAddress() {
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            logger.warn("Cannot resolve the local host address: " + e.getMessage());
            return InetAddress.getLoopbackAddress();
        }
    }

    /**
     * Rejects a timestamp that is not a positive time in milliseconds.
     */
    public static void validateTimestamp(long timestamp) {
        if (timestamp <= 0) {
            throw new IllegalArgumentException("Invalid timestamp " + timestamp);
        }
    }

    /**
     * The languages to look localized texts up in, best first: the default locale, its language,
     * then English.
     */
    public static String[] getFallbackLocaleLanguages() {
        Locale locale = Locale.getDefault();
        Set<String> languages = new LinkedHashSet<String>();
        if (!locale.getCountry().isEmpty()) {
            languages.add(locale.getLanguage() + "_" + locale.getCountry());
        }
        if (!locale.getLanguage().isEmpty()) {
            languages.add(locale.getLanguage());
        }
        languages.add(DEFAULT_LANGUAGE);
        return languages.toArray(new String[languages.size()]);
    }

    public static String getStringContentForCollection(Collection<?> collection) {
        return getStringContentForCollection(collection, MAX_LOGGED_ELEMENTS);
    }

    /**
     * "[a, b, c]" with at most maxElements elements; the rest is counted, not listed.
     */
    public static String getStringContentForCollection(Collection<?> collection, int maxElements) {
        if (collection == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        Iterator<?> it = collection.iterator();
        for (int i = 0; i < maxElements && it.hasNext(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(it.next());
        }
        if (collection.size() > maxElements) {
            sb.append(", ... ").append(collection.size() - maxElements).append(" more");
        }
        return sb.append(']').toString();
    }

    /**
     * "keyLabel1 valueLabel[..]; keyLabel2 valueLabel[..]" for a map of collections.
     */
    public static <K, V extends Collection<?>> String getStringContentForMapKeyToCollection(Map<K, V> map,
            String keyLabel, String valueLabel) {
        if (map == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(keyLabel).append(entry.getKey()).append(' ').append(valueLabel)
                    .append(getStringContentForCollection(entry.getValue()));
        }
        return sb.toString();
    }

    public static long[] convertFromLongCollectionToArray(Collection<Long> collection) {
        long[] result = new long[collection.size()];
        int i = 0;
        for (Long value : collection) {
            result[i++] = value;
        }
        return result;
    }

    public static int[] convertFromIntegerCollectionToArray(Collection<Integer> collection) {
        int[] result = new int[collection.size()];
        int i = 0;
        for (Integer value : collection) {
            result[i++] = value;
        }
        return result;
    }

    public static double[] convertFromDoubleCollectionToArray(Collection<Double> collection) {
        double[] result = new double[collection.size()];
        int i = 0;
        for (Double value : collection) {
            result[i++] = value;
        }
        return result;
    }
}
