/*
 * Mutable holder for one service instance: its id, application name, host, port, environment tag
 * and the kind of update it carries. Each field starts null and the setters store values
 * unchecked, so readers must handle unset fields.
 */
package com.netease.overmind.isolation.eureka.instance;

public class Instance {

    private String id;
    private String appName;
    private String host;
    /**
     * Boxed, so an unset port reads as null, and unboxing it into an int throws
     * NullPointerException.
     */
    private Integer port;
    private String env;
    private InstanceUpdateTypeEnum updateType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public InstanceUpdateTypeEnum getUpdateType() {
        return updateType;
    }

    public void setUpdateType(InstanceUpdateTypeEnum updateType) {
        this.updateType = updateType;
    }
}
