/*
 * Integration tests of Dubbo routing by env, using real providers in child JVMs and a shared
 * ZooKeeper. The class starts a dev1 provider and a stable provider once, then reads the
 * registry's provider node directly to wait for registrations. Consumers run to completion and
 * their printed answers are compared with the env each provider recorded. The shared count live
 * tracks how many of the two starting providers remain, since the first test stops the stable one.
 */
package com.netease.overmind.isolation.dubbo;

import com.netease.overmind.isolation.DubboTarget;
import com.netease.overmind.isolation.Recorder;
import com.netease.overmind.isolation.Sandbox;
import com.netease.overmind.isolation.Servers;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.zookeeper.ZooKeeper;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DubboIT {

    /**
     * "%24" is the URL-encoded "$" of the nested Echo interface name in the registry path.
     */
    private static final String PROVIDERS = "/dubbo/com.netease.overmind.isolation.DubboTarget%24Echo/providers";
    private static final String OFF = "-Dovermind.isolation.dubbo.enabled=false";
    private static ZooKeeper zooKeeper;
    private static Recorder recorder;
    private static Sandbox stable;
    /**
     * Providers expected in the registry besides any a test adds; it drops to 1 once stable is
     * stopped.
     */
    private static int live = 2;

    @BeforeClass
    public static void startProviders() throws Exception {
        // The watcher ignores events; the connection is used only to read the registry.
        zooKeeper = new ZooKeeper("127.0.0.1:" + Servers.zooKeeper(), 4000, event -> { });
        recorder = new Recorder();
        provider("dev1");
        // The stable provider is kept so a test can stop it; dev1 runs until the JVM ends.
        stable = provider("stable");
        awaitProviders(2);
    }

    private static List<String> settings(String env, String... options) {
        List<String> settings = new ArrayList<>(Arrays.asList(options));
        // The env setting is added after the caller's options.
        settings.addAll(Arrays.asList("-Dovermind.isolation.env=" + env, "-Ddubbo.network.interface.ignored=.*"));
        return settings;
    }

    private static Sandbox provider(String env, String... options) throws Exception {
        // Each provider listens on a fresh free port and answers with its env, which is also its
        // name.
        return Sandbox.start(DubboTarget.class, settings(env, options), "provide", String.valueOf(Servers.zooKeeper()),
                String.valueOf(Servers.freePort()), env, recorder.url());
    }

    /** The provider URLs in the registry, decoded, once there are as many as expected. */
    private static String awaitProviders(int count) throws Exception {
        // The node may not exist yet, so its existence is checked before its children are counted.
        Sandbox.await(() -> zooKeeper.exists(PROVIDERS, false) != null
                && zooKeeper.getChildren(PROVIDERS, false).size() == count);
        // Child names are URL-encoded provider URLs; decoding makes their "&isolation.env="
        // parameters readable.
        return URLDecoder.decode(zooKeeper.getChildren(PROVIDERS, false).toString(), "UTF-8");
    }

    private static String answers(String env, String... options) throws Exception {
        String out = Sandbox.run(DubboTarget.class, settings(env, options), "consume",
                String.valueOf(Servers.zooKeeper()), "4");
        // Takes the list after "answers " up to the end of that line, for example "[dev1, dev1,
        // dev1, dev1]".
        return out.split("answers ")[1].split("\n")[0];
    }

    @Test
    public void callsGoToTheOwnEnvThenStableThenAnyProviderCarryingTheCallersEnv() throws Exception {
        String urls = awaitProviders(2);
        assertTrue(urls, urls.contains("&isolation.env=dev1") && urls.contains("&isolation.env=stable"));

        // Despite round robin, a dev1 caller reaches only the dev1 provider.
        assertEquals("[dev1, dev1, dev1, dev1]", answers("dev1"));
        // No provider has env "dev", so every call falls back to stable.
        assertEquals("[stable, stable, stable, stable]", answers("dev"));
        // each provider served the call under the caller's env, not its own
        assertEquals(Arrays.asList("/dev1 dev1", "/dev1 dev1", "/dev1 dev1", "/dev1 dev1", "/stable dev",
                "/stable dev", "/stable dev", "/stable dev"), recorder.envs());

        stable.stop();
        awaitProviders(--live);
        // With neither a dev2 nor a stable provider left, the calls go to dev1.
        assertEquals("[dev1, dev1, dev1, dev1]", answers("dev2"));
    }

    @Test
    public void switchedOffRegistrationAndRoutingAreDubbosOwn() throws Exception {
        Sandbox plain = provider("plain", OFF);
        String urls = awaitProviders(live + 1);
        // Counts occurrences of "isolation.env": with a limit of -1, n occurrences split into n +
        // 1 pieces. The count must equal live, so the plain provider's URL carries none.
        assertEquals(urls, live, urls.split("isolation.env", -1).length - 1);
        // The consumer also has isolation off, so plain Dubbo round robin over all providers
        // reaches the plain one.
        assertTrue(answers("dev1", OFF).contains("plain"));
        plain.stop();
        // Waits for the plain provider to leave the registry, so the other test sees only the
        // expected providers.
        awaitProviders(live);
    }
}
