/*
 * Works out which isolation environment the process or current thread belongs to, using system
 * properties and the thread's IsolationContext.
 */
package com.netease.overmind.isolation.isolation;

import org.apache.commons.lang3.StringUtils;

public class EnvConfigHolder {
    public static final String STABLE_ENV_TAG = "stable";

    public static final String ENV_TAG = System.getProperty("overmind.isolation.env");
    public static final String ISOLATION_TAG = "isolation.env";
    public static final String ISOLATION_TAG_HEADER = "isolation-env";

    public static Boolean isStableEnv() {
        // Read on each call, unlike ENV_TAG, which is fixed when the class loads.
        String isStableEnvFromSysProperty = System.getProperty("overmind.isolation.isStableEnv");
        if (StringUtils.isNotEmpty(isStableEnvFromSysProperty)) {
            boolean isStable = Boolean.parseBoolean(isStableEnvFromSysProperty);
            if (isStable) {
                return true;
            }
        }

        // A false, unparsable or absent flag falls through to comparing the configured tag with
        // "stable".
        return STABLE_ENV_TAG.equals(ENV_TAG);
    }

    public static String resolveEnvTag() {
        String env = IsolationContext.getEnv();
        if (env == null || env.isEmpty()) {
            return ENV_TAG;
        }

        return env;
    }
}
