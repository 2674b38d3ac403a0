// Stand-in for the loaders' transforming class loader, not the real one: loads the game's and the mod's
// classes itself, child first, and passes their bytes through the Mixin transformer.
package host;

import java.io.IOException;
import java.io.InputStream;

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

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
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
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }

    /** The class file as it stands on the class path, or null. */
    byte[] bytes(String name) {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
