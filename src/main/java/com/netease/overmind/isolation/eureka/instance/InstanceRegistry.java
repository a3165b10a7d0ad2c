/*
 * Keeps a process-wide, in-memory table of service instances grouped by app name, and picks one at
 * random for a caller's environment. Every method that changes the table is synchronized on the
 * class. refresh swaps in a whole new map, while add, update and remove edit one app's list and
 * match instances by id. get filters by env, falls back to "stable", and then falls back to every
 * instance of the app.
 */
package com.netease.overmind.isolation.eureka.instance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class InstanceRegistry {

    // key: appName, value: List of Instances
    private static Map<String, List<Instance>> instanceRegistry = new HashMap<>();

    private static final Random RANDOM = new Random();

    /**
     * Replaces the whole table in one assignment; entries added earlier are dropped, not merged.
     */
    public static synchronized void refresh(Map<String, List<Instance>> instances) {
        instanceRegistry = instances;
    }

    public static synchronized void add(Instance instance) {
        List<Instance> instances = instanceRegistry.get(instance.getAppName());
        if (instances == null) {
            instances = new ArrayList<>();
        }
        // Keeps at most one entry per id: an existing entry with the same id is removed, so the
        // new object replaces it at the end of the list.
        if (isExist(instances, instance)) {
            removeFromList(instances, instance);
        }
        instances.add(instance);
        // Only a newly created list needs this put; for an existing list it stores the same
        // reference again.
        instanceRegistry.put(instance.getAppName(), instances);
    }

    public static synchronized void update(Instance instance) {
        // Clearing every entry with this id first makes update act as add-or-replace. If the app
        // key still exists, even with a now empty list, the instance is appended there; otherwise
        // add creates the list.
        remove(instance);

        List<Instance> instances = instanceRegistry.get(instance.getAppName());
        if (instances == null) {
            add(instance);
            return;
        }
        instances.add(instance);
        instanceRegistry.put(instance.getAppName(), instances);
    }

    public static synchronized void remove(Instance instance) {
        List<Instance> instances = instanceRegistry.get(instance.getAppName());
        if (instances == null) {
            return;
        }
        removeFromList(instances, instance);
        instanceRegistry.put(instance.getAppName(), instances);
    }

    public static Map<String, List<Instance>> getInstanceRegistry() {
        return instanceRegistry;
    }

    /**
     * Example: for env "dev", take an app with only a "stable" instance and an untagged one. The
     * first lookup is empty and the second finds the stable instance, so that one is chosen.
     * Returns null only when the app has no instances at all.
     */
    public static synchronized Instance get(String appName, String env) {
        // get target env first
        List<Instance> instances = getWithEnv(appName, env);
        // try to fallback to stable
        if (instances.isEmpty()) {
            instances = getWithEnv(appName, "stable");
        }
        // fall back to all instances of the app
        if (instances.isEmpty()) {
            instances = getWithoutEnv(appName);
        }
        if (instances.isEmpty()) {
            return null;
        }
        return randomSelect(instances);
    }

    public static List<Instance> getWithEnv(String appName, String env) {
        List<Instance> instances = instanceRegistry.get(appName);
        if (instances == null) {
            return new ArrayList<>();
        }
        return filterInstanceByEnv(instances, env);
    }

    public static List<Instance> getWithoutEnv(String appName) {
        List<Instance> instances = instanceRegistry.get(appName);
        if (instances == null) {
            return new ArrayList<>();
        }
        return instances;
    }

    private static List<Instance> filterInstanceByEnv(List<Instance> instances, String env) {
        List<Instance> targetInstances = new ArrayList<>();
        for (Instance instance : instances) {
            // Instances without an env never match any env here, including "stable"; get reaches
            // them only through its all-instances fallback.
            if (instance.getEnv() == null) {
                continue;
            }
            if (instance.getEnv().equals(env)) {
                targetInstances.add(instance);
            }
        }
        return targetInstances;
    }

    private static boolean isExist(List<Instance> instances, Instance newInstance) {
        for (Instance instance : instances) {
            if (instance.getId().equals(newInstance.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every entry with a matching id, not just the first. Removing through the iterator
     * lets the list shrink mid-loop without a ConcurrentModificationException.
     */
    private static void removeFromList(List<Instance> instances, Instance newInstance) {
        Iterator<Instance> iterator = instances.iterator();
        while (iterator.hasNext()) {
            Instance instance = iterator.next();
            if (instance.getId().equals(newInstance.getId())) {
                iterator.remove();
            }
        }
    }

    /**
     * nextInt throws on a bound of zero, so the list must be non-empty; get checks this before
     * calling.
     */
    private static Instance randomSelect(List<Instance> instances) {
        return instances.get(RANDOM.nextInt(instances.size()));
    }

}
