/*
 * Stand-in for the mobile gateway's protobuf data codec: decodes protobuf bytes through
 * protobuf-java (generated messages) or protostuff (plain classes).
 */
package com.alipay.mobilegw.mobileservice.invoke.codec;

import java.lang.reflect.Type;

import com.google.protobuf.MessageLite;

import io.protostuff.ProtobufIOUtil;
import io.protostuff.Schema;
import io.protostuff.runtime.RuntimeSchema;

/**
 * Decodes a protobuf body into an object of the first given type.
 */
public class ProtobufDataCodec {

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object deserialize(byte[] data, Type[] types) throws Exception {
        Class<?> clazz = (Class<?>) types[0];
        if (MessageLite.class.isAssignableFrom(clazz)) {
            return clazz.getMethod("parseFrom", byte[].class).invoke(null, (Object) data);
        }
        Schema schema = RuntimeSchema.getSchema(clazz);
        Object message = schema.newMessage();
        ProtobufIOUtil.mergeFrom(data, message, schema);
        return message;
    }
}
