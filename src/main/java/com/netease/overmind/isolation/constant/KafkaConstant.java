/*
 * Application name from the overmind.isolation.appName system property, which is null when it is
 * unset.
 */
package com.netease.overmind.isolation.constant;

public class KafkaConstant {

    public static final String APPNAME = System.getProperty("overmind.isolation.appName");

}
