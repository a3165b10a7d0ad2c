/*
 * Instruments the OkHttp `RealCall` constructor so that each call first gets env headers appended
 * and may have its target host rewritten. `before` takes the `Request` from the constructor's
 * second argument. `addHeader` rebuilds the headers' flat `namesAndValues` array with two extra
 * pairs. `interceptorDomainIfNeeded` consults `DomainConfig` and, for matching hosts, replaces the
 * host in both the `HttpUrl`'s `host` field and its `url` string. All of this is done by
 * reflection on private fields before the constructor body runs.
 */
package com.netease.overmind.isolation.http;

import com.alibaba.jvm.sandbox.api.Information;
import com.alibaba.jvm.sandbox.api.LoadCompleted;
import com.alibaba.jvm.sandbox.api.Module;
import com.alibaba.jvm.sandbox.api.listener.ext.Advice;
import com.alibaba.jvm.sandbox.api.listener.ext.AdviceListener;
import com.alibaba.jvm.sandbox.api.listener.ext.EventWatchBuilder;
import com.alibaba.jvm.sandbox.api.resource.ModuleEventWatcher;
import com.netease.overmind.isolation.custom.DomainConfig;
import com.netease.overmind.isolation.custom.YiDunDomainConvertor;
import com.netease.overmind.isolation.isolation.ClusterConfigHolder;
import com.netease.overmind.isolation.isolation.EnvConfigHolder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Information(id = "OkHttpModule", version = "0.0.1", author = "dev@mail.example")
public class OkHttpModule implements Module, LoadCompleted {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Resource
    private ModuleEventWatcher moduleEventWatcher;

    @Override
    public void loadCompleted() {
        /*
        0. RealCall.<init>
        */
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("okhttp3.RealCall")
                .includeSubClasses()
                .onBehavior("<init>")
                .onWatch(
                        new AdviceListener() {

                            @Override
                            protected void before(Advice advice) throws Throwable {
                                Object[] parameters = advice.getParameterArray();
                                // Only the three-argument constructor is handled, where the
                                // `Request` is at index 1; calls with any other number of
                                // arguments pass through unchanged.
                                if (parameters.length != 3) {
                                    return;
                                }
                                // 1. 添加HTTP请求header
                                Object request = parameters[1];
                                // Headers are added before any host rewrite, so they are present
                                // whether or not the host changes.
                                addHeader(request);

                                // 2. 根据规则来进行域名拦截
                                interceptorDomainIfNeeded(request);
                            }
                        });
    }

    private void addHeader(Object request) throws Exception {
        Field headersField = request.getClass().getDeclaredField("headers");
        headersField.setAccessible(true);
        Object headersValue = headersField.get(request);

        Field namesAndValuesField = headersValue.getClass().getDeclaredField("namesAndValues");
        namesAndValuesField.setAccessible(true);
        String[] namesAndValuesArray = (String[]) namesAndValuesField.get(headersValue);
        // A null array is treated as having no headers.
        if (namesAndValuesArray == null) {
            namesAndValuesArray = new String[0];
        }
        // Names sit at even indexes and values at odd ones; appending in pairs keeps that layout.
        // For example, `["a","1"]` becomes `["a","1","isolation.env",tag,"isolation-env",tag]`.
        List<String> namesAndValuesList = new ArrayList<>(Arrays.asList(namesAndValuesArray));

        namesAndValuesList.add("isolation.env");
        namesAndValuesList.add(EnvConfigHolder.resolveEnvTag());
        namesAndValuesList.add("isolation-env");
        namesAndValuesList.add(EnvConfigHolder.resolveEnvTag());

        namesAndValuesArray = namesAndValuesList.toArray(new String[namesAndValuesList.size()]);
        // A new, longer array replaces the field value, because the existing array cannot grow in
        // place.
        namesAndValuesField.set(headersValue, namesAndValuesArray);
        logger.debug("[okhttp_isolation] header added cluster:{} env:{}",
                ClusterConfigHolder.resolveClusterName(), EnvConfigHolder.resolveEnvTag());
    }

    /**
     * Ignore rules win over match rules: a host that is both ignored and matched is left as is.
     * Only a host that passes all three checks is converted and written back into the request's
     * URL.
     */
    private void interceptorDomainIfNeeded(Object request) throws Exception {
        // 1. 如果没有进行域名拦截的env，则不需要拦截
        if (!DomainConfig.isDomainInterceptorNeeded()) {
            return;
        }

        // 2. 根据url域名来判断是否需要拦截
        String host = resolveHost(request);

        // 3. 不需要拦截某些域名
        if (DomainConfig.isDomainIgnore(host)) {
            return;
        }

        // 4. 需要拦截的域名匹配
        if (!DomainConfig.isDomainMatched(host)) {
            return;
        }

        // 5. 需要拦截的，则进行域名转化
        String hostAfterInterceptor = YiDunDomainConvertor.convert(host);
        modifyHostAndUrl(request, hostAfterInterceptor);
    }

    private String resolveHost(Object request) throws Exception {
        // Reads the `HttpUrl` through the request's `url()` accessor and returns its private
        // `host` field; both lookups consider only the runtime class's own declarations.
        Method urlMethod = request.getClass().getDeclaredMethod("url");
        urlMethod.setAccessible(true);
        Object value = urlMethod.invoke(request);

        Field outerHostField = value.getClass().getDeclaredField("host");
        outerHostField.setAccessible(true);
        return (String) outerHostField.get(value);
    }

    /**
     * 修改域名
     */
    private void modifyHostAndUrl(Object request, String hostAfterInterceptor) throws Exception {
        // 1. 获取请求参数
        Method urlMethod = request.getClass().getDeclaredMethod("url");
        urlMethod.setAccessible(true);
        Object urlValue = urlMethod.invoke(request);

        // 2. 修改请求参数
        Field hostField = urlValue.getClass().getDeclaredField("host");
        hostField.setAccessible(true);
        String originalHostName = (String) hostField.get(urlValue);
        // The original host is read before being overwritten, because it is the text searched for
        // in the `url` string below.
        hostField.set(urlValue, hostAfterInterceptor);

        // 3. 修改url中的host
        Field innerUrlField = urlValue.getClass().getDeclaredField("url");
        innerUrlField.setAccessible(true);
        String innerUrlValue = (String) innerUrlField.get(urlValue);
        innerUrlValue = innerUrlValue.replace(originalHostName, hostAfterInterceptor);
        innerUrlField.set(urlValue, innerUrlValue);

        logger.info("[okhttp_isolation] host modified cluster:{} env:{} hostAfterInterceptor:{}",
                ClusterConfigHolder.resolveClusterName(), EnvConfigHolder.resolveEnvTag(), hostAfterInterceptor);
    }

}
