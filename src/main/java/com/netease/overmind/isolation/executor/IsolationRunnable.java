/*
 * Wraps a `Runnable` so that the env tag resolved where the wrapper is created is added to
 * `IsolationContext` on the thread that runs it. `ExecutorModule` substitutes this wrapper for
 * matching pool and thread arguments.
 */
package com.netease.overmind.isolation.executor;

import com.netease.overmind.isolation.isolation.EnvConfigHolder;
import com.netease.overmind.isolation.isolation.IsolationContext;
import com.netease.overmind.isolation.isolation.IsolationEnv;

/**
 * Executor环境隔离
 *
 */
public final class IsolationRunnable implements Runnable {

    private final String envTag;
    private final Runnable runnable;

    public IsolationRunnable(Runnable runnable) {
        this.runnable = runnable;
        this.envTag = EnvConfigHolder.resolveEnvTag();
    }

    @Override
    public void run() {
        initEnvContext();
        runnable.run();
    }

    private void initEnvContext() {
        IsolationEnv env = new IsolationEnv(envTag);
        IsolationContext.addEnv(env);
    }

}
