/*
 * Unit tests of two Kafka isolation rules. MessageDecider takes a topic and a record's env and
 * decides whether this process handles the record. KeyGenerator builds the env key in the type a
 * given serializer class expects.
 */
package com.netease.overmind.isolation.kafka;

import com.netease.overmind.isolation.kafka.message.KeyGenerator;
import com.netease.overmind.isolation.kafka.message.MessageDecider;
import com.netease.overmind.isolation.kafka.registry.ConsumerClientRegistry;

import java.nio.ByteBuffer;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Runs with overmind.isolation.env=dev1 and appName=app (see the surefire settings). */
public class KafkaRulesTest {

    @After
    public void clear() {
        // The stable flag is a system property, so clearing it keeps one test from leaking into
        // the others in any run order.
        System.clearProperty("overmind.isolation.isStableEnv");
    }

    @Test
    public void aNonStableEnvProcessesOnlyItsOwnRecords() {
        assertTrue(MessageDecider.isNeedProcess("t", "dev1"));
        assertFalse(MessageDecider.isNeedProcess("t", "dev2"));
        // Both an empty env and a foreign env are skipped by a non-stable consumer.
        assertFalse(MessageDecider.isNeedProcess("t", ""));
    }

    @Test
    public void theStableEnvProcessesUntaggedStableAndUnwatchedEnvRecords() {
        System.setProperty("overmind.isolation.isStableEnv", "true");
        // Marks app@dev2 as the only live consumer env for topic t.
        ConsumerClientRegistry.refresh("t", Collections.singleton("app@dev2"));
        assertTrue(MessageDecider.isNeedProcess("t", null));
        assertTrue(MessageDecider.isNeedProcess("t", "stable"));
        assertFalse(MessageDecider.isNeedProcess("t", "dev2"));
        // dev3 has no live consumer on t, so the stable consumer takes it; dev2 is left to its own
        // consumer.
        assertTrue(MessageDecider.isNeedProcess("t", "dev3"));
        // Topic "unwatched" has no registry entry, so even dev2 records go to stable there.
        assertTrue(MessageDecider.isNeedProcess("unwatched", "dev2"));
    }

    @Test
    public void keyGeneratorMakesTheEnvKeyForTheSerializersItKnows() throws Exception {
        String serialization = "org.apache.kafka.common.serialization.";
        // The key for env dev1 comes as a String, byte[] or ByteBuffer to match the serializer; an
        // unknown serializer gives null.
        assertEquals("dev1", KeyGenerator.initKey(serialization + "StringSerializer"));
        assertArrayEquals("dev1".getBytes(), (byte[]) KeyGenerator.initKey(serialization + "ByteArraySerializer"));
        assertEquals(ByteBuffer.wrap("dev1".getBytes()), KeyGenerator.initKey(serialization + "ByteBufferSerializer"));
        assertNull(KeyGenerator.initKey("com.example.OwnSerializer"));
    }
}
