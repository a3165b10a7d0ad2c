/*
 * Hooks into Eureka client registration so that each registered instance carries this process's
 * isolation environment in its metadata. Once the sandbox module has loaded, it watches the
 * register method of the decorator class and its subclasses. Before each call it adds an
 * isolation.env entry taken from EnvConfigHolder.ENV_TAG, unless the global Eureka switch is off.
 */
package com.netease.overmind.isolation.eureka.module;

import com.alibaba.jvm.sandbox.api.Information;
import com.alibaba.jvm.sandbox.api.LoadCompleted;
import com.alibaba.jvm.sandbox.api.listener.ext.Advice;
import com.alibaba.jvm.sandbox.api.listener.ext.AdviceListener;
import com.alibaba.jvm.sandbox.api.listener.ext.EventWatchBuilder;
import com.alibaba.jvm.sandbox.api.resource.ModuleEventWatcher;
import com.netease.overmind.isolation.config.GlobalSwitchConfig;
import com.netease.overmind.isolation.isolation.EnvConfigHolder;

import java.lang.reflect.Field;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Information(id = "EurekaMetaDataModule", version = "0.0.1", author = "developer@example.com")
public class EurekaMetaDataModule implements com.alibaba.jvm.sandbox.api.Module, LoadCompleted {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Resource
    private ModuleEventWatcher moduleEventWatcher;

    @Override
    public void loadCompleted() {
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.netflix.discovery.shared.transport.decorator.EurekaHttpClientDecorator").includeSubClasses()
                .onBehavior("register")
                .onWatch(new AdviceListener() {

                    @Override
                    protected void before(Advice advice) throws Throwable {
                        // The switch is read on every call, so turning it off stops tagging later
                        // registrations without unloading the module; the register call itself
                        // still goes ahead.
                        if (!GlobalSwitchConfig.isEurekaEnabled()) {
                            logger.info("[eureka_isolation] eureka isolation switch is off");
                            return;
                        }
                        Object[] parameterArray = advice.getParameterArray();
                        // The first argument is taken as the instance being registered.
                        // getDeclaredField looks only at that object's exact runtime class, so
                        // that class must itself declare a field named metadata, or
                        // NoSuchFieldException is thrown from before.
                        Object instanceInfo = parameterArray[0];
                        Field metaField = instanceInfo.getClass().getDeclaredField("metadata");
                        metaField.setAccessible(true);
                        Map<String, String> map = (Map<String, String>) metaField.get(instanceInfo);
                        // Changes the metadata map in place and overwrites any earlier
                        // isolation.env value, so the entry is present when the intercepted
                        // register call runs.
                        map.put("isolation.env", EnvConfigHolder.ENV_TAG);

                        metaField.set(instanceInfo, map);
                        logger.info("[eureka_isolation] metadate instrumented:{}", map);
                    }
                });
    }
}
