/*
 * Builds a readable picture of a node's Geode cache: one entry per region keyed by its full path,
 * a list of cache-server descriptions, and a property map. Each nested type reads what it needs
 * from the live Geode object in its constructor and keeps only strings, numbers and flags, so the
 * result can be serialized apart from the cache. toString joins all three parts into one line.
 */
package com.vmware.vcops.platform.api.model.common.info;

import org.apache.geode.cache.Region;
import org.apache.geode.cache.server.CacheServer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The Geode side of a node: its regions, its cache servers and the Geode properties it runs with. */
public class GemfireInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The TreeMap keeps regions sorted by path when printed, and a second region with the same
     * path replaces the first.
     */
    private final Map<String, RegionInfo> regionInfos = new TreeMap<String, RegionInfo>();
    private final List<CacheServerInfo> cacheServerInfos = new ArrayList<CacheServerInfo>();
    /**
     * Null until setProperties is called; toString then prints "null" for it.
     */
    private Map<String, String> properties;

    public void putRegionInfo(RegionInfo regionInfo) {
        // Reads the nested class's private name field, which the enclosing class may do in Java.
        regionInfos.put(regionInfo.name, regionInfo);
    }

    public void addCacheServerInfo(CacheServerInfo cacheServerInfo) {
        cacheServerInfos.add(cacheServerInfo);
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    @Override
    public String toString() {
        return "GemfireInfo[regions=" + regionInfos.values() + ", cacheServers=" + cacheServerInfos + ", properties="
                + properties + "]";
    }

    /** A region: its path, how its data is kept and how many entries this member holds. */
    public static class RegionInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String name;
        private final String dataPolicy;
        private final int size;

        public RegionInfo(Region<?, ?> region) {
            this.name = region.getFullPath();
            // The full path is read before this check, but a destroyed region is not asked for its
            // attributes or size. It reports "DESTROYED" and 0 entries instead.
            boolean destroyed = region.isDestroyed();
            this.dataPolicy = destroyed ? "DESTROYED" : String.valueOf(region.getAttributes().getDataPolicy());
            this.size = destroyed ? 0 : region.size();
        }

        @Override
        public String toString() {
            return name + "(" + dataPolicy + ", " + size + " entries)";
        }
    }

    /** A cache server: where it listens and whether it runs (absent when there is none). */
    public static class CacheServerInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private final boolean present;
        private final String bindAddress;
        private final int port;
        private final boolean running;

        public CacheServerInfo(CacheServer server) {
            // A null server gives an entry with present false that prints as "none", with no
            // address, port 0 and running false.
            this.present = server != null;
            this.bindAddress = server != null ? server.getBindAddress() : null;
            this.port = server != null ? server.getPort() : 0;
            this.running = server != null && server.isRunning();
        }

        @Override
        public String toString() {
            // For example, a running server on port 40404 prints its bind address followed by
            // ":40404 running".
            return present ? bindAddress + ":" + port + (running ? " running" : " stopped") : "none";
        }
    }
}
