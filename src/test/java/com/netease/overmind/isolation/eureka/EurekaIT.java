/*
 * Runs a caller app in a sandbox against a live Eureka server and checks which registered instance
 * of app X or Y it picks. Instances are registered straight through the REST API, each with an
 * isolation.env metadata entry. The caller always runs as env dev1 with a one-second registry
 * refresh, and each step waits on its latest printed choice while the test changes the registry. A
 * second test turns the feature off and checks that the caller picks without filtering and
 * registers no isolation.env metadata.
 */
package com.netease.overmind.isolation.eureka;

import com.netease.overmind.isolation.EurekaTarget;
import com.netease.overmind.isolation.Sandbox;
import com.netease.overmind.isolation.Servers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class EurekaIT {

    /** Calls the Eureka server's REST API and returns what it answers, or "" for an error. */
    private static String eureka(String method, String path, String json) throws Exception {
        // A null json sends no body, which OkHttp needs for GET; the Accept header asks for JSON.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().method(method, json == null ? null
                : RequestBody.create(MediaType.get("application/json"), json)).header("Accept", "application/json")
                .url("http://127.0.0.1:" + Servers.eureka() + "/eureka/v2/apps/" + path).build()).execute()) {
            // A failed status gives "" instead of an exception, so a poll made before the caller
            // has registered just reads as not matched yet.
            return response.isSuccessful() ? response.body().string() : "";
        }
    }

    /** Registers an instance of app X or Y at 127.0.0.1:port in env, as its own Eureka client would. */
    private static void register(String app, String env, int port) throws Exception {
        // The instanceId is env followed by port, so "dev1" and 9002 give "dev19002", the id the
        // DELETE in the first test removes.
        eureka("POST", app, "{\"instance\":{\"instanceId\":\"" + env + port + "\",\"hostName\":\"127.0.0.1\",\"app\":\""
                + app + "\",\"ipAddr\":\"127.0.0.1\",\"vipAddress\":\"" + app + "\",\"status\":\"UP\",\"port\":{\"$\":"
                + port + ",\"@enabled\":\"true\"},\"dataCenterInfo\":{\"@class\":\"com.netflix.appinfo.InstanceInfo"
                + "$DefaultDataCenterInfo\",\"name\":\"MyOwn\"},\"metadata\":{\"isolation.env\":\"" + env + "\"}}}");
    }

    /**
     * The given options come first and the fixed settings follow; a refresh interval of 1 lets
     * registry changes reach the caller quickly, and enforced registration at init makes the
     * caller show up in the registry for the first test's wait.
     */
    private static Sandbox caller(String name, String app, String... options) throws Exception {
        List<String> settings = new ArrayList<>(Arrays.asList(options));
        settings.addAll(Arrays.asList("-Dovermind.isolation.env=dev1", "-Deureka.name=" + name,
                "-Deureka.serviceUrl.default=http://127.0.0.1:" + Servers.eureka() + "/eureka/v2/",
                "-Deureka.client.refresh.interval=1", "-Deureka.shouldEnforceRegistrationAtInit=true"));
        return Sandbox.start(EurekaTarget.class, settings, app);
    }

    private static void awaitChoice(Sandbox caller, int port) throws Exception {
        // Only the text from the last "chose " onward is checked, so an earlier choice of the same
        // port does not count; with no choice printed yet, lastIndexOf gives -1, startsWith
        // returns false and the wait goes on.
        Sandbox.await(() -> caller.output().startsWith("chose 127.0.0.1:" + port + "\n",
                caller.output().lastIndexOf("chose ")));
    }

    @Test
    public void ribbonChoosesTheCallersEnvThenStableThenAnyAsTheRegistryChanges() throws Exception {
        register("X", "dev9", 9003);
        Sandbox caller = caller("CALLER", "X");
        // the server answers JSON or XML
        Sandbox.await(() -> eureka("GET", "CALLER", null).replaceAll("\\W", "").contains("isolationenvdev1"));
        // Only a dev9 instance exists: it is neither dev1 nor stable, so any instance is taken.
        awaitChoice(caller, 9003);
        register("X", "stable", 9001);
        // A stable instance now outranks the foreign dev9 one.
        awaitChoice(caller, 9001);
        register("X", "dev1", 9002);
        // An instance in the caller's own env dev1 outranks stable.
        awaitChoice(caller, 9002);
        eureka("DELETE", "X/dev19002", null);
        // With dev1 removed, the choice falls back to stable.
        awaitChoice(caller, 9001);
        caller.stop();
    }

    @Test
    public void switchedOffMetadataAndChoicesAreUntouched() throws Exception {
        register("Y", "dev9", 9004);
        register("Y", "stable", 9005);
        Sandbox caller = caller("PLAIN", "Y", "-Dovermind.isolation.eureka.enabled=false");
        // With the feature off, both the dev9 and the stable instance get chosen, which shows no
        // env filtering.
        Sandbox.await(() -> caller.output().contains("chose 127.0.0.1:9004") && caller.output().contains("9005"));
        assertTrue(eureka("GET", "PLAIN", null).contains("PLAIN") && !eureka("GET", "PLAIN", null)
                .contains("isolation.env"));
        caller.stop();
    }
}
