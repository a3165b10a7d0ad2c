/*
 * Immutable wrapper holding one environment name, fixed at construction; null is accepted
 * unchanged.
 */
package com.netease.overmind.isolation.isolation;

public class IsolationEnv {

    private final String env;

    public IsolationEnv(String env) {
        this.env = env;
    }

    public String getEnv() {
        return env;
    }
}
