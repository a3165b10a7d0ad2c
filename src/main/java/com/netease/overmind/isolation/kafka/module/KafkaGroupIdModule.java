/*
 * Rewrites Kafka consumer group ids while objects are being constructed, appending "@" and
 * EnvConfigHolder.ENV_TAG so each environment consumes in a separate group. Two before-advice
 * listeners on AbstractCoordinator constructors replace the constructor argument at index 1 or at
 * index 2 when it is a String. A third, on four-argument AbstractConfig constructors, edits the
 * "group.id" entry of the map passed at index 1. All three return at once while
 * GlobalSwitchConfig.isKafkaEnabled() is false.
 */
package com.netease.overmind.isolation.kafka.module;

import com.alibaba.jvm.sandbox.api.Information;
import com.alibaba.jvm.sandbox.api.LoadCompleted;
import com.alibaba.jvm.sandbox.api.listener.ext.Advice;
import com.alibaba.jvm.sandbox.api.listener.ext.AdviceListener;
import com.alibaba.jvm.sandbox.api.listener.ext.EventWatchBuilder;
import com.alibaba.jvm.sandbox.api.resource.ModuleEventWatcher;
import com.netease.overmind.isolation.config.GlobalSwitchConfig;
import com.netease.overmind.isolation.isolation.ClusterConfigHolder;
import com.netease.overmind.isolation.isolation.EnvConfigHolder;

import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Information( id = "KafkaGroupIdModule", version = "0.0.1", author = "module-author@mail.example")
public class KafkaGroupIdModule implements com.alibaba.jvm.sandbox.api.Module, LoadCompleted {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Resource
    private ModuleEventWatcher moduleEventWatcher;

    // Each watch appends the environment tag to the consumer group id so every environment consumes in its own group
    @Override
    public void loadCompleted() {
        new EventWatchBuilder(moduleEventWatcher).onClass("org.apache.kafka.clients.consumer.internals.AbstractCoordinator")
                .includeSubClasses().onBehavior("<init>")
                .onWatch(new AdviceListener() {
                    @Override
                    protected void before(Advice advice) throws Throwable {
                        if (!GlobalSwitchConfig.isKafkaEnabled()){
                            logger.info("[kafka_isolation] kafka isolation switch is off");
                            return;
                        }
                        // The new id is written back into the argument array the advice exposes,
                        // so the constructor receives the suffixed value.
                        Object[] params = advice.getParameterArray();
                        if (params.length == 0) {
                            return;
                        }

                        // Only a String at index 1 is rewritten; any other type there leaves the
                        // arguments as they were.
                        Object object = params[1];
                        if (!object.getClass().getName().equals("java.lang.String")) {
                            return;
                        }
                        String groupId = (String) object;
                        // There is no check for an existing suffix here, so "orders" with tag
                        // "dev" becomes "orders@dev" each time this runs.
                        groupId = groupId + "@" + EnvConfigHolder.ENV_TAG;
                        params[1] = groupId;

                        logger.info("[kafka_isolation] cluster:{} group id instrumented:{}",
                                ClusterConfigHolder.resolveClusterName(), groupId);
                    }
                });

        // Same rewrite as the first watch but on argument index 2. Both watches fire on every
        // coordinator constructor, so when indexes 1 and 2 both hold Strings, both get the suffix.
        new EventWatchBuilder(moduleEventWatcher).onClass("org.apache.kafka.clients.consumer.internals.AbstractCoordinator")
                .includeSubClasses().onBehavior("<init>")
                .onWatch(new AdviceListener() {
                    @Override
                    protected void before(Advice advice) throws Throwable {
                        if (!GlobalSwitchConfig.isKafkaEnabled()){
                            logger.info("[kafka_isolation] kafka isolation switch is off");
                            return;
                        }
                        Object[] params = advice.getParameterArray();
                        if (params.length == 0) {
                            return;
                        }

                        Object object = params[2];
                        if (!object.getClass().getName().equals("java.lang.String")) {
                            return;
                        }
                        String groupId = (String) object;
                        groupId = groupId + "@" + EnvConfigHolder.ENV_TAG;
                        params[2] = groupId;

                        logger.info("[kafka_isolation] cluster:{} group id instrumented:{}",
                                ClusterConfigHolder.resolveClusterName(), groupId);
                    }
                });

        new EventWatchBuilder(moduleEventWatcher)
                .onClass("org.apache.kafka.common.config.AbstractConfig")
                .includeSubClasses()
                .onBehavior("<init>")
                .onWatch(new AdviceListener(){
                    @Override
                    protected void before(Advice advice) throws Throwable {
                        if (!GlobalSwitchConfig.isKafkaEnabled()){
                            logger.info("[kafka_isolation] kafka isolation switch is off");
                            return;
                        }
                        Object[] params = advice.getParameterArray();
                        // Only four-argument constructors are handled, and for those the map of
                        // config values is taken from index 1.
                        if (params.length != 4) {
                            return;
                        }
                        // The map is changed in place, so the object that passed it in also sees
                        // the new group id.
                        Map<String, Object> values = (Map<String, Object>) params[1];
                        String groupId = (String)values.get("group.id");

                        // A missing group.id is left alone, and an id that already contains "@"
                        // plus the tag is not suffixed again, so "orders@dev" stays as it is when
                        // the same map reaches another matching constructor.
                        if (groupId != null && !groupId.contains("@" + EnvConfigHolder.ENV_TAG)) {
                            groupId = groupId + "@" + EnvConfigHolder.ENV_TAG;
                            values.put("group.id", groupId);
                        }
                        // Logged even when the id was null or left unchanged, so the line does not
                        // prove that a rewrite happened.
                        logger.info("[kafka_isolation] cluster:{} group id instrumented:{}",
                                ClusterConfigHolder.resolveClusterName(), groupId);
                    }
                });
    }
}
