/*
 * Exercises the serializer loaded as "hessian4". A plain Serializable value makes a round trip
 * through it. A type with a serializer registered in CustomHessianSerializerManager is written and
 * read by that serializer instead. Bytes that can't be decoded surface as SofaRpcException with
 * DESERIALIZE_ERROR, whether decoding to a class or into a template.
 */
package com.alipay.sofa.rpc.codec.alihessian;

import com.alipay.sofa.rpc.codec.AbstractSerializer;
import com.alipay.sofa.rpc.codec.Serializer;
import com.alipay.sofa.rpc.codec.sofahessian.CustomHessianSerializerManager;
import com.alipay.sofa.rpc.codec.sofahessian.serialize.CustomHessianSerializer;
import com.alipay.sofa.rpc.common.struct.UnsafeByteArrayOutputStream;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.ext.ExtensionLoader;
import com.alipay.sofa.rpc.transport.AbstractByteBuf;
import com.alipay.sofa.rpc.transport.ByteStreamWrapperByteBuf;
import org.junit.Test;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The "hessian4" serializer: hessian round trips, custom serializers first, decode errors.
 */
public class AliHessianSerializerTest {

    /** A value that goes through hessian. */
    public static class Account implements Serializable {
        String name;
        long   balance;
    }

    /** A value that has its own serializer. */
    public static class Token {
        String value;
    }

    /**
     * Taken from ExtensionLoader by alias, the same lookup the framework's own code goes through.
     */
    private final Serializer serializer = ExtensionLoader.getExtension(Serializer.class, "hessian4");

    @Test
    public void roundTripsThroughHessian() {
        Account account = new Account();
        account.name = "alice";
        account.balance = 42L;
        // Encodes with a null context and decodes by class; both fields must survive.
        Account decoded = (Account) serializer.decode(serializer.encode(account, null), Account.class, null);
        assertEquals("alice", decoded.name);
        assertEquals(42L, decoded.balance);
    }

    @Test
    public void registeredCustomSerializerTakesPrecedence() {
        // The custom serializer writes the value's UTF-8 bytes with nothing around them and reads
        // the whole buffer back as a string.
        CustomHessianSerializerManager.addSerializer(Token.class, new CustomHessianSerializer<Token>() {
            @Override
            public AbstractByteBuf encodeObject(Token object, Map<String, String> context) {
                UnsafeByteArrayOutputStream out = new UnsafeByteArrayOutputStream();
                out.write(object.value.getBytes(StandardCharsets.UTF_8), 0, object.value.length());
                return new ByteStreamWrapperByteBuf(out);
            }

            @Override
            public Token decodeObject(AbstractByteBuf data, Map<String, String> context) {
                Token token = new Token();
                // decodeObject fills a new Token through the template path, so both decode routes
                // share one conversion.
                decodeObjectByTemplate(data, context, token);
                return token;
            }

            @Override
            public void decodeObjectByTemplate(AbstractByteBuf data, Map<String, String> context, Token template) {
                template.value = new String(data.array(), StandardCharsets.UTF_8);
            }
        });
        Token token = new Token();
        token.value = "t-1";
        AbstractByteBuf bytes = serializer.encode(token, null);
        // The encoded bytes are exactly "t-1", which shows the custom serializer wrote them, not
        // hessian.
        assertEquals("t-1", new String(bytes.array(), StandardCharsets.UTF_8));
        assertEquals("t-1", ((Token) serializer.decode(bytes, Token.class, null)).value);
        Token template = new Token();
        // Decoding with an instance fills that instance in place.
        serializer.decode(bytes, template, null);
        assertEquals("t-1", template.value);
    }

    @Test
    public void badBytesAndUnsupportedTemplatesAreDeserializeErrors() {
        UnsafeByteArrayOutputStream out = new UnsafeByteArrayOutputStream();
        // Three bytes the test expects decoding into an Account to fail on.
        out.write(new byte[] { 'C', 0x05, 'a' }, 0, 3);
        try {
            serializer.decode(new ByteStreamWrapperByteBuf(out), Account.class, null);
            fail();
        } catch (SofaRpcException e) {
            assertEquals(AbstractSerializer.DESERIALIZE_ERROR, e.getErrorType());
        }
        try {
            // The same buffer decoded into a template instance must fail with the same error type.
            serializer.decode(new ByteStreamWrapperByteBuf(out), new Account(), null);
            fail();
        } catch (SofaRpcException e) {
            assertEquals(AbstractSerializer.DESERIALIZE_ERROR, e.getErrorType());
        }
    }
}
