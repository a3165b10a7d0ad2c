/*
 * Acts as a Ribbon client for the VIP address given as the first argument, to show which instance
 * a zone-avoiding balancer settles on. A DiscoveryClient is built from instance and client
 * settings read from eureka.* system properties. The Spring Cloud server list is asked for its
 * servers once, and these are added to the balancer. The rule is then polled every 200 ms, and a
 * line is printed only when the chosen server differs from the previous one.
 */
package com.netease.overmind.isolation;

import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.MyDataCenterInstanceConfig;
import com.netflix.appinfo.providers.EurekaConfigBasedInstanceInfoProvider;
import com.netflix.client.config.DefaultClientConfigImpl;
import com.netflix.discovery.DefaultEurekaClientConfig;
import com.netflix.discovery.DiscoveryClient;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ZoneAvoidanceRule;
import com.netflix.niws.loadbalancer.DiscoveryEnabledNIWSServerList;

import java.util.ArrayList;

import org.springframework.cloud.netflix.ribbon.eureka.DomainExtractingServerList;

/**
 * A Eureka client (set by -Deureka.* settings) that builds Spring Cloud's Ribbon server list of the VIP address in its
 * argument and, for a minute, prints the server that a ZoneAvoidanceRule chooses whenever it changes.
 */
public class EurekaTarget {

    public static void main(String[] args) throws Exception {
        MyDataCenterInstanceConfig config = new MyDataCenterInstanceConfig();
        DiscoveryClient eureka = new DiscoveryClient(new ApplicationInfoManager(config,
                new EurekaConfigBasedInstanceInfoProvider(config).get()), new DefaultEurekaClientConfig());
        BaseLoadBalancer balancer = new BaseLoadBalancer();
        ZoneAvoidanceRule rule = new ZoneAvoidanceRule();
        balancer.setRule(rule);
        // The list is fetched a single time, so instances that register later are never added to
        // the balancer.
        balancer.addServers(new ArrayList<Server>(new DomainExtractingServerList(new DiscoveryEnabledNIWSServerList(
                args[0], () -> eureka), DefaultClientConfigImpl.getClientConfigWithDefaultValues(args[0]), false)
                .getUpdatedListOfServers()));
        // A host:port never equals this starting value, so the first choice is always printed.
        String last = "";
        // 300 rounds of 200 ms give the one minute of watching.
        for (int i = 0; i < 300; i++) {
            // No key is passed; the rule picks among the servers of the balancer it was set on.
            String chosen = rule.choose(null).getHostPort();
            if (!chosen.equals(last)) {
                System.out.println("chose " + chosen);
            }
            last = chosen;
            Thread.sleep(200);
        }
    }
}
