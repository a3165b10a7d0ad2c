/*
 * Mirrors the Eureka client's view of registered services into InstanceRegistry by intercepting
 * DiscoveryClient. Before filterAndShuffle, the full Applications snapshot is read by reflection,
 * grouped by app name and passed to InstanceRegistry.refresh. Before updateDelta, the delta's
 * instances are applied one by one as add, update or remove according to their action type. Both
 * paths share resolveInstance and convertInstance, which walk the Applications, Application and
 * instance objects through private fields. Neither path does anything while the global Eureka
 * switch is off.
 */
package com.netease.overmind.isolation.eureka.module;

import com.alibaba.jvm.sandbox.api.Information;
import com.alibaba.jvm.sandbox.api.LoadCompleted;
import com.alibaba.jvm.sandbox.api.listener.ext.Advice;
import com.alibaba.jvm.sandbox.api.listener.ext.AdviceListener;
import com.alibaba.jvm.sandbox.api.listener.ext.EventWatchBuilder;
import com.alibaba.jvm.sandbox.api.resource.ModuleEventWatcher;
import com.netease.overmind.isolation.config.GlobalSwitchConfig;
import com.netease.overmind.isolation.eureka.instance.Instance;
import com.netease.overmind.isolation.eureka.instance.InstanceRegistry;
import com.netease.overmind.isolation.eureka.instance.InstanceUpdateTypeEnum;
import com.netease.overmind.isolation.isolation.EnvConfigHolder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Information(id = "EurekaRegistryModule", version = "0.0.1", author = "developer@example.com")
public class EurekaRegistryModule implements com.alibaba.jvm.sandbox.api.Module, LoadCompleted {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Resource
    private ModuleEventWatcher moduleEventWatcher;

    @Override
    public void loadCompleted() {
        // Full-snapshot path: the advice runs before filterAndShuffle, so the registry is rebuilt
        // from the Applications argument as it enters the method, before the client filters and
        // shuffles it.
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.netflix.discovery.DiscoveryClient").includeSubClasses()
                .onBehavior("filterAndShuffle")
                .withParameterTypes("com.netflix.discovery.shared.Applications")
                .onWatch(new AdviceListener() {

                    @Override
                    protected void before(Advice advice) throws Throwable {
                        // With the switch off only a log line is written, and InstanceRegistry is
                        // left untouched.
                        if (!GlobalSwitchConfig.isEurekaEnabled()) {
                            logger.info("[eureka_isolation] eureka isolation switch is off");
                            return;
                        }
                        Object[] parameterArray = advice.getParameterArray();
                        Object apps = parameterArray[0];
                        List<Instance> instances = resolveInstance(apps);
                        refreshRegistry(instances);
                    }
                });

        // Delta path: no parameter types are given here, so the behavior is matched by name alone,
        // and the first argument is treated as an Applications-shaped object that holds only the
        // changed instances.
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.netflix.discovery.DiscoveryClient").includeSubClasses()
                .onBehavior("updateDelta")
                .onWatch(new AdviceListener() {

                    @Override
                    protected void before(Advice advice) throws Throwable {
                        if (!GlobalSwitchConfig.isEurekaEnabled()) {
                            logger.info("[eureka_isolation] eureka isolation switch is off");
                            return;
                        }
                        Object[] parameterArray = advice.getParameterArray();
                        Object apps = parameterArray[0];
                        List<Instance> instances = resolveInstance(apps);
                        // Deltas go through per-instance calls rather than refresh, so instances
                        // not named in the delta are not touched by this path.
                        updateRegistry(instances);
                    }
                });
    }

    /**
     * Flattens an Applications object into Instance values by reading its private
     * appNameApplicationMap, then each Application's private instances set. A null or empty map
     * yields an empty list, an application with a null or empty set contributes nothing, and
     * instances that convertInstance cannot read are skipped. Any other reflective failure, such
     * as a missing field or an unexpected type, ends the whole walk: it is logged and an empty
     * list is returned, which both callers treat as nothing to apply.
     */
    @SuppressWarnings("unchecked")
    private List<Instance> resolveInstance(Object apps) {
        try {
            Field appNameField = apps.getClass().getDeclaredField("appNameApplicationMap");
            appNameField.setAccessible(true);
            Map<String, Object> appNameValue = (Map<String, Object>) appNameField.get(apps);
            if (appNameValue == null || appNameValue.isEmpty()) {
                return new ArrayList<>();
            }

            List<Instance> instances = new ArrayList<>();
            for (Map.Entry<String, Object> entry : appNameValue.entrySet()) {
                Object application = entry.getValue();
                Field instancesField = application.getClass().getDeclaredField("instances");
                instancesField.setAccessible(true);
                HashSet<Object> instancesValue = (HashSet<Object>) instancesField.get(application);
                if (instancesValue == null || instancesValue.isEmpty()) {
                    continue;
                }
                for (Object object : instancesValue) {
                    Instance instance = convertInstance(object);
                    if (instance == null) {
                        continue;
                    }
                    instances.add(instance);
                }
            }
            return instances;
        } catch (Exception e) {
            logger.error("Fail to resolve eureka instance:{}", e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    /**
     * Copies one instance object's private fields into a new Instance. A missing or inaccessible
     * field makes the whole conversion return null, so resolveInstance drops that one instance and
     * keeps the rest.
     */
    @SuppressWarnings("unchecked")
    private Instance convertInstance(Object object) {
        Instance instance = new Instance();

        try {
            Field instanceIdField = object.getClass().getDeclaredField("instanceId");
            instanceIdField.setAccessible(true);
            String instanceIdValue = (String) instanceIdField.get(object);
            instance.setId(instanceIdValue);

            Field appNameField = object.getClass().getDeclaredField("appName");
            appNameField.setAccessible(true);
            String appNameValue = (String) appNameField.get(object);
            instance.setAppName(appNameValue);

            Field hostNameField = object.getClass().getDeclaredField("hostName");
            hostNameField.setAccessible(true);
            String hostNameValue = (String) hostNameField.get(object);
            instance.setHost(hostNameValue);
            // Host falls back to ipAddr when hostName is null or empty; for example, a null
            // hostName makes the host whatever ipAddr holds.
            if (hostNameValue == null || hostNameValue.isEmpty()) {
                Field ipAddrField = object.getClass().getDeclaredField("ipAddr");
                ipAddrField.setAccessible(true);
                String ipAddrValue = (String) ipAddrField.get(object);
                instance.setHost(ipAddrValue);
            }

            Field portField = object.getClass().getDeclaredField("port");
            portField.setAccessible(true);
            Integer portValue = (Integer) portField.get(object);
            instance.setPort(portValue);

            Field metadataField = object.getClass().getDeclaredField("metadata");
            metadataField.setAccessible(true);
            Map<String, String> metadataValue = (Map<String, String>) metadataField.get(object);
            // The environment tag comes only from metadata under EnvConfigHolder.ISOLATION_TAG;
            // without that key setEnv is not called.
            if (metadataValue != null && !metadataValue.isEmpty() && metadataValue.containsKey(EnvConfigHolder.ISOLATION_TAG)) {
                instance.setEnv(metadataValue.get(EnvConfigHolder.ISOLATION_TAG));
            }

            Field actionTypeField = object.getClass().getDeclaredField("actionType");
            actionTypeField.setAccessible(true);
            Object actionTypeValue = actionTypeField.get(object);
            // actionType is matched by its toString text, so a value printing as ADDED maps to
            // ADDED. Unrecognised text gives UNDEFINED, which updateRegistry ignores, and a null
            // leaves the update type unset.
            if (actionTypeValue != null) {
                instance.setUpdateType(InstanceUpdateTypeEnum.getByName(actionTypeValue.toString()));
            }

            return instance;

        } catch (NoSuchFieldException e) {
            logger.error(e.getMessage(), e);
        } catch (SecurityException e) {
            logger.error(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Groups instances by app name, keeping input order within each list; for example, [a1(A),
     * b1(B), a2(A)] gives {A:[a1,a2], B:[b1]}. The put is needed only for a newly created list;
     * for an existing one it stores the same reference again.
     */
    private Map<String, List<Instance>> convertToMap(List<Instance> instances) {
        Map<String, List<Instance>> instanceMap = new HashMap<>();

        for (Instance instance : instances) {
            List<Instance> instanceList = instanceMap.get(instance.getAppName());
            if (instanceList == null) {
                instanceList = new ArrayList<>();
            }

            instanceList.add(instance);
            instanceMap.put(instance.getAppName(), instanceList);
        }

        return instanceMap;
    }

    /**
     * An empty list, whether from an empty snapshot or a failed resolve, skips refresh entirely,
     * so this path never hands InstanceRegistry an empty map.
     */
    private void refreshRegistry(List<Instance> instances) {
        if (instances.isEmpty()) {
            return;
        }
        Map<String, List<Instance>> instanceMap = convertToMap(instances);
        InstanceRegistry.refresh(instanceMap);
    }

    private void updateRegistry(List<Instance> instances) {
        if (instances.isEmpty()) {
            return;
        }

        for (Instance instance : instances) {
            // ADDED goes to add, MODIFIED to update and DELETED to remove; UNDEFINED reaches
            // default and is ignored.
            switch (instance.getUpdateType()) {
                case ADDED:
                    InstanceRegistry.add(instance);
                    break;
                case MODIFIED:
                    InstanceRegistry.update(instance);
                    break;
                case DELETED:
                    InstanceRegistry.remove(instance);
                default:
                    break;
            }
        }

    }

}
