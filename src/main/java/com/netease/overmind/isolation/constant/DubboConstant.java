/*
 * Query-string fragments that tag Dubbo URLs with the isolation env.
 */
package com.netease.overmind.isolation.constant;

import com.netease.overmind.isolation.isolation.EnvConfigHolder;

public class DubboConstant {

    /**
     * Percent-encoded form of "&isolation.env=" followed by the tag, built once when the class
     * loads.
     */
    public static final String ENV_ZK_PATH = "%26isolation.env%3D" + EnvConfigHolder.ENV_TAG;

    public static final String ENV_DUBBO_URL_PATH = "&isolation.env=";
}
