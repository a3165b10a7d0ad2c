/*
 * Drives Shenyu's divide plugin by hand, to show how upstreams are grouped and routed by env. It
 * loads one selector with two upstreams of equal weight and a round-robin rule, then prints each
 * cached upstream's group. For every argument it sends four mock requests through doExecute, and
 * collects the domain each one is routed to. Finally it asks the load balancer directly, with no
 * request, for four picks. The class extends DividePlugin only so main can call doExecute.
 */
package com.netease.overmind.isolation;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.shenyu.common.constant.Constants;
import org.apache.shenyu.common.dto.RuleData;
import org.apache.shenyu.common.dto.SelectorData;
import org.apache.shenyu.loadbalancer.cache.UpstreamCacheManager;
import org.apache.shenyu.loadbalancer.entity.Upstream;
import org.apache.shenyu.loadbalancer.factory.LoadBalancerFactory;
import org.apache.shenyu.plugin.api.context.ShenyuContext;
import org.apache.shenyu.plugin.divide.DividePlugin;
import org.apache.shenyu.plugin.divide.handler.DividePluginDataHandler;
import org.springframework.http.codec.ServerCodecConfigurer;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.http.server.reactive.MockServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.adapter.DefaultServerWebExchange;
import org.springframework.web.server.i18n.AcceptHeaderLocaleContextResolver;
import org.springframework.web.server.session.DefaultWebSessionManager;
import reactor.core.publisher.Mono;

/**
 * A gateway whose divide selector has an upstream with upstreamHost dev1 and one with stable. It prints the cached
 * upstreams' groups, the upstreams that requests with each isolation-env header (none for "-"), on plain and mutated
 * exchanges in turn, are routed to, and those that the load balancer picks after the requests.
 */
public class ShenyuTarget extends DividePlugin {

    public static void main(String[] args) {
        DividePluginDataHandler handler = new DividePluginDataHandler();
        SelectorData selector = new SelectorData();
        selector.setId("s");
        // Both upstreams have weight 50 and status true, so a plain weighted round robin would use
        // both.
        selector.setHandle("[{\"upstreamHost\":\"dev1\",\"protocol\":\"http://\",\"upstreamUrl\":\"127.0.0.1:8001\","
                + "\"weight\":50,\"status\":true},{\"upstreamHost\":\"stable\",\"protocol\":\"http://\","
                + "\"upstreamUrl\":\"127.0.0.1:8002\",\"weight\":50,\"status\":true}]");
        // Fills the upstream cache under the selector id "s", which is read back below.
        handler.handlerSelector(selector);
        RuleData rule = new RuleData();
        rule.setHandle("{\"loadBalance\":\"roundRobin\"}");
        handler.handlerRule(rule);

        List<Upstream> upstreams = UpstreamCacheManager.getInstance().findUpstreamListBySelectorId("s");
        for (Upstream upstream : upstreams) {
            System.out.println("group " + upstream.getUrl() + " " + upstream.getGroup());
        }
        // Each argument is an env header value; "-" sends no header.
        for (String env : args) {
            // A sorted set, so repeated routes collapse and the printed order does not depend on
            // which request came first.
            Set<Object> domains = new TreeSet<>();
            // Even i sends the exchange as built; odd i sends a mutated copy carrying
            // X-Forwarded-Prefix. Four rounds give two of each.
            for (int i = 0; i < 4; i++) {
                MockServerHttpRequest.BaseBuilder<?> request = MockServerHttpRequest.get("http://gateway/x")
                        .remoteAddress(new InetSocketAddress("127.0.0.1", 1));
                if (!env.equals("-")) {
                    request.header("isolation-env", env);
                }
                ServerWebExchange exchange = new DefaultServerWebExchange(request.build(), new MockServerHttpResponse(),
                        new DefaultWebSessionManager(), ServerCodecConfigurer.create(),
                        new AcceptHeaderLocaleContextResolver());
                // Each exchange gets a fresh ShenyuContext under the key the plugin reads.
                exchange.getAttributes().put(Constants.CONTEXT, new ShenyuContext());
                if (i % 2 == 1) {
                    exchange = exchange.mutate().request(exchange.getRequest().mutate()
                            .header("X-Forwarded-Prefix", "/greeter").build()).build();
                }
                // The returned Mono is not subscribed; only what doExecute sets on the exchange
                // while it runs is read back.
                new ShenyuTarget().doExecute(exchange, served -> Mono.empty(), selector, rule);
                // The chosen upstream's domain, or null if none was set.
                domains.add(exchange.getAttribute(Constants.HTTP_DOMAIN));
            }
            System.out.println("routed " + env + " " + domains);
        }
        Set<String> picked = new TreeSet<>();
        for (int i = 0; i < 4; i++) {
            picked.add(LoadBalancerFactory.selector(upstreams, "roundRobin", "127.0.0.1").getUrl());
        }
        System.out.println("picked " + picked);
    }
}
