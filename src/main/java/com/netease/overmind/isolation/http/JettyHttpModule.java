/*
 * Instruments Jetty's `HttpClient.send` so that outgoing requests carry the current env tag under
 * two header names, `isolation.env` and `isolation-env`. The listener runs before `send`, reaches
 * the request's private `headers` field by reflection and calls that object's `add(String,
 * String)`. The tag is resolved again on each call, so it reflects `EnvConfigHolder` at send time.
 */
package com.netease.overmind.isolation.http;

import com.alibaba.jvm.sandbox.api.Information;
import com.alibaba.jvm.sandbox.api.LoadCompleted;
import com.alibaba.jvm.sandbox.api.Module;
import com.alibaba.jvm.sandbox.api.listener.ext.Advice;
import com.alibaba.jvm.sandbox.api.listener.ext.AdviceListener;
import com.alibaba.jvm.sandbox.api.listener.ext.EventWatchBuilder;
import com.alibaba.jvm.sandbox.api.resource.ModuleEventWatcher;
import com.netease.overmind.isolation.isolation.ClusterConfigHolder;
import com.netease.overmind.isolation.isolation.EnvConfigHolder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Information(id = "JettyHttpModule", version = "0.0.1", author = "dev@mail.example")
public class JettyHttpModule implements Module, LoadCompleted {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Resource
    private ModuleEventWatcher moduleEventWatcher;

    /**
     * Only the two-argument `send` overload is handled; the request is taken from parameter 0.
     */
    @Override
    public void loadCompleted() {
        /*
        0. HttpClient.send
        */
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("org.eclipse.jetty.client.HttpClient")
                .includeSubClasses()
                .onBehavior("send")
                .onWatch(
                        new AdviceListener() {

                            @Override
                            protected void before(Advice advice) throws Throwable {
                                Object[] parameters = advice.getParameterArray();
                                if (parameters.length != 2) {
                                    return;
                                }
                                // 1. 添加HTTP请求header
                                Object request = parameters[0];
                                addHeader(request);
                            }
                        });
    }

    private void addHeader(Object request) throws Exception {
        // `getDeclaredField` searches only the request's runtime class, not its superclasses. A
        // request class without its own `headers` field therefore makes `before` throw
        // `NoSuchFieldException`.
        Field headersField = request.getClass().getDeclaredField("headers");
        headersField.setAccessible(true);
        Object headersValue = headersField.get(request);

        // The same declared-only lookup applies to `add`. Both header names get the same value, so
        // a receiver reading either spelling sees the tag.
        Method addMethod = headersValue.getClass().getDeclaredMethod("add", String.class, String.class);
        addMethod.setAccessible(true);
        addMethod.invoke(headersValue, "isolation.env", EnvConfigHolder.resolveEnvTag());
        addMethod.invoke(headersValue, "isolation-env", EnvConfigHolder.resolveEnvTag());
        // The cluster name only appears in this log line; it is not sent as a header.
        logger.debug("[jettyhttp_isolation] header added cluster:{} env:{}",
                ClusterConfigHolder.resolveClusterName(), EnvConfigHolder.resolveEnvTag());
    }

}
