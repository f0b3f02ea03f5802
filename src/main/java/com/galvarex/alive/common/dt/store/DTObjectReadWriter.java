/*
 * Stores the DT object lists of resources on disk and reads them back. Each portion file holds one
 * serialized map from resource id to that resource's list. Saving groups the new lists by portion,
 * merges them into the map read from the file and rewrites the file through a temporary file.
 * Preloading reads the needed portions in parallel on a thread pool and keeps only the wanted
 * attribute keys. While caching is on, both paths go through one shared map from portion id to
 * portion, so a saved portion replaces the cached one.
 */
package com.galvarex.alive.common.dt.store;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

import com.galvarex.alive.common.dataobject.TimeRange;
import com.galvarex.alive.common.dt.DTObjectList;
import com.galvarex.alive.common.dt.dtobject.DTObject;

/**
 * Keeps the DT objects on the local disk under the DT home: the resources are grouped in portions
 * of {@link #PORTION_SIZE} consecutive ids, each portion in one file of serialized DT object lists.
 * While the cache is enabled, the portions read stay in memory.
 */
public class DTObjectReadWriter {

    private static final Logger logger = Logger.getLogger(DTObjectReadWriter.class);

    /** the number of consecutive resource ids whose DT objects share one file */
    private static final int PORTION_SIZE = 1000;

    private final File dtHome;
    private final int numberOfLoadThreads;
    private volatile boolean cacheEnabled;
    /**
     * Keyed by portion id; a concurrent map because the load threads of preloadDTObjects call
     * getPortion at the same time.
     */
    private final Map<Integer, Map<Integer, DTObjectList>> cache = new ConcurrentHashMap<Integer, Map<Integer, DTObjectList>>();

    public DTObjectReadWriter(String dtHome, int numberOfLoadThreads) {
        this.dtHome = new File(dtHome);
        // The count is raised to at least 1, because newFixedThreadPool rejects a count below 1
        // with IllegalArgumentException.
        this.numberOfLoadThreads = Math.max(1, numberOfLoadThreads);
    }

    /** The DT home under a base folder. */
    public static String constructDTHome(String base) {
        return base + File.separator + "dt";
    }

    public static Integer getPortionId(Integer resourceId) {
        // Integer division truncates: resource 2345 falls in portion 2, with ids 2000 to 2999, and
        // ids -999 to 999 all fall in portion 0.
        return resourceId / PORTION_SIZE;
    }

    public void enableCache() {
        cacheEnabled = true;
    }

    /** Stops caching and drops the cached portions. */
    public void disableCache() {
        cacheEnabled = false;
        cache.clear();
    }

    /**
     * Writes the DT object lists of the resources into their portion files, replacing the lists
     * there of the same resources; tmPair gets the start and end time of the writing.
     *
     * @return false when a portion could not be written
     */
    public synchronized boolean saveDTObjects(Map<Integer, DTObjectList> dtObjects, TimeRange tmPair) {
        tmPair.startTime = System.currentTimeMillis();
        Map<Integer, Map<Integer, DTObjectList>> portions = new HashMap<Integer, Map<Integer, DTObjectList>>();
        for (Map.Entry<Integer, DTObjectList> entry : dtObjects.entrySet()) {
            // Grouping first means each portion file is read and rewritten once per call, however
            // many of its resources change.
            Integer portionId = getPortionId(entry.getKey());
            Map<Integer, DTObjectList> portion = portions.get(portionId);
            if (portion == null) {
                portion = new HashMap<Integer, DTObjectList>();
                portions.put(portionId, portion);
            }
            portion.put(entry.getKey(), entry.getValue());
        }
        boolean saved = true;
        for (Map.Entry<Integer, Map<Integer, DTObjectList>> entry : portions.entrySet()) {
            try {
                // Reads the file, not the cache, so the merge starts from what is on disk; a
                // missing file gives an empty map, so the first save creates the portion.
                Map<Integer, DTObjectList> stored = readPortion(entry.getKey());
                // A resource in the new lists has its whole stored list replaced; resources not in
                // dtObjects keep their stored lists.
                stored.putAll(entry.getValue());
                writePortion(entry.getKey(), stored);
                if (cacheEnabled) {
                    // The cache takes the merged map, so later reads see the new lists without
                    // reading the file again.
                    cache.put(entry.getKey(), stored);
                }
            } catch (IOException | ClassNotFoundException e) {
                logger.error("Failed to save the DT objects of portion " + entry.getKey() + " in " + dtHome + ": " + e, e);
                // Drops the cached portion, so the next read goes to the file. Other portions are
                // still saved, and the call returns false if any one failed.
                cache.remove(entry.getKey());
                saved = false;
            }
        }
        tmPair.endTime = System.currentTimeMillis();
        return saved;
    }

    /**
     * Reads the DT objects of the resources, with the load threads, and keeps of each resource those
     * of the given attribute keys.
     */
    public Map<Integer, Collection<DTObject>> preloadDTObjects(final Map<Integer, Set<Integer>> resourceAvailableMetrics) {
        Map<Integer, List<Integer>> portions = new HashMap<Integer, List<Integer>>();
        for (Integer resourceId : resourceAvailableMetrics.keySet()) {
            Integer portionId = getPortionId(resourceId);
            if (!portions.containsKey(portionId)) {
                portions.put(portionId, new ArrayList<Integer>());
            }
            portions.get(portionId).add(resourceId);
        }
        Map<Integer, Collection<DTObject>> result = new HashMap<Integer, Collection<DTObject>>();
        // A new pool for each call, shut down in the finally block.
        ExecutorService executor = Executors.newFixedThreadPool(numberOfLoadThreads);
        try {
            List<Future<Map<Integer, DTObjectList>>> futures = new ArrayList<Future<Map<Integer, DTObjectList>>>();
            for (final Integer portionId : portions.keySet()) {
                futures.add(executor.submit(new Callable<Map<Integer, DTObjectList>>() {
                    @Override
                    public Map<Integer, DTObjectList> call() throws Exception {
                        return getPortion(portionId);
                    }
                }));
            }
            // The futures were added while iterating the same unchanged HashMap, so the i-th
            // future belongs to the i-th portion id here.
            int i = 0;
            for (Integer portionId : portions.keySet()) {
                Map<Integer, DTObjectList> portion;
                try {
                    portion = futures.get(i++).get();
                } catch (Exception e) {
                    // A portion that failed to load is logged and skipped. Its resources are then
                    // missing from the result, as are resources that have no stored list.
                    logger.error("Failed to load the DT objects of portion " + portionId + " from " + dtHome + ": " + e, e);
                    continue;
                }
                for (Integer resourceId : portions.get(portionId)) {
                    DTObjectList list = portion.get(resourceId);
                    if (list == null) {
                        continue;
                    }
                    Set<Integer> attrKeyIds = resourceAvailableMetrics.get(resourceId);
                    Collection<DTObject> objects = new ArrayList<DTObject>();
                    for (DTObject dtObject : list) {
                        // A null attribute set keeps all objects of the resource. A resource with
                        // a list but no matching keys still gets an empty collection.
                        if (attrKeyIds == null || attrKeyIds.contains(dtObject.getAttrKeyId())) {
                            objects.add(dtObject);
                        }
                    }
                    result.put(resourceId, objects);
                }
            }
        } finally {
            executor.shutdown();
        }
        return result;
    }

    private Map<Integer, DTObjectList> getPortion(Integer portionId) throws IOException, ClassNotFoundException {
        // With the cache off, every call reads the file.
        Map<Integer, DTObjectList> portion = cacheEnabled ? cache.get(portionId) : null;
        if (portion == null) {
            portion = readPortion(portionId);
            if (cacheEnabled) {
                // If another thread cached the same portion first, its map is kept and returned,
                // so all callers share one instance.
                Map<Integer, DTObjectList> cached = cache.putIfAbsent(portionId, portion);
                if (cached != null) {
                    portion = cached;
                }
            }
        }
        return portion;
    }

    private File portionFile(Integer portionId) {
        // Portion 2, for example, is the file portion_2.dt.
        return new File(dtHome, "portion_" + portionId + ".dt");
    }

    @SuppressWarnings("unchecked")
    private Map<Integer, DTObjectList> readPortion(Integer portionId) throws IOException, ClassNotFoundException {
        File file = portionFile(portionId);
        // A missing file is not an error; the portion just has no DT objects yet.
        if (!file.isFile()) {
            return new HashMap<Integer, DTObjectList>();
        }
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file))) {
            @Override
            protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // DT objects of the plugins load through the plugins' class loader
                try {
                    // Tries the thread's context class loader first. Classes it cannot find fall
                    // back to the default resolution of ObjectInputStream.
                    return Class.forName(desc.getName(), false, Thread.currentThread().getContextClassLoader());
                } catch (ClassNotFoundException e) {
                    return super.resolveClass(desc);
                }
            }
        }) {
            return (Map<Integer, DTObjectList>) in.readObject();
        }
    }

    private void writePortion(Integer portionId, Map<Integer, DTObjectList> portion) throws IOException {
        // The DT home is created on the first write.
        if (!dtHome.isDirectory() && !dtHome.mkdirs()) {
            throw new IOException("Cannot create the DT home " + dtHome);
        }
        File file = portionFile(portionId);
        File tmp = new File(dtHome, file.getName() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            // Copies into a HashMap, so the file always holds the HashMap that readPortion casts
            // back to.
            out.writeObject(new HashMap<Integer, DTObjectList>(portion));
        }
        // The move swaps the file in one step, so readers see either the old complete file or the
        // new one, never a partial write. Where an atomic move is not supported, Files.move throws
        // an IOException, and saveDTObjects counts the portion as failed.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
