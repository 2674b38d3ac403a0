package dev.galvimex.bettercubicchunks;

import host.MixinHost;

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
    private static ClassLoader loader;

    public static synchronized ClassLoader loader() throws Exception {
        if (loader == null) {
            FabricLoaderImpl.launch(Files.createTempDirectory("bcc-game"), EnvType.SERVER, Set.of());
            loader = MixinHost.start(MixinEnvironment.Side.SERVER, "bettercubicchunks.mixins.json");
        }
        return loader;
    }

    @Override
    public void interceptTestMethod(Invocation<Void> invocation, ReflectiveInvocationContext<Method> call,
            ExtensionContext context) throws Throwable {
        invocation.skip();
        Class<?> copy = Class.forName(context.getRequiredTestClass().getName(), true, loader());
        Constructor<?> make = copy.getDeclaredConstructor();
        make.setAccessible(true);
        Method method = copy.getDeclaredMethod(call.getExecutable().getName());
        method.setAccessible(true);
        try {
            method.invoke(make.newInstance());
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
