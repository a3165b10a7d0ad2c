/*
 * Timer counterpart of `IsolationRunnable`: it resolves the env tag once at construction, and on
 * each run by the timer thread it adds that same tag to `IsolationContext` before running the
 * wrapped `TimerTask`.
 */
package com.netease.overmind.isolation.executor;

import com.netease.overmind.isolation.isolation.EnvConfigHolder;
import com.netease.overmind.isolation.isolation.IsolationContext;
import com.netease.overmind.isolation.isolation.IsolationEnv;

import java.util.TimerTask;

/**
 * Timer环境隔离
 */
public final class IsolationTaskTimer extends TimerTask {

    private final String envTag;
    private final TimerTask timerTask;

    public IsolationTaskTimer(TimerTask timerTask) {
        this.timerTask = timerTask;
        this.envTag = EnvConfigHolder.resolveEnvTag();
    }

    @Override
    public void run() {
        initEnvContext();
        timerTask.run();
    }

    private void initEnvContext() {
        IsolationEnv env = new IsolationEnv(envTag);
        IsolationContext.addEnv(env);
    }
}
