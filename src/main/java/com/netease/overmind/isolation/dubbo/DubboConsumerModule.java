/*
 * Uses JVM Sandbox hooks on Dubbo's AbstractClusterInvoker and its subclasses, under both the
 * org.apache.dubbo and com.alibaba.dubbo package names, to keep consumer calls inside an isolation
 * environment. Before doSelect, the candidate invokers are narrowed by InvokerFilter. Before
 * invoke, the resolved environment tag is written into the invocation's attachments. After list,
 * in the com.alibaba.dubbo namespace only, the returned invokers are filtered and substituted.
 * Every listener first checks GlobalSwitchConfig.isDubboEnabled and leaves the call untouched when
 * it is off.
 */
package com.netease.overmind.isolation.dubbo;

import com.alibaba.fastjson.JSON;
import com.alibaba.jvm.sandbox.api.Information;
import com.alibaba.jvm.sandbox.api.LoadCompleted;
import com.alibaba.jvm.sandbox.api.ProcessController;
import com.alibaba.jvm.sandbox.api.listener.ext.Advice;
import com.alibaba.jvm.sandbox.api.listener.ext.AdviceListener;
import com.alibaba.jvm.sandbox.api.listener.ext.EventWatchBuilder;
import com.alibaba.jvm.sandbox.api.resource.ModuleEventWatcher;
import com.netease.overmind.isolation.config.GlobalSwitchConfig;
import com.netease.overmind.isolation.isolation.EnvConfigHolder;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Information(id = "DubboConsumerModule", version = "0.0.1", author = "developer@corp.example")
public class DubboConsumerModule implements com.alibaba.jvm.sandbox.api.Module, LoadCompleted {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Resource
    private ModuleEventWatcher moduleEventWatcher;

    /**
     * Each chain registers one watch from a class pattern with subclasses, a method name and a
     * listener, and each watch gets its own listener instance.
     */
    @Override
    public void loadCompleted() {
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("org.apache.dubbo.rpc.cluster.support.AbstractClusterInvoker")
                .includeSubClasses()
                .onBehavior("doSelect")
                .onWatch(initSelectListener());

        new EventWatchBuilder(moduleEventWatcher)
                .onClass("org.apache.dubbo.rpc.cluster.support.AbstractClusterInvoker")
                .includeSubClasses()
                .onBehavior("invoke")
                .onWatch(initInvokeListener());

        // 旧版 dubbo 的包名是 com.alibaba.dubbo
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.alibaba.dubbo.rpc.cluster.support.AbstractClusterInvoker")
                .includeSubClasses()
                .onBehavior("doSelect")
                .onWatch(initSelectListener());

        // 旧版 dubbo 的包名是 com.alibaba.dubbo
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.alibaba.dubbo.rpc.cluster.support.AbstractClusterInvoker")
                .includeSubClasses()
                .onBehavior("invoke")
                .onWatch(initInvokeListener());

        // The list hook exists only for com.alibaba.dubbo; for org.apache.dubbo, invokers are
        // narrowed in doSelect alone.
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.alibaba.dubbo.rpc.cluster.support.AbstractClusterInvoker")
                .includeSubClasses()
                .onBehavior("list")
                .onWatch(initListListener());
    }

    /**
     * Builds the listener that runs before doSelect and narrows the invokers it will choose from.
     */
    private AdviceListener initSelectListener() {
        return new AdviceListener() {
            @Override
            protected void before(Advice advice) throws Throwable {
                if (!GlobalSwitchConfig.isDubboEnabled()) {
                    logger.info("[dubbo_isolation] dubbo isolation switch is off");
                    return;
                }

                Object[] parameterArray = advice.getParameterArray();
                // Only the four-argument doSelect form is handled, with the candidate list at
                // index 2; any other arity passes through unchanged.
                if (parameterArray.length != 4) {
                    return;
                }

                List<Object> invokers = (List<Object>)parameterArray[2];

                // 按隔离环境、stable环境的优先级顺序来过滤
                invokers = InvokerFilter.filter(invokers);

                logger.info("[dubbo_isolation] invoker instrumented:{}", invokers);
                // Writes the result into the third slot of the parameter array, and when no
                // environment or stable invoker matched, InvokerFilter returns the original list.
                parameterArray[2] = invokers;
            }
        };
    }

    /**
     * Builds the listener that runs before invoke and tags the outgoing invocation with the
     * environment.
     */
    private AdviceListener initInvokeListener() {
        return new AdviceListener() {
            @Override
            protected void before(Advice advice) throws Throwable {
                if (!GlobalSwitchConfig.isDubboEnabled()) {
                    logger.info("[dubbo_isolation] dubbo isolation switch is off");
                    return;
                }

                try {
                    Object invocation = advice.getParameterArray()[0];
                    // getDeclaredField searches only the invocation's own class, so if the field
                    // is declared elsewhere, the resulting NoSuchFieldException is caught below.
                    Field attachmentsField = invocation.getClass().getDeclaredField("attachments");
                    attachmentsField.setAccessible(true);

                    Map<String, String> attachments = (Map<String, String>)attachmentsField.get(invocation);
                    String env = EnvConfigHolder.resolveEnvTag();
                    // Adds or overwrites the isolation.env entry, so a resolved tag of dev yields
                    // isolation.env=dev.
                    attachments.put("isolation.env", env);

                    attachmentsField.set(invocation, attachments);
                    logger.info("[dubbo_isolation] attachment instrumented:{}", attachments);
                } catch (Exception e) {
                    logger.error("[dubbo_isolation] error:{}", e.getMessage(), e);
                }
            }
        };
    }

    private AdviceListener initListListener() {
        return new AdviceListener() {
            @Override
            protected void after(Advice advice) throws Throwable {
                if (!GlobalSwitchConfig.isDubboEnabled()) {
                    logger.info("[dubbo_isolation] dubbo isolation switch is off");
                    return;
                }

                List<Object> invokers = (List<Object>) advice.getReturnObj();

                logger.info("[dubbo_isolation] invoker before instrumentation:{}", JSON.toJSONString(invokers));

                invokers = InvokerFilter.filter(invokers);

                logger.info("[dubbo_isolation] invoker after instrumentation:{}", JSON.toJSONString(invokers));

                // returnImmediately makes list hand the filtered invokers to its caller in place
                // of its own result.
                ProcessController.returnImmediately(invokers);
            }
        };
    }

}
