/*
 * Caches PropertyCache objects per MetricKey for one resource. Once more than maxCacheSize entries
 * are held, it evicts the least recently accessed one, and it counts lookups, misses and evictions
 * for the statistics message.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.dbaccess.AnalyticsFastLoaderCache;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class LRUPropertyCache extends LinkedHashMap<MetricKey, PropertyCache> {
	
	private static final long serialVersionUID = -7852929953059523470L;
	private final int maxCacheSize;
	private static final Logger logger = Logger.getLogger(LRUPropertyCache.class); 
	private int resourceId;
	
	int totalGetRequests = 0;
	int cacheMiss = 0;
	int cacheEviction = 0;

	public LRUPropertyCache(int cacheSize, int resourceId) {
		// The true access-order flag makes every get move its entry to the end, so
		// removeEldestEntry drops the least recently used entry rather than the oldest inserted
		// one.
		super(16, 0.75f, true);
		maxCacheSize = cacheSize;
		this.resourceId = resourceId;
	}
	
	
	public float getMissRatio(){
		if(totalGetRequests == 0) return 0;
		// The percentage is computed in int before widening to float: 3 misses in 8 gets gives
		// 300/8 = 37, returned as 37.0.
		return (cacheMiss * 100)/totalGetRequests;
	}
	
	public float getEvictionRatio(){
		if(totalGetRequests == 0) return 0;
		return (cacheEviction * 100)/totalGetRequests;
	}

	
	public String getStatsMsg(){
		return (String.format("LRUPropertyCache For ResourceId %d:: Miss percent: %.2f Eviction percent: %.2f maxCacheSize: %d Current cache size: %d",
				resourceId, getMissRatio(), getEvictionRatio(), maxCacheSize, super.size()));
	}
	
	@Override
	public String toString() {
		return getStatsMsg();
	}
	
	@Override
	public PropertyCache get(Object key) {
		totalGetRequests++;
		PropertyCache cache =  super.get(key);
		if(cache == null ) {
			cacheMiss++;
		}
		return cache;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<MetricKey, PropertyCache> eldest) {
		// LinkedHashMap calls this after each insertion. With maxCacheSize 2, the third distinct
		// put makes size 3 and evicts one entry, which is also counted in the
		// AnalyticsFastLoaderCache statistics.
		boolean remove = size() > maxCacheSize;
		if(remove){
			cacheEviction++;
			AnalyticsFastLoaderCache.Statistics.incrementNumberOfRemovedPropertyCaches(1);
		}
		return remove;
	}

}
