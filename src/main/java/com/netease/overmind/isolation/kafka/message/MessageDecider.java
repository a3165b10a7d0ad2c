/*
 * Decides whether this instance should consume a Kafka message, given the environment tag carried
 * with that message.
 */
package com.netease.overmind.isolation.kafka.message;

import com.netease.overmind.isolation.constant.KafkaConstant;
import com.netease.overmind.isolation.isolation.EnvConfigHolder;
import com.netease.overmind.isolation.kafka.registry.ConsumerClientRegistry;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageDecider {
    private static final Logger logger = LoggerFactory.getLogger(MessageDecider.class);

    public static boolean isNeedProcess(String topic, String envTag){

        logger.info("[kafka_isolation] topic:{}, env:{}", topic, envTag);

        // Untagged messages go only to stable instances.
        if (StringUtils.isEmpty(envTag)) {
            return EnvConfigHolder.isStableEnv();
        }

        // A non-stable instance takes only messages tagged with its own environment, e.g. tag
        // "feature-a" on an instance configured as "feature-a".
        if (!EnvConfigHolder.isStableEnv()) {
            return envTag.equals(EnvConfigHolder.ENV_TAG);
        }

        // A stable instance always takes stable-tagged messages.
        if (EnvConfigHolder.STABLE_ENV_TAG.equals(envTag)) {
            return true;
        }

        // The stable environment takes over messages whose own environment has no live consumer
        return !ConsumerClientRegistry.isAlive(topic, KafkaConstant.APPNAME + "@" + envTag);
    }
}
