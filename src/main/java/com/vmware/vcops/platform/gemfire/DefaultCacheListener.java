package com.vmware.vcops.platform.gemfire;

import org.apache.geode.cache.util.CacheListenerAdapter;

/**
 * Base of the platform's Geode cache listeners: every event is ignored unless the subclass
 * overrides its callback.
 */
public abstract class DefaultCacheListener<K, V> extends CacheListenerAdapter<K, V> {
}
