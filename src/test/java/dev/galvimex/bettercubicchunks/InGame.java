package dev.galvimex.bettercubicchunks;

import host.MixinHost;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.InvocationInterceptor;
import org.junit.jupiter.api.extension.ReflectiveInvocationContext;
import org.spongepowered.asm.mixin.MixinEnvironment;

/**
 * Runs each test method on a copy of its class loaded through the stand-in host on a Fabric server,
 * so the game's and the mod's classes come with the mod's mixins applied, as in the game.
 */
public final class InGame implements InvocationInterceptor {
    /** Runs the class on a Fabric client instead, with the client mixins too. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Client {
    }

    /** The other mods present for the class. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Mods {
        String[] value();
    }

    private static ClassLoader loader;

    public static synchronized ClassLoader loader(boolean client, String... mods) throws Exception {
        if (loader == null) {
            FabricLoaderImpl.launch(Files.createTempDirectory("bcc-game"), client ? EnvType.CLIENT : EnvType.SERVER, Set.of(mods));
            loader = MixinHost.start(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER,
                    "bettercubicchunks.mixins.json", "bettercubicchunks.fabric.mixins.json");
        }
        return loader;
    }

    @Override
    public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> call,
            ExtensionContext context) throws Throwable {
        invocation.skip();
        Class<?> type = context.getRequiredTestClass();
        Mods mods = type.getAnnotation(Mods.class);
        Class<?> copy = Class.forName(type.getName(), true,
                loader(type.isAnnotationPresent(Client.class), mods == null ? new String[0] : mods.value()));
        Constructor<?> make = copy.getDeclaredConstructor();
        make.setAccessible(true);
        Class<?> declaring = Class.forName(call.getExecutable().getDeclaringClass().getName(), false, copy.getClassLoader());
        Method method = declaring.getDeclaredMethod(call.getExecutable().getName());
        method.setAccessible(true);
        try {
            method.invoke(make.newInstance());
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
