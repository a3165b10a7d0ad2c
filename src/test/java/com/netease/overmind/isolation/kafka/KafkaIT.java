/*
 * Runs KafkaTarget in a sandbox against the shared broker and ZooKeeper from Servers, then checks
 * the results from outside with plain clients. The tests cover how produced records carry the
 * isolation env (header, key or nothing), which records a consumer in an env handles, which
 * env-suffixed group offset gets committed, and how a stable consumer takes over envs whose
 * consumer is gone. Recorder collects the calls each consumer makes, one per handled record, shown
 * as path and env. send and read share the same client settings.
 */
package com.netease.overmind.isolation.kafka;

import com.netease.overmind.isolation.KafkaTarget;
import com.netease.overmind.isolation.Recorder;
import com.netease.overmind.isolation.Sandbox;
import com.netease.overmind.isolation.Servers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.zookeeper.ZooKeeper;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class KafkaIT {

    private static final String DEV1 = "-Dovermind.isolation.env=dev1";
    private static final String HEADERS = "-Dovermind.isolation.kafka.header.support=true";
    /**
     * Set once per class by startBroker before any test runs.
     */
    private static String bootstrap;

    @BeforeClass
    public static void startBroker() throws Exception {
        bootstrap = Servers.kafka();
    }

    private static Properties settings() {
        Properties settings = new Properties();
        settings.put("bootstrap.servers", bootstrap);
        settings.put("key.serializer", StringSerializer.class.getName());
        settings.put("value.serializer", StringSerializer.class.getName());
        settings.put("key.deserializer", StringDeserializer.class.getName());
        settings.put("value.deserializer", StringDeserializer.class.getName());
        // A group with no committed offset starts from the first record, so reads see records that
        // were sent before the group joined.
        settings.put("auto.offset.reset", "earliest");
        return settings;
    }

    /** Sends records from outside the sandbox: each is value, key and the isolation.env header, null for none. */
    private static void send(String topic, String... valueKeyAndHeader) throws Exception {
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(settings())) {
            // Arguments come in triples: an argument count that is not a multiple of 3 overruns
            // the array.
            for (int i = 0; i < valueKeyAndHeader.length; i += 3) {
                ProducerRecord<String, String> record = new ProducerRecord<>(topic, valueKeyAndHeader[i + 1],
                        valueKeyAndHeader[i]);
                if (valueKeyAndHeader[i + 2] != null) {
                    record.headers().add("isolation.env", valueKeyAndHeader[i + 2].getBytes());
                }
                // Waiting on each send keeps the records in the order given and makes sure all are
                // written before the producer closes.
                producer.send(record).get();
            }
        }
    }

    /** Reads the topic from outside the sandbox: each record as value, key and isolation.env header. */
    private static List<String> read(String topic, int count) {
        Properties settings = settings();
        // A new group on every call starts at the earliest record and leaves the groups under test
        // untouched.
        settings.put("group.id", "reader-" + System.nanoTime());
        List<String> records = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(settings)) {
            consumer.subscribe(Collections.singletonList(topic));
            // Up to 100 polls of 200 ms each, so about 20 seconds at most; a poll can return more
            // records than count, and a timeout returns fewer.
            for (int polls = 0; polls < 100 && records.size() < count; polls++) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(200))) {
                    Header header = record.headers().lastHeader("isolation.env");
                    // A missing header is written as the word null, as in "key dev1 null".
                    records.add(record.value() + " " + record.key() + " "
                            + (header == null ? null : new String(header.value())));
                }
            }
        }
        return records;
    }

    @Test
    public void producerTagsRecordsByHeaderOrKeyUnlessSwitchedOff() throws Exception {
        Sandbox.run(KafkaTarget.class, Arrays.asList(DEV1, HEADERS), "produce", bootstrap, "produced", "header");
        Sandbox.run(KafkaTarget.class, Arrays.asList(DEV1), "produce", bootstrap, "produced", "key");
        Sandbox.run(KafkaTarget.class, Arrays.asList(DEV1, "-Dovermind.isolation.kafka.enabled=false"), "produce",
                bootstrap, "produced", "off");
        // With header support, dev1 goes into the header and the key stays null; without it, dev1
        // becomes the key; switched off, neither is set.
        assertEquals(Arrays.asList("header null dev1", "key dev1 null", "off null null"), read("produced", 3));
    }

    @Test
    public void consumerKeepsItsEnvRecordsAndCommitsPastTheOthersInItsEnvGroup() throws Exception {
        // Five keyed records go to the topic in this order: b (dev2), c (no key), a (dev1), s
        // (stable) and end (dev1).
        send("keyed", "b", "dev2", null, "c", null, null, "a", "dev1", null, "s", "stable", null, "end", "dev1", null);
        try (Recorder recorder = new Recorder(); AdminClient admin = AdminClient.create(settings())) {
            // The consumer runs as dev1 and stops on the record "end", so run returns only after
            // end is handled.
            Sandbox.run(KafkaTarget.class, Arrays.asList(DEV1, "-Dovermind.isolation.zk=127.0.0.1:1"), "consume",
                    bootstrap, "keyed", "g", recorder.url(), "end");
            // Only the dev1 records are handled: b, c and s are skipped.
            assertEquals(Arrays.asList("/a dev1", "/end dev1"), recorder.envs());
            // The group is g@dev1, not g, and the expected committed offset 2 is the position of
            // a, after b at 0 and c at 1.
            assertEquals(2, admin.listConsumerGroupOffsets("g@dev1").partitionsToOffsetAndMetadata().get()
                    .get(new TopicPartition("keyed", 0)).offset());
        }
    }

    @Test
    public void switchedOffConsumerReadsEveryRecordInItsOwnGroup() throws Exception {
        send("unswitched", "a", "dev1", null, "b", "dev2", null, "end", null, null);
        try (Recorder recorder = new Recorder(); AdminClient admin = AdminClient.create(settings())) {
            // "never" gives no end record, so this consumer keeps running until the test stops it.
            Sandbox consumer = Sandbox.start(KafkaTarget.class, Arrays.asList(DEV1,
                    "-Dovermind.isolation.kafka.enabled=false"), "consume", bootstrap, "unswitched", "plain",
                    recorder.url(), "never");
            Sandbox.await(() -> recorder.envs().size() == 3);
            // The group list is read while the consumer is still running.
            String groups = admin.listConsumerGroups().all().get().toString();
            consumer.stop();
            // With isolation off, all three records are handled, even dev2's b and the keyless
            // end, and each is recorded as the consumer's own env.
            assertEquals(Arrays.asList("/a dev1", "/b dev1", "/end dev1"), recorder.envs());
            assertTrue(groups, groups.contains("groupId='plain'"));
        }
    }

    @Test
    public void stableConsumerTakesOverTheEnvsThatHaveNoLiveConsumer() throws Exception {
        String zk = "-Dovermind.isolation.zk=127.0.0.1:" + Servers.zooKeeper();
        String app = "-Dovermind.isolation.appName=app";
        // Used only to poll for the node that a live consumer registers; the watcher ignores all
        // events.
        ZooKeeper client = new ZooKeeper("127.0.0.1:" + Servers.zooKeeper(), 4000, event -> { });
        try (Recorder stableCalls = new Recorder(); Recorder dev2Calls = new Recorder()) {
            Sandbox dev2 = Sandbox.start(KafkaTarget.class, Arrays.asList("-Dovermind.isolation.env=dev2", zk, app,
                    HEADERS), "consume", bootstrap, "tracked", "g", dev2Calls.url(), "never");
            // The stable consumer must start after dev2's node exists, or dev2's records could go
            // to stable.
            Sandbox.await(() -> client.exists("/overmind/tracked/app@dev2", false) != null);
            Sandbox stable = Sandbox.start(KafkaTarget.class, Arrays.asList("-Dovermind.isolation.env=stable", zk,
                    app, HEADERS), "consume", bootstrap, "tracked", "g", stableCalls.url(), "end");
            // x (dev2) goes to dev2; y (dev3 has no live consumer), the untagged z and w (stable)
            // go to stable.
            send("tracked", "x", null, "dev2", "y", null, "dev3", "z", null, null, "w", null, "stable");
            Sandbox.await(() -> stableCalls.envs().size() == 3 && dev2Calls.envs().size() == 1);

            dev2.stop();
            // Once dev2 stops, its node goes away, and the pause follows before x2 is sent.
            Sandbox.await(() -> client.exists("/overmind/tracked/app@dev2", false) == null);
            Thread.sleep(1000);
            send("tracked", "x2", null, "dev2", "end", null, "stable");
            // Waits until the stable run ends on the record end.
            stable.await();
            assertEquals(Arrays.asList("/x dev2"), dev2Calls.envs());
            // x2 is tagged dev2, but with no live dev2 consumer it now lands with stable.
            assertEquals(Arrays.asList("/y dev3", "/z stable", "/w stable", "/x2 dev2", "/end stable"),
                    stableCalls.envs());
        }
    }
}
