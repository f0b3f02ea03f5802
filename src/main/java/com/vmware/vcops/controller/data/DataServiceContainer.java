/*
 * Gives the controller its persistence services. Most getters look up a bean of the persistence
 * Spring context on every call, either by a DataService constant or by a string bean id, and cache
 * nothing here. The history-shard client and the resource shard-name cache are the exceptions:
 * each is built on first request, kept for the life of this container and shared by all later
 * callers.
 */
package com.vmware.vcops.controller.data;

import org.apache.geode.cache.CacheFactory;

import com.vmware.statsplatform.activity.api.ActivityService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.SpringService.Beans.DataService;
import com.vmware.statsplatform.persistence.alarm.IAlarmDataService;
import com.vmware.statsplatform.persistence.alert.IAlertDataService;
import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.statsplatform.persistence.his.HisShardClient;
import com.vmware.statsplatform.persistence.his.IHisShardClient;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.metadata.describe.IDerivedAttributeDataService;
import com.vmware.statsplatform.persistence.plugin.IAlertPluginDataService;
import com.vmware.statsplatform.persistence.resource.IGlobalResourceDataService;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.IResourceViolationInfoDataService;
import com.vmware.statsplatform.persistence.symptom.ISymptomDataService;
import com.vmware.statsplatform.persistence.symptomdefinition.ISymptomDefinitionDataService;
import com.vmware.vcops.platform.common.sharding.IResourceShardNameCache;
import com.vmware.vcops.platform.common.sharding.ResourceShardNameCacheClient;

/**
 * The data services that the controller hands out: the beans of the persistence Spring context,
 * the client of the history shards and the map of resources to shards.
 */
public class DataServiceContainer {

    /**
     * Built lazily by getHisShardClient and only read or written under this object's lock.
     */
    private IHisShardClient hisShardClient;
    /**
     * Built lazily by getResourceShardNameCache under the same lock; it wraps the Geode cache that
     * is open when it is first requested.
     */
    private IResourceShardNameCache resourceShardNameCache;

    /**
     * Lookup by the typed DataService constant, which goes through SpringService's static getBean.
     */
    private static <T> T bean(DataService dataService, Class<T> type) {
        return SpringService.getBean(dataService, type);
    }

    /**
     * Lookup by bean id on the SpringService instance; the id must name a bean of the context that
     * is assignable to the type.
     */
    private static <T> T bean(String id, Class<T> type) {
        return SpringService.getInstance().getBean(id, type);
    }

    public IResourceDataCachingService getLocalResourceDataCachingService() {
        return bean(DataService.LOCAL_CACHING, IResourceDataCachingService.class);
    }

    public IMetricKeyDataService getMetricKeyDataService() {
        return bean(DataService.METRIC_KEY, IMetricKeyDataService.class);
    }

    public IAdapterKindDescribeDataService getDescribeDataService() {
        return bean(DataService.DESCRIBE, IAdapterKindDescribeDataService.class);
    }

    public IResourceDataService getResourceDataService() {
        return bean(DataService.RESOURCE, IResourceDataService.class);
    }

    public IUserDataService getUserDataService() {
        return bean(DataService.USER_DATA, IUserDataService.class);
    }

    public IAlarmDataService getAlarmDataService() {
        return bean(DataService.ALARM, IAlarmDataService.class);
    }

    /**
     * Uses the same interface type as getAlarmDataService but a different bean, the sharding
     * client, so callers pick a lookup path by the method they call.
     */
    public IAlarmDataService getAlarmShardingClient() {
        return bean(DataService.ALARM_SHARDING_CLIENT, IAlarmDataService.class);
    }

    public IAlertDataService getAlertShardingClient() {
        return bean(DataService.ALERT_SHARDING_CLIENT, IAlertDataService.class);
    }

    public ISymptomDefinitionDataService getSymptomDefinitionService() {
        return bean(DataService.SYMPTOM_DEFINITION, ISymptomDefinitionDataService.class);
    }

    public ISymptomDataService getSymptomDataService() {
        return bean(DataService.SYMPTOM, ISymptomDataService.class);
    }

    /**
     * From here on the beans are found by literal id strings, so renaming a bean in the context
     * breaks only these getters.
     */
    public IGlobalPersistence getGlobalPersistenceBean() {
        return bean("globalPersistence", IGlobalPersistence.class);
    }

    public ActivityService getActivityService() {
        return bean("activityService", ActivityService.class);
    }

    public IResourceViolationInfoDataService getResourceViolationInfoDataService() {
        return bean("resourceViolationInfoDataService", IResourceViolationInfoDataService.class);
    }

    public IGlobalResourceDataService getGlobalResourceDataService() {
        return bean("globalResourceDataService", IGlobalResourceDataService.class);
    }

    public IDerivedAttributeDataService getDerivedAttributeDataService() {
        return bean("derivedAttributeDataService", IDerivedAttributeDataService.class);
    }

    public IAlertPluginDataService getAlertPluginDataService() {
        return bean("alertPluginDataService", IAlertPluginDataService.class);
    }

    /**
     * Synchronized so that concurrent first callers build only one client and all receive the same
     * instance.
     */
    public synchronized IHisShardClient getHisShardClient() {
        if (hisShardClient == null) {
            hisShardClient = new HisShardClient();
        }
        return hisShardClient;
    }

    public synchronized IResourceShardNameCache getResourceShardNameCache() {
        if (resourceShardNameCache == null) {
            // CacheFactory.getAnyInstance throws when no cache is open; the field then stays null,
            // so a later call tries again.
            resourceShardNameCache = new ResourceShardNameCacheClient(CacheFactory.getAnyInstance());
        }
        return resourceShardNameCache;
    }
}
