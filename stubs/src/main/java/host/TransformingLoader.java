// Stand-in for the loaders' transforming class loader, not the real one: loads the game's and the mod's
// classes itself, child first, and passes their bytes through the Mixin transformer; with -Dhost.dh=stock
// it hides Distant Horizons' cubic API (no class, no resource), as a stock DH build has none.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class TransformingLoader extends ClassLoader {
    /** Shared with the parent: the JDK, the libraries and the host's own classes. */
    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "org.spongepowered.",
            "org.objectweb.asm.", "com.llamalad7.", "host.", "org.junit.", "org.opentest4j.", "org.apiguardian.",
            "org.slf4j.", "com.google.", "it.unimi.", "io.netty.", "org.joml.", "net.jpountz.", "net.fabricmc.api.",
            "net.fabricmc.loader.", "net.neoforged.api.", "net.neoforged.bus.", "net.neoforged.fml.loading.", "org.apache.logging."};

    IMixinTransformer transformer;

    static {
        registerAsParallelCapable();
    }

    TransformingLoader(ClassLoader parent) {
        super("host", parent);
    }

    /** Whether a resource path is hidden: DH's cubic API when running stock DH. */
    static boolean hidden(String path) {
        return "stock".equals(System.getProperty("host.dh")) && path.startsWith("com/seibel/distanthorizons/api/methods/cubic/");
    }

    @Override
    public URL getResource(String name) {
        return hidden(name) ? null : super.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return hidden(name) ? Collections.emptyEnumeration() : super.getResources(name);
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return hidden(name) ? null : super.getResourceAsStream(name);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (hidden(name.replace('.', '/'))) {
            throw new ClassNotFoundException(name);
        }
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) {
                return super.loadClass(name, resolve);
            }
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                byte[] bytes = bytes(name);
                if (bytes == null && transformer != null) {
                    bytes = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
                } else if (transformer != null) {
                    bytes = transformer.transformClassBytes(name, name, bytes);
                }
                if (bytes == null) {
                    return super.loadClass(name, resolve);
                }
                type = findLoadedClass(name);
                if (type == null) {
                    type = defineClass(name, bytes, 0, bytes.length);
                }
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }

    /** The class file as it stands on the class path, or null. */
    byte[] bytes(String name) {
        if (hidden(name.replace('.', '/'))) {
            return null;
        }
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
