/*
 * Redirects Ribbon's server choice to an instance registered for the current environment. After a
 * PredicateBasedRule.choose call returns, the chosen server's app name is read through
 * getMetaInfo().getAppName(), and the environment tag comes from EnvConfigHolder.resolveEnvTag. If
 * InstanceRegistry holds an instance for that app and environment pair, the server object's host
 * and port fields are overwritten in place. The caller of choose therefore receives the same
 * server object, now pointing at the registry instance; when there is no match, the object is
 * returned unchanged.
 */
package com.netease.overmind.isolation.eureka.module;

import com.alibaba.jvm.sandbox.api.Information;
import com.alibaba.jvm.sandbox.api.LoadCompleted;
import com.alibaba.jvm.sandbox.api.listener.ext.Advice;
import com.alibaba.jvm.sandbox.api.listener.ext.AdviceListener;
import com.alibaba.jvm.sandbox.api.listener.ext.EventWatchBuilder;
import com.alibaba.jvm.sandbox.api.resource.ModuleEventWatcher;
import com.netease.overmind.isolation.config.GlobalSwitchConfig;
import com.netease.overmind.isolation.eureka.instance.Instance;
import com.netease.overmind.isolation.eureka.instance.InstanceRegistry;
import com.netease.overmind.isolation.isolation.EnvConfigHolder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Information(id = "RibbonRuleModule", version = "0.0.1", author = "developer@example.com")
public class RibbonRuleModule implements com.alibaba.jvm.sandbox.api.Module, LoadCompleted {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Resource
    private ModuleEventWatcher moduleEventWatcher;

    @Override
    public void loadCompleted() {
        // After-advice is used so that the return value of choose is available: the rule makes its
        // own choice first, and only then is that choice rewritten.
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.netflix.loadbalancer.PredicateBasedRule").includeSubClasses()
                .onBehavior("choose")
                .onWatch(new AdviceListener() {

                    @Override
                    protected void after(Advice advice) throws Throwable {
                        if (!GlobalSwitchConfig.isEurekaEnabled()) {
                            logger.info("[eureka_isolation] eureka isolation switch is off");
                            return;
                        }
                        try {
                            // A null return from choose fails at getClass; this and any reflective
                            // failure below are logged and then rethrown rather than swallowed.
                            Object server = advice.getReturnObj();
                            Method getMetaInfoMethod = server.getClass().getMethod("getMetaInfo");

                            Object metaInfo = getMetaInfoMethod.invoke(server);

                            Method getAppNameMethod = metaInfo.getClass().getMethod("getAppName");
                            getAppNameMethod.setAccessible(true);
                            String appName = (String) getAppNameMethod.invoke(metaInfo);

                            String env = EnvConfigHolder.resolveEnvTag();

                            // When the registry returns null, the chosen server is left as the
                            // rule picked it.
                            Instance instance = InstanceRegistry.get(appName, env);
                            if (instance != null) {
                                // host and port are looked up on the class two levels above the
                                // server's runtime class. If the hierarchy has a different depth,
                                // getDeclaredField throws NoSuchFieldException, and the catch
                                // below logs it and rethrows it.
                                Field hostField = server.getClass().getSuperclass().getSuperclass().getDeclaredField("host");
                                hostField.setAccessible(true);

                                Field portField = server.getClass().getSuperclass().getSuperclass().getDeclaredField("port");
                                portField.setAccessible(true);

                                hostField.set(server, instance.getHost());
                                portField.set(server, instance.getPort());

                                logger.info("[eureka_isolation] target instance instrumented:{}", instance);
                            }

                        } catch (Exception e) {
                            logger.error("[eureka_isolation] error:{}", e.getMessage(), e);
                            throw e;
                        }
                    }
                });
    }
}
