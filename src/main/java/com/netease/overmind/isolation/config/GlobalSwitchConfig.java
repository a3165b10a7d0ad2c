/*
 * Reads per-component isolation switches from JVM system properties and exposes each one as a
 * boolean query. The Kafka, Dubbo, Eureka, executor and servlet switches are on when their
 * property is absent or empty. The ShenYu switch is off in that case. A value that is set goes
 * through Boolean.parseBoolean, so only a case-insensitive "true" turns a switch on.
 */
package com.netease.overmind.isolation.config;

import com.netease.overmind.isolation.custom.DomainConfig;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalSwitchConfig {

    private static final Logger logger = LoggerFactory.getLogger(DomainConfig.class);

    /**
     * These are captured in static fields when the class loads, so a property set later is not
     * seen by any of the is*Enabled methods.
     */
    private static final String KAFKA_SWITCH = System.getProperty("overmind.isolation.kafka.enabled");
    private static final String DUBBO_SWITCH = System.getProperty("overmind.isolation.dubbo.enabled");
    private static final String EUREKA_SWITCH = System.getProperty("overmind.isolation.eureka.enabled");
    private static final String EXECUTOR_SWITCH = System.getProperty("overmind.isolation.executor.enabled");
    private static final String SERVLET_SWITCH = System.getProperty("overmind.isolation.servlet.enabled");
    private static final String SHENYU_SWITCH = System.getProperty("overmind.isolation.shenyu.enabled");

    public static boolean isKafkaEnabled() {
        return parseSwitchConfig(KAFKA_SWITCH);
    }

    public static boolean isDubboEnabled() {
        return parseSwitchConfig(DUBBO_SWITCH);
    }

    public static boolean isEurekaEnabled() {
        return parseSwitchConfig(EUREKA_SWITCH);
    }

    public static boolean isExecutorEnabled() {
        return parseSwitchConfig(EXECUTOR_SWITCH);
    }

    public static boolean isServletEnabled() {
        return parseSwitchConfig(SERVLET_SWITCH);
    }

    public static boolean isShenYuEnabled() {
        // ShenYu 开关未配置时默认关闭
        return parseSwitchConfigDefaultFalse(SHENYU_SWITCH);
    }

    /**
     * An absent or empty value means enabled. Otherwise "TRUE" gives true, while "yes", "1" or
     * "on" give false.
     */
    private static boolean parseSwitchConfig(String config) {
        if (StringUtils.isEmpty(config)) {
            return true;
        }

        try {
            return Boolean.parseBoolean(config);
        } catch (Exception e) {
            logger.error("[isolation_switch] parse switch config error, config:{} msg:{}", config, e.getMessage(), e);
            return true;
        }
    }

    /**
     * Parses the same way as parseSwitchConfig, but a missing or empty value yields false, so
     * ShenYu isolation must be turned on explicitly.
     */
    private static boolean parseSwitchConfigDefaultFalse(String config) {
        if (StringUtils.isEmpty(config)) {
            return false;
        }

        try {
            return Boolean.parseBoolean(config);
        } catch (Exception e) {
            logger.error("[isolation_switch] parse switch config error, config:{} msg:{}", config, e.getMessage(), e);
            return false;
        }
    }
}
