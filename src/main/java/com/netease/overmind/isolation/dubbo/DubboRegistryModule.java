/*
 * Changes the ZooKeeper path that Dubbo's ZookeeperRegistry computes for a URL by giving it an
 * environment suffix. After toUrlPath(URL) returns, in either the org.apache.dubbo or
 * com.alibaba.dubbo namespace, the listener appends DubboConstant.ENV_ZK_PATH and makes the method
 * return the extended path. With the Dubbo switch off, the original path goes back unchanged.
 */
package com.netease.overmind.isolation.dubbo;

import com.alibaba.jvm.sandbox.api.Information;
import com.alibaba.jvm.sandbox.api.LoadCompleted;
import com.alibaba.jvm.sandbox.api.ProcessController;
import com.alibaba.jvm.sandbox.api.listener.ext.Advice;
import com.alibaba.jvm.sandbox.api.listener.ext.AdviceListener;
import com.alibaba.jvm.sandbox.api.listener.ext.EventWatchBuilder;
import com.alibaba.jvm.sandbox.api.resource.ModuleEventWatcher;
import com.netease.overmind.isolation.config.GlobalSwitchConfig;
import com.netease.overmind.isolation.constant.DubboConstant;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Information(id = "DubboRegistryModule", version = "0.0.1", author = "developer@corp.example")
public class DubboRegistryModule implements com.alibaba.jvm.sandbox.api.Module, LoadCompleted {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Resource
    private ModuleEventWatcher moduleEventWatcher;

    @Override
    public void loadCompleted() {
        // withParameterTypes limits the watch to the toUrlPath overload that takes a single URL.
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("org.apache.dubbo.registry.zookeeper.ZookeeperRegistry")
                .includeSubClasses()
                .onBehavior("toUrlPath")
                .withParameterTypes("org.apache.dubbo.common.URL")
                .onWatch(initListener());

        // 旧版 dubbo 的包名是 com.alibaba.dubbo
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("com.alibaba.dubbo.registry.zookeeper.ZookeeperRegistry")
                .includeSubClasses()
                .onBehavior("toUrlPath")
                .withParameterTypes("com.alibaba.dubbo.common.URL")
                .onWatch(initListener());
    }

    /**
     * Runs in after, so the original path has already been computed and is available as the return
     * object.
     */
    private AdviceListener initListener() {
        return new AdviceListener() {
            @Override
            protected void after(Advice advice) throws Throwable {
                if (!GlobalSwitchConfig.isDubboEnabled()) {
                    logger.info("[dubbo_isolation] dubbo isolation switch is off");
                    return;
                }

                String urlPath = (String) advice.getReturnObj();

                // A returned path P becomes P followed by ENV_ZK_PATH, and this is applied to
                // every call while the switch is on.
                urlPath += DubboConstant.ENV_ZK_PATH;

                logger.info("[dubbo_isolation] url instrumented new:{}", urlPath);
                // returnImmediately hands the extended path to the caller in place of the method's
                // own result.
                ProcessController.returnImmediately(urlPath);
            }
        };
    }
}
