package com.vmware.vcops.platform.gemfire;

import java.io.Serializable;
import java.util.Set;

/**
 * The region keys of a region function call: the executor routes the call by {@link #getKeys()},
 * and each member receives, as the first argument of the called method, the part that holds
 * the keys it was given.
 */
public interface RegionArgument<K> extends Serializable {

   Set<K> getKeys();

   Object getArgumentFor(Set<K> localKeys);
}
