package kd.bos.extension;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's extension factory. The extensions of a type are registered in the
 * class path resources "META-INF/kd/extensions/<type name>", one "name=class" line each.
 * getExtension(name, true) hands out one shared instance per name, getExtension(name, false) a
 * new one each call; an unknown name gives null.
 */
public class ExtensionFactory<T> {

    private static final Map<Class<?>, ExtensionFactory<?>> factories = new ConcurrentHashMap<>();

    private final Class<T> type;

    private final Properties classNames = new Properties();

    private final Map<String, T> singletons = new ConcurrentHashMap<>();

    private ExtensionFactory(Class<T> type) {
        this.type = type;
        try {
            Enumeration<URL> resources = type.getClassLoader()
                    .getResources("META-INF/kd/extensions/" + type.getName());
            while (resources.hasMoreElements()) {
                try (InputStream in = resources.nextElement().openStream()) {
                    classNames.load(in);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the extensions of " + type.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return (ExtensionFactory<T>) factories.computeIfAbsent(type, ExtensionFactory::new);
    }

    public T getExtension(String name, boolean singleton) {
        String className = classNames.getProperty(name);
        if (className == null) {
            return null;
        }
        return singleton ? singletons.computeIfAbsent(name, n -> create(className)) : create(className);
    }

    private T create(String className) {
        try {
            return type.cast(Class.forName(className, true, type.getClassLoader()).newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create extension " + className, e);
        }
    }
}
