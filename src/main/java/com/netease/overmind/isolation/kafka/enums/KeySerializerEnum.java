/*
 * Maps the fully qualified class names of Kafka key serializers to constants so callers can switch
 * on the serializer a producer uses.
 */
package com.netease.overmind.isolation.kafka.enums;

public enum KeySerializerEnum {
    BYTEARRAY("org.apache.kafka.common.serialization.ByteArraySerializer"),
    BYTEBUFFER("org.apache.kafka.common.serialization.ByteBufferSerializer"),
    BYTES("org.apache.kafka.common.serialization.BytesSerializer"),
    DOUBLE("org.apache.kafka.common.serialization.DoubleSerializer"),
    INTEGER("org.apache.kafka.common.serialization.IntegerSerializer"),
    LONG("org.apache.kafka.common.serialization.LongSerializer"),
    STRING("org.apache.kafka.common.serialization.StringSerializer"),
    /**
     * The $ marks a nested class, matching the binary name that Class.getName returns for a nested
     * Wrapper class.
     */
    EXTENDED("org.apache.kafka.common.serialization.ExtendedSerializer$Wrapper"),
    UNDEFINED("undefined");

    private final String name;

    KeySerializerEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * A linear, case-sensitive match on the class name; null or any unlisted name yields UNDEFINED
     * rather than null.
     */
    public static KeySerializerEnum getByName(String name) {
        for (KeySerializerEnum serializerEnum : KeySerializerEnum.values()) {
            if (serializerEnum.getName().equals(name)) {
                return serializerEnum;
            }
        }

        return UNDEFINED;
    }
}
