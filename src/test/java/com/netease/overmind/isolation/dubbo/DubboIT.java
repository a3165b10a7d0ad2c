package com.netease.overmind.isolation.dubbo;

import com.netease.overmind.isolation.DubboTarget;
import com.netease.overmind.isolation.Recorder;
import com.netease.overmind.isolation.Sandbox;
import com.netease.overmind.isolation.Servers;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.zookeeper.ZooKeeper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DubboIT {

    private static final String PROVIDERS = "/dubbo/com.netease.overmind.isolation.DubboTarget%24Echo/providers";
    private static final String OFF = "-Dovermind.isolation.dubbo.enabled=false";
    private static ZooKeeper zooKeeper;
    private static Recorder recorder;
    private static Sandbox stable;
    private static int live = 2;

    @BeforeClass
    public static void startProviders() throws Exception {
        zooKeeper = new ZooKeeper("127.0.0.1:" + Servers.zooKeeper(), 4000, event -> { });
        recorder = new Recorder();
        provider("dev1");
        stable = provider("stable");
        awaitProviders(2);
    }

    @AfterClass
    public static void stop() throws Exception {
        zooKeeper.close();
        recorder.close();
    }

    private static Sandbox provider(String env, String... options) throws Exception {
        List<String> settings = new ArrayList<>(Arrays.asList(options));
        settings.addAll(Arrays.asList("-Dovermind.isolation.env=" + env, "-Ddubbo.network.interface.ignored=.*"));
        return Sandbox.start(DubboTarget.class, settings, "provide", String.valueOf(Servers.zooKeeper()),
                String.valueOf(Servers.freePort()), env, recorder.url());
    }

    /** The provider URLs in the registry, decoded, once there are as many as expected. */
    private static List<String> awaitProviders(int count) throws Exception {
        List<String> urls = new ArrayList<>();
        for (int tries = 0; tries < 600 && urls.size() != count; tries++) {
            Thread.sleep(100);
            urls.clear();
            if (zooKeeper.exists(PROVIDERS, false) != null) {
                for (String child : zooKeeper.getChildren(PROVIDERS, false)) {
                    urls.add(URLDecoder.decode(child, "UTF-8"));
                }
            }
        }
        assertEquals(urls.toString(), count, urls.size());
        Collections.sort(urls);
        return urls;
    }

    private static String answers(String env, String... options) throws Exception {
        List<String> settings = new ArrayList<>(Arrays.asList(options));
        settings.addAll(Arrays.asList("-Dovermind.isolation.env=" + env, "-Ddubbo.network.interface.ignored=.*"));
        String out = Sandbox.run(DubboTarget.class, settings, "consume", String.valueOf(Servers.zooKeeper()), "4");
        return out.substring(out.indexOf("answers ") + 8).trim();
    }

    @Test
    public void callsGoToTheOwnEnvThenStableThenAnyProviderCarryingTheCallersEnv() throws Exception {
        List<String> urls = awaitProviders(2);
        assertTrue(urls.toString(), urls.stream().anyMatch(url -> url.contains("&isolation.env=dev1")));
        assertTrue(urls.toString(), urls.stream().anyMatch(url -> url.contains("&isolation.env=stable")));

        assertEquals("[dev1, dev1, dev1, dev1]", answers("dev1"));
        assertEquals("[stable, stable, stable, stable]", answers("dev2"));
        // each provider served the call under the caller's env, not its own
        assertEquals(Arrays.asList("/dev1 dev1", "/dev1 dev1", "/dev1 dev1", "/dev1 dev1", "/stable dev2",
                "/stable dev2", "/stable dev2", "/stable dev2"), recorder.envs());

        stable.stop();
        awaitProviders(--live);
        assertEquals("[dev1, dev1, dev1, dev1]", answers("dev2"));
    }

    @Test
    public void switchedOffRegistrationAndRoutingAreDubbosOwn() throws Exception {
        Sandbox plain = provider("plain", OFF);
        List<String> urls = awaitProviders(live + 1);
        assertEquals(urls.toString(), 1, urls.stream().filter(url -> !url.contains("isolation.env")).count());
        assertTrue(answers("dev1", OFF).contains("plain"));
        plain.stop();
        awaitProviders(live);
    }
}
