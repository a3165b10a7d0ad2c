/*
 * Hooks the Kafka consumer inside a JVM sandbox module so that each environment sees only its own
 * messages. After either poll overload returns, the batch's private records map is swapped for a
 * filtered copy that keeps the records MessageDecider.isNeedProcess accepts for their topic and
 * environment tag. Leading dropped records in a partition are committed past with commitSync. When
 * ConsumerRecord.value() is called, the record's tag, or EnvConfigHolder.ENV_TAG when it has none,
 * is added to IsolationContext. Every listener returns at once while
 * GlobalSwitchConfig.isKafkaEnabled() is false, and the watches are registered in loadCompleted,
 * which needs the injected moduleEventWatcher.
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
import com.netease.overmind.isolation.isolation.IsolationContext;
import com.netease.overmind.isolation.isolation.IsolationEnv;
import com.netease.overmind.isolation.kafka.message.MessageDecider;
import com.netease.overmind.isolation.kafka.message.MessageResolver;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Information( id = "KafkaConsumerModule", version = "0.0.1", author = "module-author@mail.example")
public class KafkaConsumerModule implements com.alibaba.jvm.sandbox.api.Module, LoadCompleted {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Resource
    private ModuleEventWatcher moduleEventWatcher;

    @Override
    public void loadCompleted() {

        // poll(long) and poll(Duration) are separate overloads, so each gets its own watch, and
        // each watch receives a fresh listener with the same filtering logic.
        new EventWatchBuilder(moduleEventWatcher).onClass("org.apache.kafka.clients.consumer.KafkaConsumer")
                .includeSubClasses().onBehavior("poll").withParameterTypes(long.class).onWatch(initConsumerWatch());
        new EventWatchBuilder(moduleEventWatcher).onClass("org.apache.kafka.clients.consumer.KafkaConsumer")
                .includeSubClasses().onBehavior("poll").withParameterTypes("java.time.Duration").onWatch(initConsumerWatch());

        // Put the record's environment tag into the thread context while its value is being read
        new EventWatchBuilder(moduleEventWatcher).onClass("org.apache.kafka.clients.consumer.ConsumerRecord")
                .includeSubClasses().onBehavior("value").withEmptyParameterTypes()
                .onWatch(new AdviceListener() {
                    @Override
                    protected void before(Advice advice) throws Throwable {
                        if (!GlobalSwitchConfig.isKafkaEnabled()){
                            logger.info("[kafka_isolation] kafka isolation switch is off");
                            return;
                        }
                        // The advised object is the ConsumerRecord itself, so its tag is resolved
                        // from the same record the application is reading.
                        Object target = advice.getTarget();
                        String envTag = MessageResolver.resolveEnv(target);
                        // An untagged record, or one whose tag cannot be resolved, is treated as
                        // belonging to this process's own environment.
                        if (envTag == null){
                            envTag = EnvConfigHolder.ENV_TAG;
                        }
                        IsolationContext.addEnv(new IsolationEnv(envTag));
                        logger.info("[kafka_isolation] env tag added to context:{}", IsolationContext.getEnv());
                    }
                });
    }

    private AdviceListener initConsumerWatch(){

        return new AdviceListener() {
            // Filtering runs after poll so it can act on the records poll returned before the
            // caller sees them.
            @Override
            protected void after(Advice advice) throws Throwable {
                if (!GlobalSwitchConfig.isKafkaEnabled()){
                    logger.info("[kafka_isolation] kafka isolation switch is off");
                    return;
                }
                processMessages(advice);
            }
        };
    }

    // Replaces the records of the polled batch with only those this environment should consume
    private void processMessages(Advice advice){
        Object returnObj = advice.getReturnObj();
        if (returnObj == null){
            return;
        }
        try{
            // The returned batch object is changed in place by replacing its "records" field. If
            // filtering throws, the original map stays, but any commits already made by
            // manualCommit are not undone.
            Field recordsField = returnObj.getClass().getDeclaredField("records");
            recordsField.setAccessible(true);
            Object recordsValue = recordsField.get(returnObj);
            Map<Object, Object> instrumentedRecordsMap = filterMessages(advice, recordsValue);
            recordsField.set(returnObj, instrumentedRecordsMap);
        } catch (Exception e){
            logger.error("[kafka_isolation] instrument consumer error msg:{}", e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<Object, Object> filterMessages(Advice advice, Object recordsValue) throws Exception {
        // Keys are the original partition keys; a partition keeps its entry only if at least one
        // of its records survives.
        Map<Object, Object> instrumentedRecordsMap = new HashMap<Object, Object>();
        Map<Object, Object> recordsMap = (Map<Object, Object>)recordsValue;
        for (Map.Entry<Object, Object> entry  : recordsMap.entrySet()) {
            List<Object> instrumentedRecords = new ArrayList<Object>();
            List<Object> records = (List<Object>) entry.getValue();
            for (Object record : records) {
                String topic = MessageResolver.resolveTopic(record);
                Integer partition = MessageResolver.resolvePartition(record);
                String env =  MessageResolver.resolveEnv(record);
                Long offset = MessageResolver.resolveOffset(record);
                // The cluster name is used only in the log lines.
                String cluster = ClusterConfigHolder.resolveClusterName();

                // The check is made per record within one partition. For example, records at
                // offsets 10 (dropped), 11 (dropped), 12 (kept) and 13 (dropped) commit 11 and
                // then 12, keep 12, and make no commit for 13.
                if (!MessageDecider.isNeedProcess(topic, env)) {
                    logger.info("[kafka_isolation] message filter out " +
                                    "topic:{}, partition:{}, cluster:{}, env:{}, offset:{}, record:{}",
                            topic, partition, cluster, env, offset, record);
                    // after a kept record, which is yet to be processed, the consumer's own commit goes past this one
                    if (instrumentedRecords.isEmpty()) {
                        manualCommit(advice, topic, partition, offset);
                    }
                    continue;
                }
                logger.info("[kafka_isolation] message consumed " +
                                "topic:{}, partition:{}, cluster:{} env:{}, offset:{}, record:{}",
                        topic, partition, cluster, env, offset, record);
                instrumentedRecords.add(record);
            }

            // Partitions with nothing left are left out of the map rather than mapped to an empty
            // list.
            if (!instrumentedRecords.isEmpty()) {
                instrumentedRecordsMap.put(entry.getKey(), instrumentedRecords);
            }
        }

        return instrumentedRecordsMap;
    }

    // Commits past a filtered-out record so it is not delivered again
    private void manualCommit(Advice advice, String topic, Integer partition, Long offset) throws Exception {
        Object target = advice.getTarget();
        // getMethod finds the public commitSync(Map), including an inherited one. The two Kafka
        // classes are loaded through the consumer's class loader so that the objects built here
        // are of the classes that commitSync accepts.
        Method commitMethod = target.getClass().getMethod("commitSync", Map.class);
        commitMethod.setAccessible(true);
        Class<?> topicPartitionClazz = target.getClass().getClassLoader()
                .loadClass("org.apache.kafka.common.TopicPartition");
        Constructor<?> topicPartitionConstructor = topicPartitionClazz.getConstructor(String.class, int.class);
        Object topicPartition = topicPartitionConstructor.newInstance(topic, partition);

        Class<?> offsetAndMetadataClazz = target.getClass().getClassLoader()
                .loadClass("org.apache.kafka.clients.consumer.OffsetAndMetadata");
        Constructor<?> offsetAndMetadataConstructor = offsetAndMetadataClazz.getConstructor(long.class, String.class);
        // The committed offset is the next one to read, hence offset + 1: a dropped record at 41
        // commits 42. A null partition or offset fails on unboxing, and processMessages catches
        // and logs the error.
        Object offsetAndMetadata = offsetAndMetadataConstructor.newInstance(offset + 1L, "");

        Map<Object, Object> offsets = new HashMap<Object, Object>();
        offsets.put(topicPartition, offsetAndMetadata);
        // The commit is synchronous and runs on the polling thread before poll returns to the
        // application.
        commitMethod.invoke(target, offsets);

        logger.info("[kafka_isolation] manual committed message " +
                        "topic:{}, partition:{}, cluster:{}, offset:{}",
                topic, partition, ClusterConfigHolder.resolveClusterName(), offset);
    }

}
