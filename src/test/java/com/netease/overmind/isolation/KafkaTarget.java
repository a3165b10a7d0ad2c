/*
 * Produces or consumes one Kafka topic for the isolation tests, chosen by the first argument. Both
 * modes share the bootstrap address in args[1]. The producer waits for its single send to complete
 * before closing. The consumer polls for up to 90 seconds and makes a direct OkHttp call for each
 * record while handling it, so the recorder sees the env in effect at that moment. Reading the
 * LAST value ends the process normally; otherwise it fails.
 */
package com.netease.overmind.isolation;

import java.time.Duration;
import java.util.Collections;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * A service that sends one record (produce BOOTSTRAP TOPIC VALUE), or consumes records
 * (consume BOOTSTRAP TOPIC GROUP URL LAST) and, while it reads each one's value, calls URL + value,
 * until it has read the value LAST.
 */
public class KafkaTarget {

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        settings.put("bootstrap.servers", args[1]);
        if (args[0].equals("produce")) {
            settings.put("key.serializer", StringSerializer.class.getName());
            settings.put("value.serializer", StringSerializer.class.getName());
            try (KafkaProducer<String, String> producer = new KafkaProducer<>(settings)) {
                // get() blocks until the send completes, so the record exists before the process
                // ends.
                producer.send(new ProducerRecord<>(args[2], args[3])).get();
            }
            return;
        }
        settings.put("group.id", args[3]);
        // Keys are read as raw bytes; only the value is used.
        settings.put("key.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        settings.put("value.deserializer", StringDeserializer.class.getName());
        // With no commits from this consumer, a group reads the topic from its earliest record
        // each run.
        settings.put("enable.auto.commit", "false");
        settings.put("auto.offset.reset", "earliest");
        try (KafkaConsumer<byte[], String> consumer = new KafkaConsumer<byte[], String>(settings) { }) {
            consumer.subscribe(Collections.singletonList(args[2]));
            // 90-second limit for reaching the LAST value.
            long end = System.currentTimeMillis() + 90_000;
            while (System.currentTimeMillis() < end) {
                for (ConsumerRecord<byte[], String> record : consumer.poll(Duration.ofMillis(200))) {
                    String value = record.value();
                    HttpTarget.call("okhttp", args[4] + value, 0);
                    // Returns right after LAST's call; any later records in the same poll get no
                    // call.
                    if (value.equals(args[5])) {
                        return;
                    }
                }
            }
        }
        // Reached only when the deadline passes without reading LAST.
        throw new IllegalStateException("never read " + args[5]);
    }
}
