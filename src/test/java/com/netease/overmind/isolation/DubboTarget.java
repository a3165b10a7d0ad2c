package com.netease.overmind.isolation;

import java.util.ArrayList;
import java.util.List;

import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.ServiceConfig;

/**
 * A Dubbo service with a ZooKeeper registry: provide ZK_PORT PORT NAME URL exports an Echo that calls URL + NAME and
 * answers NAME; consume ZK_PORT CALLS calls it CALLS times, round robin, and prints the answers.
 */
public class DubboTarget {

    public interface Echo {
        String echo();
    }

    public static void main(String[] args) throws Exception {
        ApplicationConfig application = new ApplicationConfig("echo-" + args[0]);
        RegistryConfig registry = new RegistryConfig("zookeeper://127.0.0.1:" + args[1]);
        // Any first argument other than "provide" runs the consumer code below.
        if (args[0].equals("provide")) {
            ServiceConfig<Echo> service = new ServiceConfig<>();
            service.setApplication(application);
            service.setRegistry(registry);
            service.setProtocol(new ProtocolConfig("dubbo", Integer.parseInt(args[2])));
            service.setInterface(Echo.class);
            service.setRef(() -> {
                // Recorded path is the provider's NAME, so "/dev1" means the dev1 provider served
                // this call.
                HttpTarget.okHttp(args[4] + args[3]);
                return args[3];
            });
            service.export();
            // Keeps the exported provider registered until the process is stopped, so the provider
            // never reaches the consumer code.
            Thread.sleep(Long.MAX_VALUE);
        }
        ReferenceConfig<Echo> reference = new ReferenceConfig<>();
        reference.setApplication(application);
        reference.setRegistry(registry);
        reference.setInterface(Echo.class);
        reference.setLoadbalance("roundrobin");
        reference.setTimeout(30000);
        Echo echo = reference.get();
        List<String> answers = new ArrayList<>();
        // In consume mode args[2] is CALLS; with "4" the list holds four answers.
        for (int i = 0; i < Integer.parseInt(args[2]); i++) {
            answers.add(echo.echo());
        }
        System.out.println("answers " + answers);
        // Exits explicitly so the child ends with code 0, which Sandbox.await asserts.
        System.exit(0);
    }
}
