/*
 * Integration tests that run HttpTarget in a child JVM with the env set to dev1 and check what a
 * Recorder receives. Each test compares strings in the Recorder's format: target, Host header, and
 * both spellings of the env header. Some tests use the Recorder as an HTTP proxy so the absolute
 * request URI shows whether the host was rewritten. The servlet tests compare sets of "target env"
 * pairs, one pair per call the service made.
 */
package com.netease.overmind.isolation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HttpIT {

    private static final String DEV1 = "-Dovermind.isolation.env=dev1";
    /**
     * Turns on host rewriting for hosts containing ".svc.test", except those that start with
     * "skip".
     */
    private static final List<String> REWRITE = Arrays.asList(DEV1, "-Dovermind.isolation.domain.interceptor=true",
            "-Dovermind.isolation.domain.suffix.list=.svc.test", "-Dovermind.isolation.domain.ignore.list=skip");

    private static String request(String target, String host, String env) {
        return target + " host=" + host + " isolation.env=" + env + " isolation-env=" + env;
    }

    /** What the proxy receives when the service in dev1 calls the given URL with the given client. */
    private static List<String> proxied(String client, String url) throws Exception {
        // The child connects to this recorder as its proxy, so the made-up .svc.test hosts need no
        // name resolution and the request line keeps the full URL.
        try (Recorder proxy = new Recorder()) {
            Sandbox.run(HttpTarget.class, REWRITE, client, url, String.valueOf(proxy.port()));
            return proxy.requests();
        }
    }

    @Test
    public void okHttpAndJettyClientCallsCarryTheEnvHeaders() throws Exception {
        // No rewrite settings here, so only the env headers are added and the Host stays the
        // recorder's own address.
        for (String client : Arrays.asList("okhttp", "jetty")) {
            try (Recorder recorder = new Recorder()) {
                Sandbox.run(HttpTarget.class, Arrays.asList(DEV1), client, recorder.url() + client);
                assertEquals(Arrays.asList(request("/" + client, "127.0.0.1:" + recorder.port(), "dev1")),
                        recorder.requests());
            }
        }
    }

    @Test
    public void apacheHttpClientRewritesTheRequestLineAndTargetOfBothRequestKinds() throws Exception {
        // "api.svc.test" becomes "api-dev1.svc.test": the env is joined to the first label in both
        // the request line and the Host header.
        List<String> rewritten = Arrays.asList(request("http://api-dev1.svc.test/x", "api-dev1.svc.test", "dev1"));
        assertEquals(rewritten, proxied("apache", "http://api.svc.test/x"));
        assertEquals(rewritten, proxied("apache-basic", "http://api.svc.test/x"));
    }

    @Test
    public void okHttpRewritesMatchedHostsButNotIgnoredOnes() throws Exception {
        assertEquals(Arrays.asList(request("http://api-dev1.svc.test/x", "api-dev1.svc.test", "dev1")),
                proxied("okhttp", "http://api.svc.test/x"));
        // "skip.svc.test" is on the ignore list, so the host stays as it is while the env headers
        // are still added.
        assertEquals(Arrays.asList(request("http://skip.svc.test/x", "skip.svc.test", "dev1")),
                proxied("okhttp", "http://skip.svc.test/x"));
    }

    /** The calls a dev1 service makes while serving a request of dev2: from the servlet, three pools, and after. */
    private static Set<String> servletCalls(String... options) throws Exception {
        try (Recorder recorder = new Recorder()) {
            List<String> settings = new ArrayList<>(Arrays.asList(options));
            settings.add(DEV1);
            Sandbox.run(HttpTarget.class, settings, "servlet", recorder.url());
            // A set, because the three pool tasks run concurrently and may reach the recorder in
            // any order.
            return new HashSet<>(recorder.envs());
        }
    }

    /**
     * The "after" call runs once the servlet has returned, so it always carries the service's own
     * env, dev1.
     */
    private static Set<String> calls(String servlet, String pools) {
        return new HashSet<>(Arrays.asList("/servlet " + servlet, "/tpe " + pools, "/stpe " + pools, "/fjp " + pools,
                "/after dev1"));
    }

    @Test
    public void servletRequestEnvReachesCallsAndPoolTasksAndIsClearedAfterwards() throws Exception {
        assertEquals(calls("dev2", "dev2"), servletCalls());
    }

    @Test
    public void switchesTurnTheServletAndExecutorJobsOff() throws Exception {
        // With the servlet job off, the dev2 request env is never picked up, so every call carries
        // dev1.
        assertEquals(calls("dev1", "dev1"), servletCalls("-Dovermind.isolation.servlet.enabled=false"));
        // With the executor job off, the servlet call still carries dev2, but pool tasks fall back
        // to dev1.
        assertEquals(calls("dev2", "dev1"), servletCalls("-Dovermind.isolation.executor.enabled=false"));
    }
}
