/*
 * Stand-in for the RPC framework's extension loading (the framework itself can't be had): the host's
 * part, kept small, so that examples and tests load extensions by their registration files.
 */
package com.alipay.sofa.rpc.ext;

import com.alipay.sofa.rpc.filter.AutoActive;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the files {@code META-INF/services/sofa-rpc/<type FQN>} on the class path ("alias=class"
 * lines, '#' starts a comment) and makes the extensions they name.
 */
public final class ExtensionLoader {

    private ExtensionLoader() {
    }

    /** The registered classes of the type by alias, in file order. */
    public static <T> Map<String, Class<? extends T>> getExtensionClasses(Class<T> type) {
        Map<String, Class<? extends T>> classes = new LinkedHashMap<String, Class<? extends T>>();
        try {
            Enumeration<URL> urls = type.getClassLoader().getResources("META-INF/services/sofa-rpc/" + type.getName());
            while (urls.hasMoreElements()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(urls.nextElement().openStream(),
                    StandardCharsets.UTF_8));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        int hash = line.indexOf('#');
                        line = (hash >= 0 ? line.substring(0, hash) : line).trim();
                        int eq = line.indexOf('=');
                        if (eq > 0) {
                            Class<?> clazz = Class.forName(line.substring(eq + 1).trim(), true, type.getClassLoader());
                            classes.put(line.substring(0, eq).trim(), clazz.asSubclass(type));
                        }
                    }
                } finally {
                    reader.close();
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Can not read the extensions of " + type.getName(), e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Registered extension class not found: " + e.getMessage(), e);
        }
        return classes;
    }

    /** A new instance of the extension registered under the alias, or null when there is none. */
    public static <T> T getExtension(Class<T> type, String alias) {
        Class<? extends T> clazz = getExtensionClasses(type).get(alias);
        return clazz == null ? null : newInstance(clazz);
    }

    /**
     * New instances of the extensions marked {@link AutoActive} for the side, in ascending
     * {@link Extension#order()}.
     */
    public static <T> List<T> getAutoActives(Class<T> type, boolean providerSide) {
        List<Class<? extends T>> actives = new ArrayList<Class<? extends T>>();
        for (Class<? extends T> clazz : getExtensionClasses(type).values()) {
            AutoActive autoActive = clazz.getAnnotation(AutoActive.class);
            if (autoActive != null && (providerSide ? autoActive.providerSide() : autoActive.consumerSide())) {
                actives.add(clazz);
            }
        }
        Collections.sort(actives, new Comparator<Class<? extends T>>() {
            @Override
            public int compare(Class<? extends T> o1, Class<? extends T> o2) {
                return Integer.compare(order(o1), order(o2));
            }
        });
        List<T> instances = new ArrayList<T>();
        for (Class<? extends T> clazz : actives) {
            instances.add(newInstance(clazz));
        }
        return instances;
    }

    private static int order(Class<?> clazz) {
        Extension extension = clazz.getAnnotation(Extension.class);
        return extension == null ? 0 : extension.order();
    }

    private static <T> T newInstance(Class<T> clazz) {
        try {
            java.lang.reflect.Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Can not make the extension " + clazz.getName(), e);
        }
    }
}
