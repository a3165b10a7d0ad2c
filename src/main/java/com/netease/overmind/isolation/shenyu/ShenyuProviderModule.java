/*
 * Applies environment isolation in a ShenYu gateway through three hooks. DividePlugin.doExecute
 * and ApacheDubboPlugin.doDubboInvoker bind the request's isolation-env header (default stable)
 * into IsolationContext before the call and clear it after. LoadBalancerFactory.selector narrows
 * its candidate upstream list to those whose group equals that env. The selector hook reads the
 * env that an execute hook set earlier for the same call. Every hook does nothing when the ShenYu
 * switch is off.
 */
package com.netease.overmind.isolation.shenyu;

import com.alibaba.jvm.sandbox.api.Information;
import com.alibaba.jvm.sandbox.api.LoadCompleted;
import com.alibaba.jvm.sandbox.api.listener.ext.Advice;
import com.alibaba.jvm.sandbox.api.listener.ext.AdviceListener;
import com.alibaba.jvm.sandbox.api.listener.ext.EventWatchBuilder;
import com.alibaba.jvm.sandbox.api.resource.ModuleEventWatcher;
import com.netease.overmind.isolation.config.GlobalSwitchConfig;
import com.netease.overmind.isolation.isolation.IsolationContext;
import com.netease.overmind.isolation.isolation.IsolationEnv;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Information(id = "ShenyuProviderModule", version = "0.0.1", author = "carol@corp.example")
public class ShenyuProviderModule implements com.alibaba.jvm.sandbox.api.Module, LoadCompleted {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private static String DIVIDE_PLUGIN_CLASS = "org.apache.shenyu.plugin.divide.DividePlugin";
    private static String DUBBO_PLUGIN_CLASS = "org.apache.shenyu.plugin.apache.dubbo.ApacheDubboPlugin";
    private static final String LOAD_BALANCER_FACTORY = "org.apache.shenyu.loadbalancer.factory.LoadBalancerFactory";
    private static final String PROTOCOL_HTTP = "http://";

    @Resource
    private ModuleEventWatcher moduleEventWatcher;

    @Override
    public void loadCompleted() {
        new EventWatchBuilder(moduleEventWatcher)
                .onClass(DIVIDE_PLUGIN_CLASS)
                .includeSubClasses()
                .onBehavior("doExecute")
                .onWatch(initExecuteAdviceListener());

        new EventWatchBuilder(moduleEventWatcher)
                .onClass(DUBBO_PLUGIN_CLASS)
                .includeSubClasses()
                .onBehavior("doDubboInvoker")
                .onWatch(initExecuteAdviceListener());

        new EventWatchBuilder(moduleEventWatcher)
                .onClass(LOAD_BALANCER_FACTORY)
                .onBehavior("selector")
                .onWatch(initSelectAdviceListener());
    }

    private AdviceListener initExecuteAdviceListener() {
        return new AdviceListener() {
            @Override
            protected void before(Advice advice) throws Exception {
                if (!GlobalSwitchConfig.isShenYuEnabled()) {
                    return;
                }
                // The first argument is taken as the exchange. getRequest is called with
                // forceAccess true so a non-public method is still reached, and then the first
                // isolation-env header value is read.
                Object exchange = advice.getParameterArray()[0];
                Object request = MethodUtils.invokeMethod(exchange, true, "getRequest");
                Object headers = MethodUtils.invokeMethod(request,"getHeaders" );
                Object envTag = MethodUtils.invokeMethod(headers, "getFirst", "isolation-env");
                // A missing header falls back to stable, so each request through these plugins
                // gets an env, and the selector then prefers upstreams in group stable.
                IsolationContext.addEnv(new IsolationEnv(envTag!=null ? envTag.toString() : "stable"));
                logger.info("[shenYu_isolation] env:{}", IsolationContext.getEnv());
            }

            @Override
            protected void after(Advice advice) {
                if (!GlobalSwitchConfig.isShenYuEnabled()) {
                    return;
                }
                IsolationContext.cleanupThread();
            }
        };
    }

    private AdviceListener initSelectAdviceListener() {
        return new AdviceListener() {
            @Override
            protected void before(Advice advice) throws Exception {
                if (!GlobalSwitchConfig.isShenYuEnabled()) {
                    return;
                }
                Object[] parameterArray = advice.getParameterArray();
                // Only the three-argument selector overload is filtered; any other arity passes
                // through unchanged.
                if (parameterArray.length != 3) {
                    return;
                }
                List<Object> invokers = (List<Object>) parameterArray[0];
                invokers = filter(invokers);
                parameterArray[0] = invokers;

            }
        };
    }


    public List<Object> filter(List<Object> invokers) throws Exception {
        String envTag = IsolationContext.getEnv();
        if (StringUtils.isBlank(envTag) ||
                invokers == null ||
                invokers.isEmpty() ||
                !isHttpRequest(invokers.get(0))) {
            return invokers;
        }
        List<Object> filteredInvokers = new ArrayList<>();
        for (Object invoker : invokers) {
            // getGroup is resolved reflectively on each invoker, and any exception from it
            // propagates out of filter uncaught.
            String group = (String)MethodUtils.invokeMethod(invoker, "getGroup");
            if (StringUtils.isNotBlank(group) && group.equals(envTag)) {
                filteredInvokers.add(invoker);
            }
        }
        // when no invoker matches the env group, fall back to the full list
        if( !filteredInvokers.isEmpty()){
            logger.info("[shenYu_isolation] filter invoker:{},eve:{}",filteredInvokers,envTag);
            return filteredInvokers;
        }else{
            return invokers;
        }
    }

    private boolean isHttpRequest(Object upstream) {
        try {
            Object protocol = MethodUtils.invokeMethod(upstream, "getProtocol");
            if (protocol != null && protocol.equals(PROTOCOL_HTTP)) {
                return true;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return false;
    }
}
