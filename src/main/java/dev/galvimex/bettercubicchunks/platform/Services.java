package dev.galvimex.bettercubicchunks.platform;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/**
 * The loader services. One jar serves both loaders, so each service file names a provider per
 * loader; a provider whose loader is absent cannot be made and is skipped.
 */
public final class Services {

    public static final IPlatformHelper PLATFORM = load(IPlatformHelper.class);

    /** Resolved on first use, so the mixin plugin can read {@link #PLATFORM} before networking exists. */
    public static final IPlatformNetworking NETWORK = new LazyNetworking();

    private Services() {
    }

    static <T> T load(Class<T> type) {
        Iterator<T> providers = ServiceLoader.load(type, Services.class.getClassLoader()).iterator();
        while (true) {
            try {
                if (!providers.hasNext()) break;
                T provider = providers.next();
                // Once the platform is known, only its own loader's provider serves.
                if (PLATFORM == null || provider.getClass().getPackage() == PLATFORM.getClass().getPackage()) {
                    return provider;
                }
            } catch (ServiceConfigurationError | LinkageError e) {
                // This provider's loader is not the one running.
            }
        }
        throw new IllegalStateException("No " + type.getSimpleName() + " for the running loader");
    }
}
