/*
 * Builds and holds the controller's services in the analytics process. The constructor starts the
 * Spring persistence layer, builds the data service container, seeds the base and default policies
 * and the badge symptoms when global persistence holds none, creates the platform and controller
 * servers and the metric-key and derived-attribute clients, and registers the controller server
 * with the function handler. doRun then starts the communicator, the two listener queue threads
 * and the task executor and submits the describe task. registerControllerPlugins exposes each
 * plugin's interfaces and adds listener plugins to the shared event manager. The nested classes
 * are small services (callback lookup, maintenance logging, custom profiles, alarm queries, action
 * schedules) that the getters hand out.
 */
package com.galvarex.alive.controller;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.galvarex.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.galvarex.alive.common.adapter3.events.EventConstants.AlertCriticalityEnum;
import com.galvarex.alive.common.communication.task.TaskConfig;
import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.alive.common.util.CustomLogLevel;
import com.galvarex.alive.common.util.PluginLoader;
import com.galvarex.alive.configuration.CollectorConfigConstructor;
import com.galvarex.alive.controller.collector.CommunicatorThread;
import com.galvarex.alive.controller.collector.DistributedTaskDescribe;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.statsplatform.persistence.alarm.AlarmSearchResult;
import com.vmware.statsplatform.persistence.alarm.IAlarmDataService;
import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.global.UserDataService;
import com.vmware.statsplatform.persistence.his.HisStorageThreadPool;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.vcops.alerts.badges.Badge;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettings;
import com.vmware.vcops.controller.ControllerServer;
import com.vmware.vcops.controller.PlatformServer;
import com.vmware.vcops.controller.data.DataServiceContainer;
import com.vmware.vcops.controller.data.utils.ResourceKeyIdCacheUtil;
import com.vmware.vcops.controller.data.utils.action.rebalance.CapacityActionFacade;
import com.vmware.vcops.controller.retriever.AlarmService;
import com.vmware.vcops.platform.api.DerivedAttributeClient;
import com.vmware.vcops.platform.api.IDerivedAttributeService;
import com.vmware.vcops.platform.api.IResourceMetricKeyDataServer;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.ResourceMetricKeyDataClient;
import com.vmware.vcops.platform.api.model.action.ActionSchedule;
import com.vmware.vcops.platform.api.model.action.IActionScheduleService;
import com.vmware.vcops.platform.api.model.action.IActionService;
import com.vmware.vcops.platform.api.model.alarm.AlarmResult;
import com.vmware.vcops.platform.api.model.alarm.query.AlarmField;
import com.vmware.vcops.platform.api.model.alarm.query.AlarmFilterGroup;
import com.vmware.vcops.platform.api.model.alarm.query.AlarmQuerySpec;
import com.vmware.vcops.platform.api.model.alarm.query.AlarmSearchParam;
import com.vmware.vcops.platform.api.model.alarm.query.Filter;
import com.vmware.vcops.platform.api.model.alarm.query.FilterGroup;
import com.vmware.vcops.platform.api.model.alarm.query.QueryCompareOperator;
import com.vmware.vcops.platform.api.model.policy.Policy;
import com.vmware.vcops.platform.api.model.policy.PolicyElementBase;
import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.api.model.profile.CustomProfile;
import com.vmware.vcops.platform.api.model.profile.CustomProfileResult;
import com.vmware.vcops.platform.api.model.profile.ICustomProfileService;
import com.vmware.vcops.platform.api.model.schedule.ScheduleBaseResult;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.api.model.symptomdefinition.HTCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomDefinition;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomState;
import com.vmware.vcops.platform.common.InitParam;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.analytics.AnalyticsClient;
import com.vmware.vcops.platform.common.controller.ControllerPlugin;
import com.vmware.vcops.platform.common.controller.IControllerApi;
import com.vmware.vcops.platform.distributedtask.AlreadyRunningException;
import com.vmware.vcops.platform.distributedtask.DistributedTaskException;
import com.vmware.vcops.platform.distributedtask.DistributedTaskExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.geode.cache.Region;
import org.apache.geode.distributed.DistributedMember;
import org.apache.geode.distributed.DistributedSystem;
import org.apache.log4j.Logger;

/**
 * The controller, embedded in the analytics process. It starts the persistence layer and holds the
 * data services, the controller servers and clients, the controller's distributed tasks (the
 * adapter describe among them), the link to the collectors and the controller listeners that the
 * controller plugins register as. ControllerMain.createController builds it; doRun starts its
 * threads and tasks and stop ends them.
 */
public class Controller {

    /**
     * Static, so the static nested classes (MaintenanceManager, ControllerApiServer) log through
     * the same logger as the controller.
     */
    private static final Logger logger = Logger.getLogger(Controller.class);

    /**
     * Group name the task executor is created with.
     */
    private static final String CONTROLLER_GROUP = "CONTROLLER_GROUP";
    /**
     * Member group that areAllLdusAvailable counts as an analytics node.
     */
    private static final String ANALYTICS_GROUP = "ANALYTICS_GROUP";
    /**
     * Used both as the global persistence namespace of the policies and, with a trailing dot, as
     * the key prefix that seedPolicies checks for existing policies.
     */
    private static final String POLICY_NAMESPACE = "Policy";
    /**
     * Classpath resource read by loadSeed; if it is absent, loadSeed throws IllegalStateException
     * and construction fails.
     */
    private static final String POLICY_SEED = "policies.properties";
    private static final String BADGE_SYMPTOM_SEED = "badge-symptoms.properties";
    /**
     * Start of every seeded badge symptom id, and the prefix that seedBadgeSymptoms checks to
     * decide whether seeding already happened.
     */
    private static final String BADGE_SYMPTOM_PREFIX = "SymptomDefinition-ALL-All-";

    /**
     * The objects that serve an interface in this process, for controller code that calls a
     * service directly instead of through the function handler.
     */
    public static class CallbackHandler {
        /**
         * One service per interface: a later registration of the same interface replaces the
         * earlier one. ConcurrentHashMap rejects null keys and values, so a null service or
         * interface throws NullPointerException.
         */
        private final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

        /**
         * Maps each of the interfaces to the same service object.
         */
        public void registerInterface(Object service, Collection<Class<?>> interfaces) {
            for (Class<?> iface : interfaces) {
                services.put(iface, service);
            }
        }

        /**
         * Each key is a service object and its value the interfaces it serves; entries are
         * registered one by one, so duplicate interfaces end with the last service iterated.
         */
        public void registerInterfaces(Map<?, ? extends Collection<Class<?>>> servicesInterfaces) {
            for (Map.Entry<?, ? extends Collection<Class<?>>> entry : servicesInterfaces.entrySet()) {
                registerInterface(entry.getKey(), entry.getValue());
            }
        }

        /**
         * The object registered for the interface, or null.
         */
        public Object queryInterface(Class<?> iface) {
            // Plain map lookup with no fallback to superinterfaces: the exact Class registered
            // must be passed.
            return services.get(iface);
        }
    }

    /**
     * Maintenance schedules are not modelled on this node: the manager only logs the policy
     * changes that would re-evaluate the schedules of the resources.
     */
    public static class MaintenanceManager {
        public void handlePolicyContentChange(UUID policyId, Map<PolicyElementType, Set<ResourceKindKey>> changes,
                Set<Integer> resourceIds) {
            // Only logs; null changes are printed as an empty string and null resource ids as a
            // count of 0, so nothing here can fail on null input.
            logger.debug("Policy " + policyId + " changed " + (changes == null ? "" : changes.keySet()) + " for "
                    + (resourceIds == null ? 0 : resourceIds.size()) + " resources");
        }

        public void handleEffectivePolicyChange(Set<Integer> resourceIds) {
            // Logs the count only; a null set counts as 0.
            logger.debug("Effective policy changed for " + (resourceIds == null ? 0 : resourceIds.size()) + " resources");
        }
    }

    /**
     * The services that store resource history (HIS).
     */
    public static class HisServiceContainer {
        /**
         * Created with the container, so each Controller owns one HIS storage pool.
         */
        private final HisStorageThreadPool hisStorageThreadPool = new HisStorageThreadPool();

        public HisStorageThreadPool getHisStorageThreadPool() {
            return hisStorageThreadPool;
        }
    }

    /**
     * The custom profiles, kept in the cluster's KV store under their id in the CustomProfile
     * namespace.
     */
    public static class CustomProfileService implements ICustomProfileService {
        /**
         * Namespace of the profiles in global persistence; each profile's key is its UUID in
         * string form.
         */
        static final String NAMESPACE = "CustomProfile";

        private final IGlobalPersistence globalPersistence;

        CustomProfileService(IGlobalPersistence globalPersistence) {
            this.globalPersistence = globalPersistence;
        }

        @Override
        public CustomProfileResult getAllCustomProfiles() {
            return new CustomProfileResult(all());
        }

        @Override
        public CustomProfileResult getCustomProfile(UUID id) {
            List<CustomProfile> profiles = new ArrayList<CustomProfile>();
            // A missing entry, or a value that is not a CustomProfile, yields an empty result
            // rather than an error; a null id throws NullPointerException.
            Object profile = globalPersistence.get(NAMESPACE, id.toString());
            if (profile instanceof CustomProfile) {
                profiles.add((CustomProfile) profile);
            }
            return new CustomProfileResult(profiles);
        }

        /**
         * The profiles of the kind and those of all kinds.
         */
        @Override
        public CustomProfileResult getAllCustomProfilesForResourceKind(ResourceKindKey resourceKindKey) {
            List<CustomProfile> profiles = new ArrayList<CustomProfile>();
            for (CustomProfile profile : all()) {
                // A profile with no kind matches every kind; equals is called on the profile's
                // key, so a null argument returns only the kind-less profiles.
                if (profile.getResourceKindKey() == null || profile.getResourceKindKey().equals(resourceKindKey)) {
                    profiles.add(profile);
                }
            }
            return new CustomProfileResult(profiles);
        }

        private List<CustomProfile> all() {
            List<CustomProfile> profiles = new ArrayList<CustomProfile>();
            // The cast assumes every value the query returns is a CustomProfile; any other type
            // throws ClassCastException.
            for (Object profile : globalPersistence.queryStartsWith(NAMESPACE, CustomProfile.class, "").values()) {
                profiles.add((CustomProfile) profile);
            }
            return profiles;
        }
    }

    /**
     * The controller's query API: alarms of the resources from all alarm shards, in the order of
     * their start time when the search asks for it.
     */
    public class ControllerApiServer implements IControllerApi {
        @Override
        public AlarmResult queryAlarms(AlarmSearchParam param) {
            // Collects either the alarms or an error message.
            AlarmResult result = new AlarmResult();
            try {
                // Without resource ids the filter stays null, so the query carries no resource
                // filter.
                AlarmFilterGroup filter = null;
                if (param.getResourceIds() != null) {
                    // One AND group holding a single IN filter on the resource id, with the ids as
                    // its values.
                    filter = AlarmFilterGroup.builder().setCompoundOperator(FilterGroup.CompoundOperator.AND)
                            .addFilter(Filter.createFilter(AlarmField.resourceId).setOperator(QueryCompareOperator.IN)
                                    .setValues(param.getResourceIds().toArray()).build())
                            .build();
                }
                // The sharding client is fetched from the data service container on every call.
                AlarmSearchResult found = getAlarmShardingClient().queryAlarms(AlarmQuerySpec.builder().setFilter(filter).build());
                // Copied into a new list so sorting does not reorder the search result; a null
                // result or a null alarm list gives an empty list.
                List<AlarmData> alarms = new ArrayList<AlarmData>(found == null || found.alarms == null
                        ? new ArrayList<AlarmData>() : found.alarms);
                // Only start_time is honoured as a sort field and always ascending; any other sort
                // criteria leave the order the search returned.
                if (param.getSortCriteria() != null && param.getSortCriteria().getField() == AlarmField.start_time) {
                    Collections.sort(alarms, new Comparator<AlarmData>() {
                        @Override
                        public int compare(AlarmData a, AlarmData b) {
                            // Long.compare avoids the overflow that subtracting two long start
                            // times could cause.
                            return Long.compare(a.getStartTimeUTC(), b.getStartTimeUTC());
                        }
                    });
                }
                result.addAlarms(new AlarmService().createAlarms(alarms));
            } catch (RuntimeException e) {
                logger.error("queryAlarms failed: " + e.getMessage(), e);
                result.addErrorMessage("queryAlarms failed: " + e.getMessage());
            }
            return result;
        }
    }

    /**
     * The action schedules, kept in the ActionSchedule persistence region under "ACTION-SCHEDULE-"
     * and the schedule id.
     */
    public static class ActionScheduleService implements IActionScheduleService {
        /**
         * Persistence region of the schedules.
         */
        static final String REGION = "ActionSchedule";
        /**
         * A schedule with id 42 is stored under "ACTION-SCHEDULE-42".
         */
        static final String KEY_PREFIX = "ACTION-SCHEDULE-";

        /**
         * Looked up from PersistenceService on every call rather than cached in a field.
         */
        private Region<String, ActionSchedule> region() {
            return PersistenceService.getRegion(REGION);
        }

        @Override
        public ScheduleBaseResult<ActionSchedule> getAllSchedules() {
            List<ActionSchedule> schedules = new ArrayList<ActionSchedule>();
            for (Map.Entry<String, ActionSchedule> entry : region().entrySet()) {
                // Entries whose keys lack the prefix are skipped.
                if (entry.getKey().startsWith(KEY_PREFIX)) {
                    schedules.add(entry.getValue());
                }
            }
            return new ScheduleBaseResult<ActionSchedule>(schedules);
        }

        /**
         * The schedules with a context resource that this node no longer holds.
         */
        @Override
        public Set<ActionSchedule> filterActionScheduleWithNonAccessibleResource(List<ActionSchedule> actionSchedules) {
            Set<ActionSchedule> invalid = new HashSet<ActionSchedule>();
            for (ActionSchedule schedule : actionSchedules) {
                // A null adapter-kind parameter or a null UUID list means the schedule has no
                // context resources, so it is never reported as invalid.
                List<UUID> resources = schedule.getActionableAdapterKindParam() == null ? null
                        : schedule.getActionableAdapterKindParam().getContextResourceUuids();
                for (UUID resource : resources == null ? Collections.<UUID>emptyList() : resources) {
                    // The first context resource missing from the local id cache marks the
                    // schedule invalid; break stops scanning its remaining resources.
                    if (ResourceKeyIdCacheUtil.getInternalIdFromLocalCache(resource) == null) {
                        invalid.add(schedule);
                        break;
                    }
                }
            }
            return invalid;
        }

        @Override
        public void deleteSchedules(String keyPrefix, Set<String> scheduleIds) {
            for (String scheduleId : scheduleIds) {
                // The caller's prefix is used, not KEY_PREFIX, so callers must pass the prefix the
                // ids were stored under.
                region().remove(keyPrefix + scheduleId);
            }
        }

        @Override
        public void updateScheduleInternal(ActionSchedule actionSchedule) {
            // only a stored schedule is updated: one deleted meanwhile stays deleted
            region().replace(KEY_PREFIX + actionSchedule.getId(), actionSchedule);
        }
    }

    private final InitParam initParam;
    private final PluginLoader<ControllerPlugin> pluginLoader;
    /**
     * Created here with the controller, unlike the services below that need the init parameters.
     */
    private final ControllerProperties properties = new ControllerProperties();
    private final DataServiceContainer dataServiceContainer;
    private final PlatformServer platformServer;
    private final ControllerServer controllerServer;
    private final ResourceMetricKeyDataClient resourceMetricKeyDataService;
    private final DerivedAttributeClient derivedAttributeService;
    private final CapacityActionFacade capacityActionFacade = new CapacityActionFacade();
    private final CallbackHandler controllerCallbackHandler = new CallbackHandler();
    private final MaintenanceManager maintenanceManager = new MaintenanceManager();
    private final HisServiceContainer hisServiceContainer = new HisServiceContainer();
    private final ControllerApiServer controllerApiServer = new ControllerApiServer();
    private final ActionScheduleService actionScheduleService = new ActionScheduleService();
    private final ActionStatusService actionService = new ActionStatusService();
    /**
     * Built in the constructor because it needs the global persistence bean of the data service
     * container.
     */
    private final CustomProfileService customProfileService;
    private final DistributedTaskExecutor taskExecutor;
    /**
     * Started in doRun; updateResourcesOnAdapter sends collector tasks through it.
     */
    private final CommunicatorThread communicator = new CommunicatorThread();
    /**
     * Shared by both listener queue threads; registerControllerPlugins adds the listener plugins
     * to it.
     */
    private final ControllerListenerEventManager controllerListenerEventManager = new ControllerListenerEventManager();
    private final ControllerListenerEventQueueThread controllerListenerEventQueue;
    private final ControllerListenerActionEventQueueThread controllerListenerActionEventQueue;

    /**
     * Order matters: the data service container is built after the Spring service, the seeding
     * needs its global persistence bean, and the controller server is registered with the function
     * handler only after it exists.
     */
    Controller(InitParam initParam, PluginLoader<ControllerPlugin> pluginLoader) {
        this.initParam = initParam;
        this.pluginLoader = pluginLoader;
        logger.log(CustomLogLevel.information, "Starting the persistence layer...");
        // Called before the data service container is built; stop shuts down this same instance.
        SpringService.getInstance();
        dataServiceContainer = new DataServiceContainer();
        customProfileService = new CustomProfileService(dataServiceContainer.getGlobalPersistenceBean());
        // Runs on every construction but writes only when no policy exists yet.
        seedPolicies(dataServiceContainer.getGlobalPersistenceBean());
        // Likewise writes the badge symptoms only when none exist yet.
        seedBadgeSymptoms(dataServiceContainer.getGlobalPersistenceBean());
        platformServer = new PlatformServer(initParam);
        controllerServer = new ControllerServer(initParam);
        // Makes the controller server's interfaces callable through the function handler.
        initParam.gemfireFunctionHandler.registerHandler(controllerServer);
        resourceMetricKeyDataService = new ResourceMetricKeyDataClient(initParam.gemfireCache);
        derivedAttributeService = new DerivedAttributeClient(initParam.gemfireCache);
        taskExecutor = new DistributedTaskExecutor(CONTROLLER_GROUP, initParam.platformEventSender);
        // Both queue threads are given the same event manager.
        controllerListenerEventQueue = new ControllerListenerEventQueueThread(controllerListenerEventManager);
        controllerListenerActionEventQueue = new ControllerListenerActionEventQueueThread(controllerListenerEventManager);
    }

    /**
     * Writes the base policy and the default policy of policies.properties when global persistence
     * holds no policy yet (a new node). The policy cache is computed from the base policy, and the
     * resources that no group policy covers follow the default policy, its child. Both hold empty
     * package settings, so they keep the defaults that the definitions and the code give.
     */
    private static void seedPolicies(IGlobalPersistence globalPersistence) {
        // Any key starting with "Policy." skips seeding entirely, so changes to the seed file
        // never reach a node that already has policies.
        if (!globalPersistence.queryStartsWith(POLICY_NAMESPACE, Policy.class, POLICY_NAMESPACE + ".").isEmpty()) {
            return;
        }
        Properties seed = loadSeed(POLICY_SEED);
        Policy basePolicy = seedPolicy(seed, "base");
        // The base policy is created first because the default policy takes its id as its parent
        // id.
        basePolicy.setBasePolicy(true);
        Policy defaultPolicy = seedPolicy(seed, "default");
        defaultPolicy.setDefaultPolicy(true);
        defaultPolicy.setParentPolicyId(basePolicy.getId());
        // Both policies are written in a single batch call.
        globalPersistence.batchPutDelete(POLICY_NAMESPACE, Arrays.asList(basePolicy, defaultPolicy), null, null, true);
        logger.info("Wrote the base policy and the default policy: " + basePolicy + ", " + defaultPolicy);
    }

    private static Properties loadSeed(String resource) {
        Properties seed = new Properties();
        // try-with-resources closes the stream; the null check is needed because
        // getResourceAsStream returns null, not an exception, for a missing resource.
        try (InputStream in = Controller.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException(resource + " is not on the classpath");
            }
            seed.load(in);
        } catch (IOException e) {
            // A read failure is wrapped in an unchecked exception, which fails the constructor.
            throw new IllegalStateException("cannot read " + resource, e);
        }
        return seed;
    }

    /**
     * Writes the badge symptoms of badge-symptoms.properties, for all kinds (ALL, All), when global
     * persistence holds none yet: per badge a warning, an immediate and a critical symptom on its
     * badge metric, crossed at or below the value, or at or above it for a badge whose best value is
     * 0, as the badge states are held. The policies take them as their badge threshold settings.
     */
    private static void seedBadgeSymptoms(IGlobalPersistence globalPersistence) {
        // Any definition id with the badge prefix counts as already seeded, so none are rewritten.
        if (!globalPersistence.queryStartsWith(UserDataService.DEFINITION_NAMESPACE, SymptomDefinitionData.class, BADGE_SYMPTOM_PREFIX).isEmpty()) {
            return;
        }
        Properties seed = loadSeed(BADGE_SYMPTOM_SEED);
        // The order matters: the i-th comma-separated value of a property is the threshold of the
        // i-th severity; a value of "75,50,25" gives warning at 75, immediate at 50 and critical
        // at 25.
        AlertCriticalityEnum[] severities = { AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_WARNING,
                AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_IMMEDIATE, AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL };
        List<SymptomDefinitionData> symptoms = new ArrayList<SymptomDefinitionData>();
        // Each property key is taken as a badge name and resolved from the metric key "badge|"
        // plus that name.
        for (String name : seed.stringPropertyNames()) {
            Badge badge = Badge.fromMetricKey("badge|" + name);
            MetricKey metricKey = MetricKey.parseMetricKey(badge.getMetricKey());
            // The operator depends only on whether the badge is in ZERO_IS_BETTER; the same
            // operator is used for all three severities.
            int operator = BadgeThresholdSettings.ZERO_IS_BETTER.contains(badge) ? 2 : 4; // at or above, at or below the value
            // Fewer than three values throws ArrayIndexOutOfBoundsException and a non-numeric
            // value NumberFormatException, both failing construction; values after the third are
            // ignored.
            String[] values = seed.getProperty(name).split(",");
            for (int i = 0; i < severities.length; i++) {
                HTCondition condition = new HTCondition(metricKey, operator, false, Constants.ValueTypeEnum.NUMERIC,
                        Double.valueOf(values[i].trim()), null, Constants.ThresholdTypeEnum.STATIC, null);
                // The id is the prefix, the badge name, a dash and the severity level, giving
                // three distinct ids per badge.
                SymptomDefinition definition = new SymptomDefinition(BADGE_SYMPTOM_PREFIX + name + "-" + severities[i].getLevel(),
                        name + " " + severities[i].getLevel(), "ALL", "All", null, null, false, true,
                        new HashSet<SymptomState>(Collections.singleton(new SymptomState(severities[i], condition))));
                symptoms.add(new SymptomDefinitionData(definition, null, metricKey, false, Constants.ConditionTypeEnum.CONDITION_HT,
                        operator, severities[i], 1, 1, false, false, Constants.DefinitionStatusEnum.STATUS_ACTIVE, 0));
            }
        }
        // All symptoms go into one batch call, so none are written if loading or parsing failed
        // above.
        globalPersistence.batchPutDelete(UserDataService.DEFINITION_NAMESPACE, symptoms, null, null, true);
        logger.info("Wrote " + symptoms.size() + " badge symptoms for all kinds");
    }

    private static Policy seedPolicy(Properties seed, String prefix) {
        // Reads "<prefix>.name" and "<prefix>.id"; a missing id makes trim throw
        // NullPointerException and a malformed one makes UUID.fromString throw
        // IllegalArgumentException.
        Policy policy = new Policy(seed.getProperty(prefix + ".name"));
        policy.setId(UUID.fromString(seed.getProperty(prefix + ".id").trim()));
        // An empty settings map under the package kind key, so the policy overrides no setting.
        policy.getSettings().put(VMConstants.PACKAGE_RESOURCE_KIND_KEY, new HashMap<PolicyElementType, PolicyElementBase>());
        return policy;
    }

    /**
     * The controller plugins of CONTROLLER_PLUGINS_HOME, each jar naming its class in the
     * CONTROLLER_PLUGIN_CLASS manifest attribute.
     */
    public static PluginLoader<ControllerPlugin> loadPlugins() {
        logger.log(CustomLogLevel.information, "Loading controller plugins...");
        PluginLoader<ControllerPlugin> loader = new PluginLoader<ControllerPlugin>("CONTROLLER_PLUGIN_CLASS");
        // The loader is returned even when nothing loaded; registerControllerPlugins then has no
        // plugins to register.
        if (!loader.loadPlugins(System.getProperty("CONTROLLER_PLUGINS_HOME"))) {
            logger.info("No controller plugins loaded.");
        }
        return loader;
    }

    /**
     * Starts the controller's threads and its task executor, and submits the describe task.
     */
    public void doRun() {
        // The threads and the executor are all started before the describe task is submitted.
        communicator.start();
        controllerListenerEventQueue.start();
        controllerListenerActionEventQueue.start();
        taskExecutor.start();
        try {
            taskExecutor.execute(new DistributedTaskDescribe());
        } catch (AlreadyRunningException e) {
            logger.info("The describe task is run by another controller");
        } catch (DistributedTaskException e) {
            logger.error("Cannot submit the describe task: " + e.getMessage(), e);
        }
        logger.log(CustomLogLevel.information, "Controller started");
    }

    /**
     * Serves the interfaces of the loaded controller plugins through the function handler and the
     * callback handler, and lets the plugins that are controller listeners hear of changes.
     */
    public void registerControllerPlugins() {
        for (ControllerPlugin plugin : pluginLoader.getPlugins()) {
            // The interfaces the function handler reports for the plugin are registered unchanged
            // in the callback handler, so both lookups serve the same set.
            Collection<Class<?>> interfaces = initParam.gemfireFunctionHandler.registerHandler(plugin);
            controllerCallbackHandler.registerInterface(plugin, interfaces);
            // Listener plugins are added to the event manager that both queue threads share.
            if (plugin instanceof ControllerListenerEventManager.ControllerListener) {
                controllerListenerEventManager.addListener((ControllerListenerEventManager.ControllerListener) plugin);
            }
            logger.info("Registered controller plugin " + plugin.getClass().getName());
        }
    }

    public void stop() {
        // Each signalStopAndWait is called in turn, so the listener queues, then the communicator,
        // then the executor are stopped one after another.
        controllerListenerEventQueue.signalStopAndWait();
        controllerListenerActionEventQueue.signalStopAndWait();
        communicator.signalStopAndWait();
        taskExecutor.signalStopAndWait();
        // The persistence layer is shut down last, after every thread has been signalled and
        // waited for.
        SpringService.getInstance().shutdown();
        logger.log(CustomLogLevel.information, "Controller stopped");
    }

    /**
     * Sends the collectors of the resources an update of the resources' configuration, one task
     * per adapter instance that monitors some of them.
     */
    public void updateResourcesOnAdapter(Set<Integer> resourceIds) {
        IResourceDataCachingService cachingService = dataServiceContainer.getLocalResourceDataCachingService();
        // Groups the resources by the adapter instances that monitor them; a resource monitored by
        // adapters 1 and 2 lands in both sets.
        Map<Integer, Set<CachedResourceData>> byAdapter = new HashMap<Integer, Set<CachedResourceData>>();
        for (Integer resourceId : resourceIds) {
            CachedResourceData resource = cachingService.fetchById(resourceId);
            // Ids unknown to the local cache and resources without monitoring adapters are
            // skipped.
            if (resource == null || resource.getMonitoredByAdapterIds() == null) {
                continue;
            }
            for (Integer adapterId : resource.getMonitoredByAdapterIds()) {
                Set<CachedResourceData> resources = byAdapter.get(adapterId);
                if (resources == null) {
                    resources = new HashSet<CachedResourceData>();
                    byAdapter.put(adapterId, resources);
                }
                resources.add(resource);
            }
        }
        CollectorConfigConstructor constructor = new CollectorConfigConstructor();
        for (Map.Entry<Integer, Set<CachedResourceData>> entry : byAdapter.entrySet()) {
            // An adapter instance id missing from the cache is skipped, so its resources get no
            // task.
            CachedResourceData adapter = cachingService.fetchById(entry.getKey());
            if (adapter == null) {
                continue;
            }
            TaskConfig task = constructor.constructConfig(CollectorConfigConstructor.TaskTypeEnum.UPDATE, adapter,
                    entry.getValue());
            // constructConfig returns null when the adapter instance or all the resources lack a
            // key; then nothing is sent.
            if (task != null) {
                communicator.sendTask(task);
            }
        }
    }

    /**
     * The internal id of this node's analytics resource, null while it is not known.
     */
    public Integer getOwnAnalyticsResourceId() {
        ResourceKey key = new ResourceKey(PlatformEnvironment.getAnalyticsResourceName(), "vC-Ops-Analytics",
                "vCenter Operations Adapter");
        // The key carries two identifiers, the process instance id and this host's IP address, so
        // it must match the cached analytics resource on both.
        key.addIdentifier(new ResourceIdentifierConfig("NODEID", PlatformEnvironment.getProcessInstanceId(), true));
        key.addIdentifier(new ResourceIdentifierConfig("NODEHOST", CommonUtils.getIpAddress().getHostAddress(), false));
        // Only the local id cache is consulted, so the result is null until this node's resource
        // has been cached there.
        return ResourceKeyIdCacheUtil.getInternalIdFromLocalCache(key);
    }

    /**
     * Succeeds when the analytics members of all the servers that the gemfire settings count are
     * in the distributed system.
     */
    public PlatformResult areAllLdusAvailable() {
        DistributedSystem system = initParam.gemfireCache.getDistributedSystem();
        // getAllOtherMembers leaves out this member, so it is added to the list explicitly.
        List<DistributedMember> members = new ArrayList<DistributedMember>(system.getAllOtherMembers());
        members.add(system.getDistributedMember());
        int available = 0;
        for (DistributedMember member : members) {
            // Only members in the analytics group count; each member counts once.
            if (member.getGroups().contains(ANALYTICS_GROUP)) {
                available++;
            }
        }
        int expected = initParam.gemfireProperties.getServersCount();
        PlatformResult result = new PlatformResult();
        // With 2 of 3 expected nodes found, the result carries "2 of 3 nodes are available"; equal
        // or more members than expected leaves it without errors.
        if (available < expected) {
            result.addErrorMessage(available + " of " + expected + " nodes are available");
        }
        return result;
    }

    public InitParam getInitParam() {
        return initParam;
    }

    public ControllerProperties getProperties() {
        return properties;
    }

    public DataServiceContainer getDataServiceContainer() {
        return dataServiceContainer;
    }

    public PlatformServer getPlatformServer() {
        return platformServer;
    }

    public ControllerServer getControllerServer() {
        return controllerServer;
    }

    public CallbackHandler getControllerCallbackHandler() {
        return controllerCallbackHandler;
    }

    public DistributedTaskExecutor getTaskExecutor() {
        return taskExecutor;
    }

    public IResourceMetricKeyDataServer getResourceMetricKeyDataService() {
        return resourceMetricKeyDataService;
    }

    public IDerivedAttributeService getDerivedAttributeService() {
        return derivedAttributeService;
    }

    public AnalyticsClient getAnalyticsClient() {
        // Read from the init parameters, not held in a field of its own.
        return initParam.analyticsClient;
    }

    public IAlarmDataService getAlarmShardingClient() {
        // Fetched from the data service container on each call; queryAlarms goes through here.
        return dataServiceContainer.getAlarmShardingClient();
    }

    public CommunicatorThread getCommunicator() {
        return communicator;
    }

    public ControllerListenerEventManager getControllerListenerEventManager() {
        return controllerListenerEventManager;
    }

    public ControllerListenerEventQueueThread getControllerListenerEventQueue() {
        return controllerListenerEventQueue;
    }

    public ControllerListenerActionEventQueueThread getControllerListenerActionEventQueue() {
        return controllerListenerActionEventQueue;
    }

    public MaintenanceManager getMaintenanceManager() {
        return maintenanceManager;
    }

    public HisServiceContainer getHisServiceContainer() {
        return hisServiceContainer;
    }

    public CapacityActionFacade getCapacityActionFacade() {
        return capacityActionFacade;
    }

    public ICustomProfileService getCustomProfileService() {
        return customProfileService;
    }

    public IActionService getActionService() {
        return actionService;
    }

    public IActionScheduleService getActionScheduleService() {
        return actionScheduleService;
    }

    public IControllerApi getControllerApiServer() {
        return controllerApiServer;
    }
}
