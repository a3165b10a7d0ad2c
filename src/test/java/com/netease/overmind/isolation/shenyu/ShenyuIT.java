/*
 * Runs ShenyuTarget in a sandbox as env dev2 and checks its printed lines. The lines show the env
 * group of each upstream and which upstreams a request tagged dev1, "-" or dev9 is routed to. The
 * tests check the output with isolation on and with it off.
 */
package com.netease.overmind.isolation.shenyu;

import com.netease.overmind.isolation.Sandbox;
import com.netease.overmind.isolation.ShenyuTarget;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class ShenyuIT {

    private static final String BOTH = "[http://127.0.0.1:8001, http://127.0.0.1:8002]";

    @Test
    public void upstreamsAreGroupedByHostAndRequestsRoutedToTheirEnvGroup() throws Exception {
        String out = Sandbox.run(ShenyuTarget.class, Arrays.asList("-Dovermind.isolation.env=dev2",
                "-Dovermind.isolation.shenyu.enabled=true"), "dev1", "-", "dev9");
        for (String line : Arrays.asList("group 127.0.0.1:8001 dev1", "group 127.0.0.1:8002 stable",
                "routed dev1 [http://127.0.0.1:8001]", "routed - [http://127.0.0.1:8002]", "routed dev9 " + BOTH,
                "picked [127.0.0.1:8001, 127.0.0.1:8002]")) {
            // The trailing newline forces a whole-line match, so a line with a longer upstream
            // list cannot match.
            assertTrue(line + " in " + out, out.contains(line + "\n"));
        }
    }

    @Test
    public void switchedOffGroupsAndSelectionAreShenyusOwn() throws Exception {
        String out = Sandbox.run(ShenyuTarget.class, Collections.singletonList("-Dovermind.isolation.env=dev2"),
                "dev1");
        // Without the enabled flag, upstreams get no group (null) and dev1 is sent to both.
        assertTrue(out, out.contains("group 127.0.0.1:8001 null\n") && out.contains("routed dev1 " + BOTH + "\n"));
    }
}
