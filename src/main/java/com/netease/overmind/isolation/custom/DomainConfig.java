/*
 * Decides from system properties whether outgoing domains should be rewritten for isolation. The
 * interceptor is on only outside the stable environment and when its property parses as true. Two
 * comma-separated lists name the domains to match and the domains to skip. Every property is read
 * on each call, so runtime changes take effect immediately.
 */
package com.netease.overmind.isolation.custom;

import com.netease.overmind.isolation.isolation.EnvConfigHolder;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DomainConfig {

    private static final Logger logger = LoggerFactory.getLogger(DomainConfig.class);

    public static boolean isDomainInterceptorNeeded() {
        // 当前环境是稳定环境，则不做转换
        if (EnvConfigHolder.isStableEnv()) {
            return false;
        }

        // An unset or empty property, or any value other than a case-insensitive "true", leaves
        // the interceptor off.
        String domainInterceptor = System.getProperty("overmind.isolation.domain.interceptor");
        if (StringUtils.isEmpty(domainInterceptor)) {
            return false;
        }

        try {
            return Boolean.parseBoolean(domainInterceptor);
        } catch (Exception e) {
            logger.error("[http_isolation] fail to parse domain interceptor switch, msg:{}", e.getMessage(), e);
            return false;
        }
    }

    public static boolean isDomainMatched(String domain) {
        String domainSuffixConfig = System.getProperty("overmind.isolation.domain.suffix.list");
        if (StringUtils.isEmpty(domainSuffixConfig)) {
            return false;
        }

        // Entries are not trimmed, so in "a.com, b.net" the second entry begins with a space.
        String[] domainSuffixes = domainSuffixConfig.split(",");
        for (String domainSuffix : domainSuffixes) {
            // This is a substring test: with the entry "a.com", both "api.a.com" and "a.com.cn"
            // match.
            if (domain.contains(domainSuffix)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isDomainIgnore(String domain) {
        String domainSuffixConfig = System.getProperty("overmind.isolation.domain.ignore.list");
        if (StringUtils.isEmpty(domainSuffixConfig)) {
            return false;
        }

        String[] domainSuffixes = domainSuffixConfig.split(",");
        for (String domainSuffix : domainSuffixes) {
            // Ignore entries are compared as prefixes, so the entry "internal." ignores
            // "internal.api.com" but not "api.internal.com".
            if (domain.startsWith(domainSuffix)) {
                return true;
            }
        }

        return false;
    }
}
