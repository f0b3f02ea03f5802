package com.vmware.statsplatform.persistence.his;

import java.util.List;
import java.util.Map;

/**
 * Hands the whole history of a resource from one shard to another.
 */
public interface IHisShardSupportDataService {

    Map<String, List<HisPropertiesResult.PropertyPeriod>> getResourceHistory(Integer resourceId);

    /** Replaces the history of the resource. */
    void putResourceHistory(Integer resourceId, Map<String, List<HisPropertiesResult.PropertyPeriod>> history);
}
