/*
 * Registers JVM-Sandbox watches on thread-pool `execute` calls and on three `Thread` constructors.
 * When a submitted `Runnable` comes from the `com.netease.overmind` package tree, the watch swaps
 * it for an `IsolationRunnable` before the real method body runs. `loadCompleted` builds six
 * watches, and each one gets its own listener from `initExecuteListener`. Each listener reads the
 * global switch on every call, so turning it off or on takes effect without registering the
 * watches again. The wrapper captures the caller's env tag at submission time, so the worker
 * thread can restore it.
 */
package com.netease.overmind.isolation.executor;

import com.alibaba.jvm.sandbox.api.Information;
import com.alibaba.jvm.sandbox.api.LoadCompleted;
import com.alibaba.jvm.sandbox.api.Module;
import com.alibaba.jvm.sandbox.api.listener.ext.Advice;
import com.alibaba.jvm.sandbox.api.listener.ext.AdviceListener;
import com.alibaba.jvm.sandbox.api.listener.ext.EventWatchBuilder;
import com.alibaba.jvm.sandbox.api.resource.ModuleEventWatcher;
import com.netease.overmind.isolation.config.GlobalSwitchConfig;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executor模块
 */
@Information(id = "ExecutorModule", version = "0.0.1", author = "dev@mail.example")
public class ExecutorModule implements Module, LoadCompleted {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Injected by the sandbox container; every watch built in `loadCompleted` depends on it being
     * set.
     */
    @Resource
    private ModuleEventWatcher moduleEventWatcher;

    /**
     * `includeBootstrap` is required because these JDK classes are loaded by the bootstrap loader.
     * `includeSubClasses` extends each watch to custom pool or thread subclasses.
     */
    @Override
    public void loadCompleted() {
        // 监听线程池
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("java.util.concurrent.ThreadPoolExecutor")
                .includeSubClasses()
                .includeBootstrap()
                .onBehavior("execute")
                .onWatch(initExecuteListener());
        // `ScheduledThreadPoolExecutor` overrides `execute`, so it gets its own watch alongside
        // the `ThreadPoolExecutor` one.
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("java.util.concurrent.ScheduledThreadPoolExecutor")
                .includeSubClasses()
                .includeBootstrap()
                .onBehavior("execute")
                .onWatch(initExecuteListener());
        // No parameter types are given here, so every `execute` overload declared by
        // `ForkJoinPool` is matched.
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("java.util.concurrent.ForkJoinPool")
                .includeSubClasses()
                .includeBootstrap()
                .onBehavior("execute")
                .onWatch(initExecuteListener());

        // The `Thread` constructors are matched by exact signature, so that parameter 0 is always
        // the `Runnable` target; this covers threads created directly rather than through a pool.
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("java.lang.Thread")
                .includeSubClasses()
                .includeBootstrap()
                .onBehavior("<init>")
                .withParameterTypes("java.lang.Runnable", "java.security.AccessControlContext")
                .onWatch(initExecuteListener());
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("java.lang.Thread")
                .includeSubClasses()
                .includeBootstrap()
                .onBehavior("<init>")
                .withParameterTypes("java.lang.Runnable")
                .onWatch(initExecuteListener());
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("java.lang.Thread")
                .includeSubClasses()
                .includeBootstrap()
                .onBehavior("<init>")
                .withParameterTypes("java.lang.Runnable", "java.lang.String")
                .onWatch(initExecuteListener());
    }

    /**
     * 初始化线程监听器
     */
    private AdviceListener initExecuteListener() {
        return new AdviceListener() {
            @Override
            protected void before(final Advice advice) throws Throwable {
                // Checked on each invocation, so the switch can change at runtime. When it is off,
                // the argument is left untouched and an info line is logged for every watched
                // call.
                if (!GlobalSwitchConfig.isExecutorEnabled()) {
                    logger.info("[executor_isolation] executor isolation switch is off");
                    return;
                }

                // Every watched behavior takes the task as its first parameter, which is why the
                // index is fixed at 0.
                Runnable runnable = (Runnable) advice.getParameterArray()[0];

                // 1. 如果是自定义的Runnable，则用IsolationRunnable封装来实现隔离
                if (runnable.getClass().getName().startsWith("com.netease.overmind")) {
                    IsolationRunnable isolationRunnable = new IsolationRunnable(runnable);
                    // Writing into the parameter array replaces the argument the real method
                    // receives, so the pool or thread ends up running the wrapper; runnables from
                    // other packages pass through unchanged.
                    advice.getParameterArray()[0] = isolationRunnable;
                }
            }
        };
    }

}
