package com.vmware.statsplatform.persistence;

import org.apache.log4j.Logger;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Holds the Spring application context of the persistence layer. The context is built over the XML
 * files given to init, or over the default configuration on the first getInstance call.
 */
public class SpringService {

    private static final Logger logger = Logger.getLogger(SpringService.class);

    private static SpringService instance;

    private final ClassPathXmlApplicationContext context;

    /**
     * Bean ids of the persistence data services.
     */
    public static class Beans {
        public enum DataService {
            ALARM("alarmDataService"),
            ALARM_SHARDING_CLIENT("alarmShardingClient"),
            ALERT("alertDataService"),
            ALERT_NOTE("alertNoteDataService"),
            ALERT_SHARDING_CLIENT("alertShardingClient"),
            DESCRIBE("adapterKindDescribeDataService"),
            HISTORICAL("historicalDataService"),
            LOCALIZATION_DATA_SERVICE("localizationDataService"),
            LOCAL_CACHING("resourceDataCachingService"),
            METRIC_KEY("metricKeyDataService"),
            METRIC_VIOLATION("metricViolationDataService"),
            NOTIFICATION_RULE("notificationRuleDataService"),
            RECOMMENDATION("recommendationDataService"),
            RESOURCE("resourceDataService"),
            RESOURCE_HEALTH("resourceHealthDataService"),
            ROOT_CAUSE("rootCauseDataService"),
            SYMPTOM("symptomDataService"),
            SYMPTOM_DEFINITION("symptomDefinitionDataService"),
            SYMPTOM_TYPE("symptomTypeDataService"),
            USER_DATA("userDataService");

            private final String beanId;

            DataService(String beanId) {
                this.beanId = beanId;
            }

            public String getBeanId() {
                return beanId;
            }
        }
    }

    private SpringService(String[] configFiles) {
        context = new ClassPathXmlApplicationContext(configFiles);
    }

    /**
     * Starts the context over the given classpath XML files, replacing a context started before. A
     * process that calls it (a tool) joins the node's distributed system if it is not in it yet.
     */
    public static synchronized void init(String[] configFiles) {
        PersistenceService.joinDistributedSystem();
        start(configFiles);
    }

    private static void start(String[] configFiles) {
        if (instance != null) {
            instance.shutdown();
        }
        logger.info("starting persistence spring context with " + String.join(",", configFiles));
        instance = new SpringService(configFiles);
    }

    /**
     * The running context; in the server the first call starts it over the default configuration.
     */
    public static synchronized SpringService getInstance() {
        if (instance == null) {
            start(new String[] { ConfigUtil.getDefaultSpringConfigFileV2() });
        }
        return instance;
    }

    public static <T> T getBean(Beans.DataService dataService, Class<T> type) {
        return getInstance().getBean(dataService.getBeanId(), type);
    }

    public Object getBean(Beans.DataService dataService) {
        return context.getBean(dataService.getBeanId());
    }

    public <T> T getBean(String name, Class<T> type) {
        return context.getBean(name, type);
    }

    /**
     * Closes the context; its beans are destroyed. The next getInstance starts a new one.
     */
    public void shutdown() {
        synchronized (SpringService.class) {
            context.close();
            if (instance == this) {
                instance = null;
            }
        }
    }
}
