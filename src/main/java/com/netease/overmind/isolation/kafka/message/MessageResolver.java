/*
 * Reads fields of a Kafka consumer record, and the key serializer held by an advised object,
 * through reflection alone, so callers need no compile-time link to the client classes. Topic,
 * partition and offset come from same-named declared fields. The environment tag comes from the
 * record header keyed by EnvConfigHolder.ISOLATION_TAG when KafkaHeaderSupport.isHeaderSupport()
 * is true, and from the record key otherwise. The record accessors catch every exception, log it
 * and return null, so callers must handle null. resolveKeySerializer instead lets reflection
 * failures reach its caller, and no state is kept between calls.
 */
package com.netease.overmind.isolation.kafka.message;

import com.alibaba.jvm.sandbox.api.listener.ext.Advice;
import com.netease.overmind.isolation.isolation.EnvConfigHolder;
import com.netease.overmind.isolation.kafka.KafkaHeaderSupport;
import com.netease.overmind.isolation.kafka.enums.KeySerializerEnum;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageResolver {
    private static final Logger logger = LoggerFactory.getLogger(MessageResolver.class);

    /**
     * getDeclaredField searches only the record's own class, so a subclass that merely inherits
     * "topic" gets NoSuchFieldException, which is logged and turned into null.
     */
    public static String resolveTopic(Object consumerRecord) {
        try {
            Field topicField = consumerRecord.getClass().getDeclaredField("topic");
            topicField.setAccessible(true);
            return (String)topicField.get(consumerRecord);
        } catch (Exception e) {
            logger.error("[kafka_isolation] Fail to resolve topic info msg:{}", e.getMessage(), e);
        }

        return null;
    }

    public static Integer resolvePartition(Object consumerRecord) {
        try {
            Field partitionField = consumerRecord.getClass().getDeclaredField("partition");
            partitionField.setAccessible(true);
            // Field.get boxes the primitive int partition, which is why the cast is to Integer
            // rather than int.
            return (Integer) partitionField.get(consumerRecord);
        } catch (Exception e) {
            logger.error("[kafka_isolation] Fail to resolve partition info msg:{}", e.getMessage(), e);
        }

        return null;
    }

    /**
     * Picks the header or key source once per call; a missing tag and a reflection or cast failure
     * both end as null, which KafkaConsumerModule replaces with its own environment tag.
     */
    public static String resolveEnv(Object consumerRecord) {
        try {
            if (KafkaHeaderSupport.isHeaderSupport()) {
                return resolveEnvFromHeader(consumerRecord);
            }

            return resolveEnvFromKey(consumerRecord);
        } catch (Exception e) {
            logger.error("[kafka_isolation] Fail to resolve topic info msg:{}", e.getMessage(), e);
        }

        return null;
    }

    public static Long resolveOffset(Object consumerRecord) {
        try {
            Field offsetField = consumerRecord.getClass().getDeclaredField("offset");
            offsetField.setAccessible(true);
            // The long offset field comes back boxed, so a failure here yields null rather than a
            // default such as 0.
            return (Long) offsetField.get(consumerRecord);
        } catch (Exception e) {
            logger.error("[kafka_isolation] Fail to resolve topic info msg:{}", e.getMessage(), e);
        }

        return null;
    }

    /**
     * Returns the class name of the target's keySerializer, or null when there is no target or the
     * field is unset; topic is used only in the log lines.
     */
    public static String resolveKeySerializer(Advice advice, Object topic) throws NoSuchFieldException, IllegalAccessException {
        Object target = advice.getTarget();
        if (target == null) {
            return null;
        }

        Field keySerializerField = target.getClass().getDeclaredField("keySerializer");
        keySerializerField.setAccessible(true);
        Object keySerializerFieldValue = keySerializerField.get(target);
        if (keySerializerFieldValue == null) {
            return null;
        }

        String serializerName = keySerializerFieldValue.getClass().getName();
        // Matching by class name avoids loading the wrapper class. Only one level is unwrapped, so
        // a wrapper around another wrapper reports the inner wrapper's name.
        if (KeySerializerEnum.EXTENDED.getName().equals(serializerName)) {
            logger.info("[kafka_isolation] topic:{} extendedSerializer found, continue to resolve real serializer",
                    topic);
            Field realSerializerField = keySerializerFieldValue.getClass().getDeclaredField("serializer");
            realSerializerField.setAccessible(true);
            Object realSerializerValue = realSerializerField.get(keySerializerFieldValue);
            serializerName = realSerializerValue.getClass().getName();
        }
        logger.info("[kafka_isolation] topic:{} serializerName:{}", topic, serializerName);

        return serializerName;
    }

    /**
     * Goes through two fields, the record's "headers" object and then its own "headers" list. A
     * null or empty list gives null, as does a list where no key equals the isolation tag.
     */
    private static String resolveEnvFromHeader(Object consumerRecord) throws NoSuchFieldException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Field headersField = consumerRecord.getClass().getDeclaredField("headers");
        headersField.setAccessible(true);
        Object headersValue = headersField.get(consumerRecord);
        Field field = headersValue.getClass().getDeclaredField("headers");
        field.setAccessible(true);
        List<Object> headers = (List<Object>) field.get(headersValue);

        if (headers == null || headers.isEmpty()) {
            return null;
        }

        // The first header with a matching key wins, so later duplicates of the tag are ignored; a
        // null header value would fail in new String and be logged by resolveEnv.
        for (Object header : headers) {
            Method keyMethod = header.getClass().getDeclaredMethod("key");
            keyMethod.setAccessible(true);
            String key = (String) keyMethod.invoke(header);
            if (EnvConfigHolder.ISOLATION_TAG.equals(key)) {
                Method valueMethod = header.getClass().getDeclaredMethod("value");
                valueMethod.setAccessible(true);
                byte[] value =  (byte[]) valueMethod.invoke(header);
                // new String(byte[]) decodes with the platform default charset, unlike the UTF-8
                // decode used for ByteBuffer keys.
                return new String(value);
            }
        }

        return null;
    }

    /**
     * Handles three key shapes: byte[] decoded with the default charset, ByteBuffer decoded as
     * UTF-8, anything else cast to String. A null key gives null, and any other type throws
     * ClassCastException, which resolveEnv logs.
     */
    private static String resolveEnvFromKey(Object consumerRecord) throws NoSuchFieldException, IllegalAccessException {
        Field keyField = consumerRecord.getClass().getDeclaredField("key");
        keyField.setAccessible(true);
        Object key = keyField.get(consumerRecord);
        if (key instanceof byte[]) {
            return new String((byte[]) key);
        }
        if (key instanceof ByteBuffer) {
            // Decoding a duplicate leaves the record's own buffer position untouched, so the
            // application can still read the key afterwards.
            return StandardCharsets.UTF_8.decode(((ByteBuffer) key).duplicate()).toString();
        }

        return (String) key;
    }
}
