/*
 * Builds a Kafka record key holding the current environment tag, typed to fit the producer's key
 * serializer so that serializer can encode it.
 */
package com.netease.overmind.isolation.kafka.message;

import com.netease.overmind.isolation.isolation.EnvConfigHolder;
import com.netease.overmind.isolation.kafka.enums.KeySerializerEnum;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class KeyGenerator {

    public static Object initKey(String keySerializerName) throws UnsupportedEncodingException {
        String envTag = EnvConfigHolder.resolveEnvTag();
        KeySerializerEnum serializerEnum = KeySerializerEnum.getByName(keySerializerName);
        switch (serializerEnum) {
            case STRING:
                return envTag;
            case BYTEARRAY:
                return envTag.getBytes();
            case BYTEBUFFER:
                return ByteBuffer.wrap(envTag.getBytes("utf-8"));
            // Numeric, extended and unlisted serializers get null, since a text tag does not fit
            // their key types.
            default:
                    return null;
        }
    }
}
