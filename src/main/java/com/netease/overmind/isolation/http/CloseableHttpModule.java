/*
 * Hooks every call to doExecute on Apache HttpClient's CloseableHttpClient and its subclasses,
 * through a JVM Sandbox watch that is registered once the module has loaded. Before each call the
 * advice adds environment-tag headers to the request. Then, only when DomainConfig enables
 * interception and the request's host matches, it rewrites the target host with
 * YiDunDomainConvertor. The rewrite uses reflection on private fields of the HttpHost argument,
 * the request's URI object and the request line, so it relies on those field names. The request's
 * exact class decides where the host is read from and which objects are patched.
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

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * apache httpclient模块
 */
@Information(id = "CloseableHttpModule", version = "0.0.1", author = "dev@mail.example")
public class CloseableHttpModule implements Module, LoadCompleted {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Injected by the sandbox container; it must be present before loadCompleted builds the watch.
     */
    @Resource
    private ModuleEventWatcher moduleEventWatcher;

    /**
     * Runs once after the sandbox loads the module and registers a listener whose before hook
     * fires on each matched doExecute invocation.
     */
    @Override
    public void loadCompleted() {
        /*
        0. CloseableHttpClient.doExecute
        */
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("org.apache.http.impl.client.CloseableHttpClient")
                .includeSubClasses()
                .onBehavior("doExecute")
                .onWatch(
                        new AdviceListener() {

                            @Override
                            protected void before(Advice advice) throws Throwable {
                                // The arguments are used by position: index 0 is taken as the
                                // target HttpHost and index 1 as the request, for every doExecute
                                // overload matched by name.
                                Object[] parameters = advice.getParameterArray();
                                // 1. 添加HTTP请求header
                                Object request = parameters[1];
                                // Headers are added before any interception, so they are set
                                // whether or not the host is rewritten; if this throws, the
                                // interception step below does not run.
                                addHeader(request);

                                // 2. 根据规则来进行域名拦截
                                interceptorDomainIfNeeded(parameters);
                            }
                        });
    }

    private void addHeader(Object request) throws Exception {
        // getMethod searches the public methods of the request's runtime class, including
        // inherited ones, so any request type exposing addHeader(String, String) works.
        Method method = request.getClass().getMethod("addHeader", String.class, String.class);
        method.setAccessible(true);
        // The same env tag value is sent under two header names, one with a dot and one with a
        // hyphen.
        method.invoke(request, "isolation.env", EnvConfigHolder.resolveEnvTag());
        method.invoke(request, "isolation-env", EnvConfigHolder.resolveEnvTag());
        logger.debug("[apachehttp_isolation] header added cluster:{} env:{}",
                ClusterConfigHolder.resolveClusterName(), EnvConfigHolder.resolveEnvTag());
    }

    /**
     * The host is resolved once and converted once, and that single converted value is then
     * written to every place patched below.
     */
    private void interceptorDomainIfNeeded(Object[] parameters) throws Exception {
        // 1. 如果没有进行域名拦截的env，则不需要拦截
        if (!DomainConfig.isDomainInterceptorNeeded()) {
            return;
        }

        // 2. 根据url域名来判断是否需要拦截
        String host = resolveHost(parameters);
        if (!DomainConfig.isDomainMatched(host)) {
            return;
        }

        // 3. 需要拦截的，则进行域名转化
        String hostAfterInterceptor = YiDunDomainConvertor.convert(host);

        // Basic message requests have no URI object to patch here; their request line is rewritten
        // by modifyBasicHttpEntityEnclosingRequest, which returns at once for other request
        // classes.
        if (!isBasicHttpRequestUsed(parameters[1])) {
            modifyHost(parameters, hostAfterInterceptor);
        }
        // The HttpHost argument is rewritten in every matched case, whatever the request class.
        modifyDomain(parameters, hostAfterInterceptor);
        modifyBasicHttpEntityEnclosingRequest(parameters[1]);
    }

    private String resolveHost(Object[] parameters) throws Exception {
        // 1. 获取请求参数
        Object request = parameters[1];
        // A BasicHttpRequest or BasicHttpEntityEnclosingRequest takes its host from the HttpHost
        // argument; any other request class takes it from the host field of the object returned by
        // its getURI.
        if (isBasicHttpRequestUsed(request)) {
            return resolveHostFromHttpHost(parameters[0]);
        } else {
            return resolveHostFromHttpRequest(request);
        }
    }

    /**
     * Compares exact class names, so a subclass of either class counts as not Basic.
     */
    private boolean isBasicHttpRequestUsed(Object request) {
        return request.getClass().getName().equals("org.apache.http.message.BasicHttpRequest")
                || request.getClass().getName().equals("org.apache.http.message.BasicHttpEntityEnclosingRequest");
    }

    private String resolveHostFromHttpHost(Object httpHost) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a subclass of HttpHost fails
        // here with NoSuchFieldException.
        Field hostField = httpHost.getClass().getDeclaredField("hostname");
        hostField.setAccessible(true);
        return (String) hostField.get(httpHost);
    }

    private String resolveHostFromHttpRequest(Object request) throws Exception {
        Method getURIMethod = request.getClass().getMethod("getURI");
        getURIMethod.setAccessible(true);
        Object uri = getURIMethod.invoke(request);

        // The host field is read straight from the URI object, and it can be null for a URI
        // without a host.
        Field hostField = uri.getClass().getDeclaredField("host");
        hostField.setAccessible(true);
        return (String) hostField.get(uri);
    }

    /**
     * 修改域名
     */
    private void modifyHost(Object[] parameters, String hostAfterInterceptor) throws Exception {
        // 1. 获取请求参数
        Object request = parameters[1];

        // 2. 修改请求参数
        Method getURIMethod = request.getClass().getMethod("getURI");
        getURIMethod.setAccessible(true);
        Object uri = getURIMethod.invoke(request);

        Field hostField = uri.getClass().getDeclaredField("host");
        hostField.setAccessible(true);
        // Only the URI object's host field is replaced; the URI's other fields keep their old
        // values.
        hostField.set(uri, hostAfterInterceptor);
        logger.info("[apachehttp_isolation] host modified cluster:{} env:{} hostAfterInterceptor:{}",
                ClusterConfigHolder.resolveClusterName(), EnvConfigHolder.resolveEnvTag(), hostAfterInterceptor);
    }

    /**
     * 修改域名
     */
    private void modifyDomain(Object[] parameters, String hostAfterInterceptor) throws Exception {
        // 1. 获取请求参数
        Object httpHost = parameters[0];

        // 2. 修改请求参数
        Field hostField = httpHost.getClass().getDeclaredField("hostname");
        hostField.setAccessible(true);
        hostField.set(httpHost, hostAfterInterceptor);

        // lcHostname receives the same converted value as hostname, so both fields hold identical
        // text after the change.
        Field lcHostField = httpHost.getClass().getDeclaredField("lcHostname");
        lcHostField.setAccessible(true);
        lcHostField.set(httpHost, hostAfterInterceptor);
        logger.info("[apachehttp_isolation] domain modified cluster:{} env:{} hostAfterInterceptor:{}",
                ClusterConfigHolder.resolveClusterName(), EnvConfigHolder.resolveEnvTag(), hostAfterInterceptor);
    }

    /**
     * 修改请求行
     */
    private void modifyBasicHttpEntityEnclosingRequest(Object request) throws Exception {
        // 1. 只处理BasicHttpRequest和BasicHttpEntityEnclosingRequest
        if (!request.getClass().getName().equals("org.apache.http.message.BasicHttpEntityEnclosingRequest")
                && !request.getClass().getName().equals("org.apache.http.message.BasicHttpRequest")) {
            return;
        }

        // 2.获取RequestLine
        Method getRequestLineMethod = null;
        // For BasicHttpEntityEnclosingRequest, getRequestLine and the uri field are looked up on
        // its superclass, while a plain BasicHttpRequest uses its own class.
        if (request.getClass().getName().equals("org.apache.http.message.BasicHttpEntityEnclosingRequest")) {
            getRequestLineMethod = request.getClass().getSuperclass().getMethod("getRequestLine");
        } else {
            getRequestLineMethod = request.getClass().getMethod("getRequestLine");
        }
        getRequestLineMethod.setAccessible(true);
        Object requestLine = getRequestLineMethod.invoke(request);

        // 3. 获取请求行的url
        Method getURIMethod = requestLine.getClass().getMethod("getUri");
        getURIMethod.setAccessible(true);
        Object uri = getURIMethod.invoke(requestLine);
        // A null uri leaves both the request line and the request unchanged.
        if (uri == null) {
            return;
        }

        // 4. 设置RequestLine
        String modifiedUri = YiDunDomainConvertor.convert(uri.toString());
        Field requestLineUriField = requestLine.getClass().getDeclaredField("uri");
        requestLineUriField.setAccessible(true);
        // The request line and the request's own uri field are both set to the same modifiedUri
        // string, so the two agree afterward.
        requestLineUriField.set(requestLine, modifiedUri);

        // 5. 设置请求的uri
        Field requestUriField = null;
        if (request.getClass().getName().equals("org.apache.http.message.BasicHttpEntityEnclosingRequest")) {
            requestUriField = request.getClass().getSuperclass().getDeclaredField("uri");
        } else {
            requestUriField = request.getClass().getDeclaredField("uri");
        }
        requestUriField.setAccessible(true);
        requestUriField.set(request, modifiedUri);
        logger.info("[apachehttp_isolation] request line modified cluster:{} env:{} hostAfterInterceptor:{}",
                ClusterConfigHolder.resolveClusterName(), EnvConfigHolder.resolveEnvTag(), modifiedUri);
    }

}
