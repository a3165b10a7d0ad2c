/*
 * Reports the cluster name read once from a system property at class load, falling back to
 * "default" when it is blank.
 */
package com.netease.overmind.isolation.isolation;

import org.apache.commons.lang3.StringUtils;

public class ClusterConfigHolder {
    public static final String CLUSTER_NAME = System.getProperty("com.cmdb.clustername");

    public static String resolveClusterName() {
        if (StringUtils.isNotBlank(CLUSTER_NAME)) {
            return CLUSTER_NAME;
        }

        return "default";
    }
}
