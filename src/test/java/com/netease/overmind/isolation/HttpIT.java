package com.netease.overmind.isolation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HttpIT {

    private static final List<String> DEV1 = Collections.singletonList("-Dovermind.isolation.env=dev1");

    @Test
    public void okHttpCallCarriesTheEnvHeaders() throws Exception {
        try (Recorder recorder = new Recorder()) {
            Sandbox.run(HttpTarget.class, DEV1, "okhttp", recorder.url() + "ok");
            assertEquals(Arrays.asList("/ok host=127.0.0.1:" + recorder.port() + " isolation.env=dev1 isolation-env=dev1"),
                    recorder.requests());
        }
    }
}
