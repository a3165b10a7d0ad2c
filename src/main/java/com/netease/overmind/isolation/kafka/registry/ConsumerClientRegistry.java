/*
 * Keeps a process-wide map from topic to the set of env names that currently have a live consumer;
 * refresh replaces a topic's whole set, and isAlive checks whether an env is in that set.
 */
package com.netease.overmind.isolation.kafka.registry;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerClientRegistry {

    private static final Logger logger = LoggerFactory.getLogger(ConsumerClientRegistry.class);

    private static ConcurrentHashMap<String, Set<String>> registry = new ConcurrentHashMap<>();

    public static void refresh(String topic, Set<String> env) {
        registry.put(topic, env);

        logger.info("[kafka_isolation] registry updated, topic:{}, env:{}, registry:{}", topic, env, registry);
    }

    public static boolean isAlive(String topic, String env) {
        logger.info("[kafka_isolation] topic:{}, env:{}, registry:{}", topic, env, registry);
        // A topic that has never been refreshed counts as having no live env.
        if (!registry.containsKey(topic)) {
            return false;
        }

        return registry.get(topic).contains(env);
    }
}
