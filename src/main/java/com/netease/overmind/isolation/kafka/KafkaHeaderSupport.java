/*
 * Tells whether Kafka header support is on, from a system property read once at load; a missing,
 * empty or non-"true" value means off.
 */
package com.netease.overmind.isolation.kafka;

import org.apache.commons.lang3.StringUtils;

public class KafkaHeaderSupport {

    private static final String HEADER_SUPPORT = System.getProperty("overmind.isolation.kafka.header.support");

    public static boolean isHeaderSupport() {
        if (StringUtils.isEmpty(HEADER_SUPPORT)) {
            return false;
        }
        return Boolean.parseBoolean(HEADER_SUPPORT);
    }
}
