/*
 * A JVM-sandbox module that, once loaded, watches the reply method of DubboProtocol's first
 * anonymous inner class under both the org.apache.dubbo and com.alibaba.dubbo packages. Before
 * each reply runs, the listener reads the isolation.env attachment from the invocation and adds it
 * to IsolationContext for the serving thread. After the reply, it clears that thread's context.
 */
package com.netease.overmind.isolation.dubbo;

import com.alibaba.jvm.sandbox.api.Information;
import com.alibaba.jvm.sandbox.api.LoadCompleted;
import com.alibaba.jvm.sandbox.api.listener.ext.Advice;
import com.alibaba.jvm.sandbox.api.listener.ext.AdviceListener;
import com.alibaba.jvm.sandbox.api.listener.ext.EventWatchBuilder;
import com.alibaba.jvm.sandbox.api.resource.ModuleEventWatcher;
import com.netease.overmind.isolation.config.GlobalSwitchConfig;
import com.netease.overmind.isolation.isolation.IsolationContext;
import com.netease.overmind.isolation.isolation.IsolationEnv;

import java.lang.reflect.Field;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Information(id = "DubboProviderModule", version = "0.0.1", author = "developer@corp.example")
public class DubboProviderModule implements com.alibaba.jvm.sandbox.api.Module, LoadCompleted {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Resource
    private ModuleEventWatcher moduleEventWatcher;

    @Override
    public void loadCompleted() {
        // includeSubClasses also intercepts subclasses of the handler class.
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("org.apache.dubbo.rpc.protocol.dubbo.DubboProtocol$1")
                .includeSubClasses()
                .onBehavior("reply")
                .onWatch(initReplyListener());

        // 旧版 dubbo 的包名是 com.alibaba.dubbo
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.alibaba.dubbo.rpc.protocol.dubbo.DubboProtocol$1")
                .includeSubClasses()
                .onBehavior("reply")
                .onWatch(initReplyListener());
    }

    private AdviceListener initReplyListener() {
        return new AdviceListener() {
            @Override
            protected void before(Advice advice) throws Throwable {
                if (!GlobalSwitchConfig.isDubboEnabled()) {
                    logger.info("[dubbo_isolation] dubbo isolation switch is off");
                    return;
                }

                // The second argument of reply is taken as the invocation. Its attachments field
                // is read by reflection, so one listener serves both packages' invocation classes.
                Object invocation = advice.getParameterArray()[1];
                Field attachmentsField = FieldUtils.getField(invocation.getClass(), "attachments", true);
                attachmentsField.setAccessible(true);

                Map<String, String> attachments = (Map<String, String>)attachmentsField.get(invocation);
                // A missing attachment gives a null tag, which is still wrapped and added to the
                // context.
                String envTag = attachments.get("isolation.env");

                IsolationEnv env = new IsolationEnv(envTag);
                IsolationContext.addEnv(env);
                logger.info("[dubbo_isolation] env tag added to context:{}", IsolationContext.getEnv());
            }

            @Override
            protected void after(Advice advice) throws Throwable {
                // The switch value is fixed at class load, so when it is off here, before also
                // returned early and there is nothing to clean.
                if (!GlobalSwitchConfig.isDubboEnabled()) {
                    logger.info("[dubbo_isolation] dubbo isolation switch is off");
                    return;
                }

                // Clears the per-thread state so that a pooled Dubbo thread does not carry one
                // request's tag into the next request.
                IsolationContext.cleanupThread();
            }
        };
    }
}
