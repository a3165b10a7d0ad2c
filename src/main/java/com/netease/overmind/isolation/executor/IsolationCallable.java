/*
 * Wraps a `Callable` so that the env tag resolved on the thread constructing the wrapper is added
 * to `IsolationContext` on whichever thread later invokes `call`, then delegates and returns the
 * wrapped result unchanged.
 */
package com.netease.overmind.isolation.executor;

import com.netease.overmind.isolation.isolation.EnvConfigHolder;
import com.netease.overmind.isolation.isolation.IsolationContext;
import com.netease.overmind.isolation.isolation.IsolationEnv;

import java.util.concurrent.Callable;

/**
 * Executor环境隔离
 */
public final class IsolationCallable<V> implements Callable<V> {

    private final String envTag;
    private final Callable<V> callable;

    public IsolationCallable(Callable<V> callable) {
        this.callable = callable;
        this.envTag = EnvConfigHolder.resolveEnvTag();
    }

    @Override
    public V call() throws Exception {
        initEnvContext();
        return callable.call();
    }

    private void initEnvContext() {
        IsolationEnv env = new IsolationEnv(envTag);
        IsolationContext.addEnv(env);
    }

}
