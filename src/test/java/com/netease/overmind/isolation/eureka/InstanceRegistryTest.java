/*
 * Checks the static InstanceRegistry: entries are keyed by id, so a second add or an update with
 * id 1 replaces the earlier entry. The asserts show a lookup by app "A" and env "dev1" returning
 * that entry even after its env changed to dev2 and then dev3.
 */
package com.netease.overmind.isolation.eureka;

import com.netease.overmind.isolation.eureka.instance.Instance;
import com.netease.overmind.isolation.eureka.instance.InstanceRegistry;
import com.netease.overmind.isolation.eureka.instance.InstanceUpdateTypeEnum;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class InstanceRegistryTest {

    private static Instance instance(String id, String env) {
        Instance instance = new Instance();
        instance.setId(id);
        instance.setAppName("A");
        instance.setEnv(env);
        return instance;
    }

    @Test
    public void instancesAreKeptByIdAndFoundByEnv() {
        InstanceRegistry.add(instance("1", "dev1"));
        InstanceRegistry.add(instance("1", "dev2"));
        assertEquals("dev2", InstanceRegistry.get("A", "dev1").getEnv());
        InstanceRegistry.update(instance("1", "dev3"));
        assertEquals("dev3", InstanceRegistry.get("A", "dev1").getEnv());
        // Removal matches on id alone, so a null env still removes the entry.
        InstanceRegistry.remove(instance("1", null));
        assertNull(InstanceRegistry.get("A", "dev3"));
        assertNull(InstanceRegistry.get("unknown", "dev1"));
    }

    @Test
    public void unknownUpdateTypeIsUndefined() {
        // An unknown name maps to UNDEFINED instead of null or an exception.
        assertEquals(InstanceUpdateTypeEnum.UNDEFINED, InstanceUpdateTypeEnum.getByName("SYNCED"));
    }
}
