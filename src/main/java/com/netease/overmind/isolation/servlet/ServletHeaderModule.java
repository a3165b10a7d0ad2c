/*
 * Hooks every HttpServlet.service(request, response) call, including calls on subclasses. Before
 * the call it binds the request's isolation.env header into IsolationContext, and after the call
 * it clears that state. Both hooks check the servlet switch first, so when the switch is off
 * nothing is bound or cleared.
 */
package com.netease.overmind.isolation.servlet;

import com.alibaba.jvm.sandbox.api.Information;
import com.alibaba.jvm.sandbox.api.LoadCompleted;
import com.alibaba.jvm.sandbox.api.listener.ext.Advice;
import com.alibaba.jvm.sandbox.api.listener.ext.AdviceListener;
import com.alibaba.jvm.sandbox.api.listener.ext.EventWatchBuilder;
import com.alibaba.jvm.sandbox.api.resource.ModuleEventWatcher;
import com.netease.overmind.isolation.config.GlobalSwitchConfig;
import com.netease.overmind.isolation.isolation.IsolationContext;
import com.netease.overmind.isolation.isolation.IsolationEnv;

import java.lang.reflect.Method;

import javax.annotation.Resource;

@Information(id = "ServletHeaderModule", version = "0.0.1", author = "alice@corp.example")
public class ServletHeaderModule implements com.alibaba.jvm.sandbox.api.Module, LoadCompleted {

    @Resource
    private ModuleEventWatcher moduleEventWatcher;

    @Override
    public void loadCompleted() {
        new EventWatchBuilder(moduleEventWatcher)
                .onClass("javax.servlet.http.HttpServlet")
                .includeSubClasses()
                .onBehavior("service")
                .withParameterTypes("javax.servlet.http.HttpServletRequest", "javax.servlet.http.HttpServletResponse")
                .onWatch(new AdviceListener() {
                    @Override
                    protected void before(Advice advice) throws Throwable {
                        if (!GlobalSwitchConfig.isServletEnabled()) {
                            return;
                        }

                        // Index 0 is the HttpServletRequest, matching the parameter types watched
                        // above.
                        Object request = advice.getParameterArray()[0];

                        // The request is held only as Object, so getHeader is looked up on its
                        // runtime class.
                        Method getHeader = request.getClass().getMethod("getHeader", String.class);
                        Object header = getHeader.invoke(request, "isolation.env");

                        // The header value is passed on as is; when the header is absent,
                        // getHeader returns null and IsolationEnv receives null.
                        IsolationEnv env = new IsolationEnv((String) header);
                        IsolationContext.addEnv(env);
                    }

                    @Override
                    protected void after(Advice advice) throws Throwable {
                        if (!GlobalSwitchConfig.isServletEnabled()) {
                            return;
                        }

                        // Runs after service returns, so the env added in before does not carry
                        // over to later work on this thread.
                        IsolationContext.cleanupThread();
                    }
                });
    }
}
