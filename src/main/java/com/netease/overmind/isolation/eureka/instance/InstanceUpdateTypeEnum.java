/*
 * Kinds of change an instance update can carry; getByName matches names exactly and
 * case-sensitively, and returns UNDEFINED for a null or unknown name.
 */
package com.netease.overmind.isolation.eureka.instance;

public enum InstanceUpdateTypeEnum {
    ADDED, MODIFIED, DELETED, UNDEFINED;

    public static InstanceUpdateTypeEnum getByName(String name) {
        for (InstanceUpdateTypeEnum updateTypeEnum : InstanceUpdateTypeEnum.values()) {
            if (updateTypeEnum.name().equals(name)) {
                return updateTypeEnum;
            }
        }
        return UNDEFINED;
    }
}
