/*
 * Checks extension registration for six extension types. Every alias ExtensionLoader maps must
 * equal the @Extension value on the class it maps to, and there must be at least 13 such entries.
 * Then each class named in the JAX-RS Providers service file must load and carry @Provider.
 */
package com.alipay.sofa.rpc.ext;

import com.alipay.sofa.rpc.client.Router;
import com.alipay.sofa.rpc.codec.Serializer;
import com.alipay.sofa.rpc.filter.Filter;
import com.alipay.sofa.rpc.registry.Registry;
import com.alipay.sofa.rpc.transmit.registry.TransmitRegistry;
import com.alipay.sofa.rpc.transport.ClientTransport;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Each registration line names a class of its type under the alias of its @Extension.
 */
public class ExtensionRegistrationTest {

    @Test
    public void registeredAliasesMatchTheExtensionAnnotations() throws Exception {
        List<Class<?>> types = Arrays.<Class<?>> asList(Filter.class, Router.class, Registry.class, TransmitRegistry.class,
            ClientTransport.class, Serializer.class);
        int count = 0;
        for (Class<?> type : types) {
            for (Map.Entry<String, ? extends Class<?>> entry : ExtensionLoader.getExtensionClasses(type).entrySet()) {
                // The class name is the failure message, so a mismatch names the class.
                assertEquals(entry.getValue().getName(), entry.getKey(), entry.getValue().getAnnotation(Extension.class).value());
                count++;
            }
        }
        // A floor over all six types together, so an empty or shrunken registry fails.
        assertTrue(count >= 13);

        BufferedReader reader = new BufferedReader(new InputStreamReader(getClass().getClassLoader()
            .getResourceAsStream("META-INF/services/javax.ws.rs.ext.Providers"), "UTF-8"));
        // Each line is trimmed and loaded by name; an unknown class throws and fails the test.
        for (String line; (line = reader.readLine()) != null;) {
            assertTrue(line, Class.forName(line.trim()).isAnnotationPresent(javax.ws.rs.ext.Provider.class));
        }
        reader.close();
    }
}
