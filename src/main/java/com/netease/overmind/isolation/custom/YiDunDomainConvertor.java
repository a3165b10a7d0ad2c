/*
 * Rewrites a domain so its first label carries the current env tag. With tag "dev",
 * "api.example.com" becomes "api-dev.example.com". If no tag resolves, the domain is returned
 * unchanged.
 */
package com.netease.overmind.isolation.custom;

import com.netease.overmind.isolation.isolation.EnvConfigHolder;

import org.apache.commons.lang3.StringUtils;

/**
 * 易盾定制域名转换器
 */
public class YiDunDomainConvertor {

    public static String convert(String originalDomain) {
        String env = EnvConfigHolder.resolveEnvTag();
        if (StringUtils.isBlank(env)) {
            return originalDomain;
        }

        String[] subDomains = originalDomain.split("\\.");
        String originalSubDomain = subDomains[0];
        // A label that already contains the tag is left as is, so converting twice does not append
        // it again.
        if (!originalSubDomain.contains(env)) {
            String newSubDomain = originalSubDomain + "-" + env;
            subDomains[0] = newSubDomain;
        }

        return StringUtils.join(subDomains, ".");
    }
}
