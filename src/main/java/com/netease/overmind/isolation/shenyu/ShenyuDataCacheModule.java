/*
 * After the divide plugin data handler class or any subclass finishes convertUpstreamList, copies
 * each input upstream's host onto the matching converted upstream as its group, but only while the
 * global ShenYu switch is on. Inputs are read reflectively to build a URL-to-host map, then each
 * returned upstream's URL is looked up in it.
 */
package com.netease.overmind.isolation.shenyu;

import com.alibaba.jvm.sandbox.api.Information;
import com.alibaba.jvm.sandbox.api.LoadCompleted;
import com.alibaba.jvm.sandbox.api.listener.ext.Advice;
import com.alibaba.jvm.sandbox.api.listener.ext.AdviceListener;
import com.alibaba.jvm.sandbox.api.listener.ext.EventWatchBuilder;
import com.alibaba.jvm.sandbox.api.resource.ModuleEventWatcher;
import com.netease.overmind.isolation.config.GlobalSwitchConfig;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.reflect.MethodUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Information(id = "ShenyuDataCacheModule", version = "0.0.1", author = "bob@corp.example")
public class ShenyuDataCacheModule implements com.alibaba.jvm.sandbox.api.Module, LoadCompleted {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Injected by the sandbox; loadCompleted needs it set before registering the watch.
     */
    @Resource
    private ModuleEventWatcher moduleEventWatcher;



    @Override
    public void loadCompleted(){
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("org.apache.shenyu.plugin.divide.handler.DividePluginDataHandler")
                .includeSubClasses()
                .onBehavior("convertUpstreamList")
                .onWatch(new AdviceListener(){
            @Override
            protected void after(Advice advice) throws Exception {
                // Checked on every call, so toggling the switch takes effect without
                // re-registering.
                if (!GlobalSwitchConfig.isShenYuEnabled()) {
                    return;
                }
                List<Object> divideUpstreamList = (List)advice.getParameterArray()[0];
                Map<Object,Object> divideUpstreamMap = new HashMap<>();

                // upstream url -> upstream host, used as the group of the converted upstream
                for (Object divideUpstream : divideUpstreamList) {
                    // Looked up on the superclass, so a missing public method there throws
                    // NoSuchMethodException out of after.
                    Method getUpstreamHost = divideUpstream.getClass().getSuperclass().getMethod("getUpstreamHost");
                    Method getUpstreamUrl = divideUpstream.getClass().getSuperclass().getMethod("getUpstreamUrl");


                        // Duplicate URLs keep the last host: two inputs with URL u and hosts h1
                        // then h2 leave u mapped to h2.
                        divideUpstreamMap.put(getUpstreamUrl.invoke(divideUpstream),getUpstreamHost.invoke(divideUpstream));

                }

                List<Object> upstreamList = (List)advice.getReturnObj();
                for (Object upstream : upstreamList) {
                    Object url = MethodUtils.invokeMethod(upstream,"getUrl");
                    // Null when no input had this URL or its host was null; that upstream's group
                    // is left unchanged.
                    Object group = divideUpstreamMap.get(url);
                    if (group != null) {
                        MethodUtils.invokeMethod(upstream,"setGroup",group);
                        logger.info("[shenYu_isolation] setGroup value:{}",group);
                    }
                }
            }
        });




    }






}
