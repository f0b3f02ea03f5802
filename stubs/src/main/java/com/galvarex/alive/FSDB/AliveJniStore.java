/*
 * STAND-IN for the FSDB storage engine of the native AliveJNI library, which can't be had. The small
 * JNI library built from stubs/native/AliveJNI.c hands every native call of FSDBAccessor and
 * FSDBUtility to the static method of the same name here. Each series is kept in a file of its own
 * under FSDBHome: <FSDBHome>/<resource id>/<metric id>, the resource id taken from the metric id
 * (CommonUtils.getResourceId); a file holds (timestamp, value) pairs in ascending time. Saved points wait in memory
 * (the resource cache) until the resource's cache is flushed, released or defragmented; reads see
 * both. A start or end time of 0 or less leaves that side of a range open.
 */
package com.galvarex.alive.FSDB;

import com.galvarex.alive.common.util.CommonUtils;
import com.vmware.vcops.fsdb.DataChunkReceiver;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.WeakHashMap;

final class AliveJniStore {

    private static final long HOUR = 3600000L;
    private static final Map<FSDBAccessor, AliveJniStore> stores = new WeakHashMap<FSDBAccessor, AliveJniStore>();

    private final File home;
    /** resource id -> metric id -> points saved and not yet written */
    private final Map<Integer, Map<Long, TreeMap<Long, Double>>> cache = new HashMap<Integer, Map<Long, TreeMap<Long, Double>>>();
    private final Map<Integer, Long> lastSaved = new HashMap<Integer, Long>();
    private int activeMetricsTimeCoverage;
    private int minFreeSpacePercentage;

    private AliveJniStore(File home) {
        this.home = home;
    }

    private static synchronized AliveJniStore of(FSDBAccessor accessor) throws FSDBException {
        AliveJniStore store = stores.get(accessor);
        if (store == null) {
            throw new FSDBException("FSDB directories are not set");
        }
        return store;
    }

    static void setDirectories(FSDBAccessor accessor, String fsdbHome) throws FSDBException {
        File home = new File(fsdbHome);
        if (!home.isDirectory() && !home.mkdirs()) {
            throw new FSDBException("Cannot create FSDB home " + fsdbHome);
        }
        AliveJniStore store = new AliveJniStore(home);
        synchronized (AliveJniStore.class) {
            stores.put(accessor, store);
        }
        updateSettings(accessor);
    }

    static void updateSettings(FSDBAccessor accessor) throws FSDBException {
        AliveJniStore store = of(accessor);
        synchronized (store) {
            store.activeMetricsTimeCoverage = accessor.activeMetricsTimeCoverage;
            store.minFreeSpacePercentage = accessor.minFsdbDriveFreeSpacePercentage;
        }
    }

    static void shutDown(FSDBAccessor accessor) throws FSDBException {
        defragmentCache(accessor);
        synchronized (AliveJniStore.class) {
            stores.remove(accessor);
        }
    }

    static void saveMetricData(FSDBAccessor accessor, long[] metricId, long[] timeStamp, double[] value) throws FSDBException {
        AliveJniStore store = of(accessor);
        if (metricId.length != timeStamp.length || metricId.length != value.length) {
            throw new FSDBException("Metric ids, timestamps and values differ in length");
        }
        if (store.minFreeSpacePercentage > 0
                && 100.0 * store.home.getUsableSpace() < store.minFreeSpacePercentage * (double) store.home.getTotalSpace()) {
            throw new LowDiskSpaceException("Free space of " + store.home + " is below " + store.minFreeSpacePercentage + "%");
        }
        synchronized (store) {
            long now = System.currentTimeMillis();
            for (int i = 0; i < metricId.length; i++) {
                int resourceId = CommonUtils.getResourceId(metricId[i]);
                Map<Long, TreeMap<Long, Double>> metrics = store.cache.get(resourceId);
                if (metrics == null) {
                    metrics = new HashMap<Long, TreeMap<Long, Double>>();
                    store.cache.put(resourceId, metrics);
                }
                TreeMap<Long, Double> points = metrics.get(metricId[i]);
                if (points == null) {
                    points = new TreeMap<Long, Double>();
                    metrics.put(metricId[i], points);
                }
                points.put(timeStamp[i], value[i]);
                store.lastSaved.put(resourceId, now);
            }
        }
    }

    static MetricDataReturn getMetricData(FSDBAccessor accessor, long metricId, long startTime, long endTime) throws FSDBException {
        AliveJniStore store = of(accessor);
        synchronized (store) {
            return toReturn(range(store.read(metricId), startTime, endTime));
        }
    }

    static MetricDataReturnMap getMetricDataForResource(FSDBAccessor accessor, long resourceId, long[] metricIds, long startTime,
            long endTime) throws FSDBException {
        MetricDataReturnMap result = new MetricDataReturnMap();
        for (long metricId : metricIds) {
            result.addMetric(metricId, getMetricData(accessor, metricId, startTime, endTime));
        }
        return result;
    }

    /** Hands each metric's data to the receiver, in the order given, until it answers false. */
    static void getMetricDataByChunk(FSDBAccessor accessor, DataChunkReceiver receiver, long resourceId, long[] metricIds,
            long startTime, long endTime) throws FSDBException {
        for (long metricId : metricIds) {
            if (!receiver.onNextChunk(metricId, getMetricData(accessor, metricId, startTime, endTime))) {
                return;
            }
        }
    }

    static AvailableTimeRangeReturn getAvailableTimerange(FSDBAccessor accessor, long metricId) throws FSDBException {
        AliveJniStore store = of(accessor);
        synchronized (store) {
            TreeMap<Long, Double> points = store.read(metricId);
            if (points.isEmpty()) {
                throw new FSDBException("No data for metric " + metricId);
            }
            return new AvailableTimeRangeReturn(points.firstKey(), points.lastKey());
        }
    }

    static AvailableMetricsReturn getAvailableMetrics(FSDBAccessor accessor, long resourceId) throws FSDBException {
        return getAvailableMetricsForTimeRange(accessor, resourceId, 0, 0);
    }

    static AvailableMetricsReturn getAvailableMetricsForTimeRange(FSDBAccessor accessor, long resourceId, long startTime,
            long endTime) throws FSDBException {
        AliveJniStore store = of(accessor);
        List<Long> found = new ArrayList<Long>();
        synchronized (store) {
            for (long metricId : store.metricsOf((int) resourceId)) {
                if (!range(store.read(metricId), startTime, endTime).isEmpty()) {
                    found.add(metricId);
                }
            }
        }
        long[] ids = new long[found.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = found.get(i);
        }
        AvailableMetricsReturn result = new AvailableMetricsReturn();
        result.setMetricID(ids);
        return result;
    }

    static AttributeLastValueReturnMap getAttributeLastValues(FSDBAccessor accessor, int resourceId, int[] attrIds, long startTime,
            long endTime) throws FSDBException {
        AliveJniStore store = of(accessor);
        AttributeLastValueReturnMap result = new AttributeLastValueReturnMap();
        synchronized (store) {
            for (int attrId : attrIds) {
                NavigableMap<Long, Double> points = range(store.read(CommonUtils.convertToMetricId(resourceId, attrId)), startTime, endTime);
                if (!points.isEmpty()) {
                    result.addTimeValue(attrId, new TimeValue(points.lastKey(), points.lastEntry().getValue()));
                }
            }
        }
        return result;
    }

    /** The metrics of each resource with a point within the active-metrics coverage (hours before now; 0: all), with their last point. */
    static ActiveMetricsReturn getActiveMetrics(FSDBAccessor accessor, int[] resourceIds) throws FSDBException {
        AliveJniStore store = of(accessor);
        ActiveMetricsReturn result = new ActiveMetricsReturn();
        synchronized (store) {
            long since = store.activeMetricsTimeCoverage > 0 ? System.currentTimeMillis() - store.activeMetricsTimeCoverage * HOUR : Long.MIN_VALUE;
            for (int resourceId : resourceIds) {
                List<long[]> active = new ArrayList<long[]>();
                List<Double> values = new ArrayList<Double>();
                for (long metricId : store.metricsOf(resourceId)) {
                    TreeMap<Long, Double> points = store.read(metricId);
                    if (!points.isEmpty() && points.lastKey() >= since) {
                        active.add(new long[] {metricId, points.lastKey()});
                        values.add(points.lastEntry().getValue());
                    }
                }
                int[] ids = new int[active.size()];
                long[] times = new long[ids.length];
                double[] lastValues = new double[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = CommonUtils.getAttributeKeyId(active.get(i)[0]);
                    times[i] = active.get(i)[1];
                    lastValues[i] = values.get(i);
                }
                result.addActiveMetricsData(resourceId, ids, times, lastValues);
            }
        }
        return result;
    }

    static long[] getAvailableResources(FSDBAccessor accessor) throws FSDBException {
        AliveJniStore store = of(accessor);
        synchronized (store) {
            java.util.Set<Integer> ids = new java.util.TreeSet<Integer>(store.cache.keySet());
            String[] dirs = store.home.list();
            for (String dir : dirs == null ? new String[0] : dirs) {
                if (dir.matches("-?\\d+")) {
                    ids.add(Integer.valueOf(dir));
                }
            }
            long[] result = new long[ids.size()];
            int i = 0;
            for (int id : ids) {
                result[i++] = id;
            }
            return result;
        }
    }

    /** Resources held in the cache whose last save is older than inactiveTime. */
    static int[] getCachedInactiveResources(FSDBAccessor accessor, long inactiveTime) throws FSDBException {
        AliveJniStore store = of(accessor);
        synchronized (store) {
            List<Integer> inactive = new ArrayList<Integer>();
            for (Map.Entry<Integer, Long> entry : store.lastSaved.entrySet()) {
                if (entry.getValue() < inactiveTime) {
                    inactive.add(entry.getKey());
                }
            }
            int[] result = new int[inactive.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = inactive.get(i);
            }
            return result;
        }
    }

    static void flushCacheData(FSDBAccessor accessor, long resourceId) throws FSDBException {
        AliveJniStore store = of(accessor);
        synchronized (store) {
            store.flush((int) resourceId);
        }
    }

    static void releaseResourceCache(FSDBAccessor accessor, int[] resourceIds) throws FSDBException {
        AliveJniStore store = of(accessor);
        synchronized (store) {
            for (int resourceId : resourceIds) {
                store.flush(resourceId);
                store.lastSaved.remove(resourceId);
            }
        }
    }

    /** Writes every cached point to its file and empties the cache. */
    static void defragmentCache(FSDBAccessor accessor) throws FSDBException {
        AliveJniStore store = of(accessor);
        synchronized (store) {
            for (Integer resourceId : new ArrayList<Integer>(store.cache.keySet())) {
                store.flush(resourceId);
            }
            store.lastSaved.clear();
        }
    }

    /** Deletes a resource's points in the range, or all its data when both times are 0. */
    static void deleteFile(FSDBAccessor accessor, long resourceId, long startTime, long endTime) throws FSDBException {
        AliveJniStore store = of(accessor);
        synchronized (store) {
            store.flush((int) resourceId);
            if (startTime == 0 && endTime == 0) {
                store.lastSaved.remove((int) resourceId);
                delete(store.dir((int) resourceId));
                return;
            }
            for (long metricId : store.metricsOf((int) resourceId)) {
                TreeMap<Long, Double> points = store.read(metricId);
                range(points, startTime, endTime).clear();
                store.write(metricId, points);
            }
        }
    }

    /** Deletes the metrics (resourceId, each id given) of the resource. */
    static void deleteResourceMetrics(FSDBAccessor accessor, int resourceId, int[] metricKeyIds) throws FSDBException {
        AliveJniStore store = of(accessor);
        synchronized (store) {
            for (int metricKeyId : metricKeyIds) {
                long metricId = CommonUtils.convertToMetricId(resourceId, metricKeyId);
                Map<Long, TreeMap<Long, Double>> cached = store.cache.get(resourceId);
                if (cached != null) {
                    cached.remove(metricId);
                }
                delete(store.file(metricId));
            }
        }
    }

    /** Replaces the resource's points in the range by one hourly average per hour. */
    static void rollupData(FSDBAccessor accessor, long resourceId, long startTime, long endTime) throws FSDBException {
        AliveJniStore store = of(accessor);
        synchronized (store) {
            store.flush((int) resourceId);
            for (long metricId : store.metricsOf((int) resourceId)) {
                TreeMap<Long, Double> points = store.read(metricId);
                NavigableMap<Long, Double> inRange = range(points, startTime, endTime);
                TreeMap<Long, double[]> hours = new TreeMap<Long, double[]>();
                for (Map.Entry<Long, Double> point : inRange.entrySet()) {
                    long hour = Math.floorDiv(point.getKey(), HOUR) * HOUR;
                    double[] sum = hours.get(hour);
                    if (sum == null) {
                        hours.put(hour, sum = new double[2]);
                    }
                    sum[0] += point.getValue();
                    sum[1]++;
                }
                inRange.clear();
                for (Map.Entry<Long, double[]> hour : hours.entrySet()) {
                    points.put(hour.getKey(), hour.getValue()[0] / hour.getValue()[1]);
                }
                store.write(metricId, points);
            }
        }
    }

    /** Copies the resource's points in the range from the source FSDB into this one. */
    static void convertRollupFile(FSDBAccessor accessor, FSDBAccessor source, long resourceId, long startTime, long endTime)
            throws FSDBException {
        AliveJniStore from = of(source);
        List<Long> ids = new ArrayList<Long>();
        List<Long> times = new ArrayList<Long>();
        List<Double> values = new ArrayList<Double>();
        synchronized (from) {
            for (long metricId : from.metricsOf((int) resourceId)) {
                for (Map.Entry<Long, Double> point : range(from.read(metricId), startTime, endTime).entrySet()) {
                    ids.add(metricId);
                    times.add(point.getKey());
                    values.add(point.getValue());
                }
            }
        }
        long[] metricIds = new long[ids.size()];
        long[] timeStamps = new long[ids.size()];
        double[] pointValues = new double[ids.size()];
        for (int i = 0; i < metricIds.length; i++) {
            metricIds[i] = ids.get(i);
            timeStamps[i] = times.get(i);
            pointValues[i] = values.get(i);
        }
        saveMetricData(accessor, metricIds, timeStamps, pointValues);
        flushCacheData(accessor, resourceId);
    }

    static HddInfoList getHddInfo(FSDBAccessor accessor) throws FSDBException {
        HddInfoList result = new HddInfoList();
        result.add(getHddInfo(of(accessor).home.getPath()));
        return result;
    }

    /** Size and free space of the file system that holds the directory, in bytes. */
    static HddInfo getHddInfo(String fsdbFileDir) throws FSDBException {
        File dir = new File(fsdbFileDir);
        if (!dir.exists()) {
            throw new FSDBException("No such directory " + fsdbFileDir);
        }
        HddInfo info = new HddInfo();
        set(info, "drive", fsdbFileDir);
        set(info, "totalSpace", dir.getTotalSpace());
        set(info, "freeSpace", dir.getUsableSpace());
        return info;
    }

    /** The series files of the resource, each with its modification time; from and to, when not 0, bound that time. */
    static FsdbFileList getFsdbFiles(FSDBAccessor accessor, long resourceId, long from, long to) throws FSDBException {
        AliveJniStore store = of(accessor);
        FsdbFileList result = new FsdbFileList();
        synchronized (store) {
            store.flush((int) resourceId);
            File[] files = store.dir((int) resourceId).listFiles();
            for (File file : files == null ? new File[0] : files) {
                long modTime = file.lastModified();
                if ((from == 0 || modTime >= from) && (to == 0 || modTime <= to)) {
                    result.add(new FsdbFile(file.getName(), (int) resourceId, modTime));
                }
            }
        }
        return result;
    }

    static byte[] getFileContent(FSDBAccessor accessor, long instanceId, String fileName) throws FSDBException {
        AliveJniStore store = of(accessor);
        synchronized (store) {
            store.flush((int) instanceId);
            try {
                return Files.readAllBytes(new File(store.dir((int) instanceId), fileName).toPath());
            } catch (IOException e) {
                throw new FSDBException("Cannot read " + fileName + ": " + e.getMessage());
            }
        }
    }

    static void saveFileContent(FSDBAccessor accessor, long instanceId, String fileName, long modTime, byte[] fileContent)
            throws FSDBException {
        AliveJniStore store = of(accessor);
        synchronized (store) {
            store.flush((int) instanceId);
            File file = new File(store.dir((int) instanceId), fileName);
            writeAtomically(file, fileContent);
            file.setLastModified(modTime);
        }
    }

    private static NavigableMap<Long, Double> range(TreeMap<Long, Double> points, long startTime, long endTime) {
        return points.subMap(startTime > 0 ? startTime : Long.MIN_VALUE, true, endTime > 0 ? endTime : Long.MAX_VALUE, true);
    }

    private static MetricDataReturn toReturn(NavigableMap<Long, Double> points) {
        long[] timeStamps = new long[points.size()];
        double[] values = new double[points.size()];
        int i = 0;
        for (Map.Entry<Long, Double> point : points.entrySet()) {
            timeStamps[i] = point.getKey();
            values[i++] = point.getValue();
        }
        return new MetricDataReturn(timeStamps, values);
    }

    private File dir(int resourceId) {
        return new File(home, Integer.toString(resourceId));
    }

    private File file(long metricId) {
        return new File(dir(CommonUtils.getResourceId(metricId)), Long.toString(metricId));
    }

    private List<Long> metricsOf(int resourceId) {
        java.util.Set<Long> ids = new java.util.TreeSet<Long>();
        Map<Long, TreeMap<Long, Double>> cached = cache.get(resourceId);
        if (cached != null) {
            ids.addAll(cached.keySet());
        }
        String[] names = dir(resourceId).list();
        for (String name : names == null ? new String[0] : names) {
            if (name.matches("-?\\d+")) {
                ids.add(Long.valueOf(name));
            }
        }
        return new ArrayList<Long>(ids);
    }

    /** The stored points of a metric with its cached ones over them. */
    private TreeMap<Long, Double> read(long metricId) throws FSDBException {
        TreeMap<Long, Double> points = new TreeMap<Long, Double>();
        File file = file(metricId);
        if (file.exists()) {
            try (DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(new java.io.FileInputStream(file)))) {
                long count = file.length() / 16;
                for (long i = 0; i < count; i++) {
                    points.put(in.readLong(), in.readDouble());
                }
            } catch (IOException e) {
                throw new FSDBException("Cannot read " + file + ": " + e.getMessage());
            }
        }
        Map<Long, TreeMap<Long, Double>> cached = cache.get(CommonUtils.getResourceId(metricId));
        if (cached != null && cached.containsKey(metricId)) {
            points.putAll(cached.get(metricId));
        }
        return points;
    }

    private void write(long metricId, TreeMap<Long, Double> points) throws FSDBException {
        if (points.isEmpty()) {
            delete(file(metricId));
            return;
        }
        ByteBuffer buffer = ByteBuffer.allocate(points.size() * 16);
        for (Map.Entry<Long, Double> point : points.entrySet()) {
            buffer.putLong(point.getKey()).putDouble(point.getValue());
        }
        writeAtomically(file(metricId), buffer.array());
    }

    private void flush(int resourceId) throws FSDBException {
        Map<Long, TreeMap<Long, Double>> cached = cache.get(resourceId);
        if (cached == null) {
            return;
        }
        for (long metricId : new ArrayList<Long>(cached.keySet())) {
            write(metricId, read(metricId));
            cached.remove(metricId);
        }
        cache.remove(resourceId);
    }

    private static void writeAtomically(File file, byte[] content) throws FSDBException {
        try {
            File dir = file.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            File temp = new File(dir, file.getName() + ".tmp");
            Files.write(temp.toPath(), content);
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new FSDBException("Cannot write " + file + ": " + e.getMessage());
        }
    }

    private static void delete(File file) throws FSDBException {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        if (file.exists() && !file.delete()) {
            throw new FSDBException("Cannot delete " + file);
        }
    }

    /** HddInfo has no setters: its fields are filled in directly, as the native side does. */
    private static void set(Object target, String field, Object value) throws FSDBException {
        try {
            Field f = target.getClass().getDeclaredField(field);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new FSDBException("Cannot set " + field + ": " + e.getMessage());
        }
    }
}
