// Stand-in for Minecraft's server Main, not the real one: runs the loader's main (and client) entrypoints or constructs the @Mod class, then the dedicated server, or the integrated server with a client joined.
package net.minecraft.server;

import java.net.URI;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public class Main {
    /** {@code <loader> <game folder> [client]}, as host.Main passes them. */
    public static void main(String[] args) throws Exception {
        Thread.currentThread().setName("Server thread");
        // Takes positional arguments, while the real Main parses named options such as --nogui and
        // --world.
        boolean client = args.length > 2 && args[2].equals("client");
        RegisterPayloadHandlersEvent payloads = null;
        Registry.register(BuiltInRegistries.CHUNK_GENERATOR, ResourceLocation.withDefaultNamespace("noise"), NoiseBasedChunkGenerator.CODEC);
        IEventBus modBus = null;
        if (args[0].equals("fabric")) {
            // Runs Fabric's main and client entrypoints here; under Fabric Loader the loader's own
            // hooks run them.
            for (ModInitializer entrypoint : FabricLoaderImpl.running().getEntrypoints("main", ModInitializer.class)) entrypoint.onInitialize();
            if (client) {
                for (ClientModInitializer entrypoint : FabricLoaderImpl.running().getEntrypoints("client", ClientModInitializer.class)) {
                    entrypoint.onInitializeClient();
                }
            }
        } else {
            modBus = BusBuilder.builder().build();
            String modId = host.Main.modsToml("mods", "modId").get(0);
            // Finds the @Mod class by scanning class files and builds it directly, while FML
            // itself constructs every loaded mod.
            Class.forName(modClass(modId), true, Main.class.getClassLoader()).getDeclaredConstructor(IEventBus.class, Dist.class)
                    .newInstance(modBus, FMLEnvironment.dist);
            for (Registry<?> registry : List.<Registry<?>>of(BuiltInRegistries.BIOME_SOURCE, BuiltInRegistries.CHUNK_GENERATOR)) {
                // Posts RegisterEvent for these two registries only; NeoForge posts it once for
                // every registry.
                modBus.post(new RegisterEvent(registry.key())).getRegistered().forEach((id, value) -> register(registry, id, value));
            }
            payloads = modBus.post(new RegisterPayloadHandlersEvent());
        }
        MinecraftServer server = MinecraftServer.create(Path.of(args[1]), args[0], modBus, client);
        // The real server Main never starts a client; here a client joins the integrated server.
        if (client) net.minecraft.client.main.Main.join((IntegratedServer) server, args[0], payloads);
        server.run();
    }

    @SuppressWarnings("unchecked")
    private static <T> void register(Registry<T> registry, ResourceLocation id, Object value) {
        Registry.register(registry, id, (T) value);
    }

    /** The class marked {@code @Mod(modId)} among the class files beside META-INF/neoforge.mods.toml (a folder or a jar). */
    private static String modClass(String modId) throws Exception {
        URI toml = Main.class.getClassLoader().getResource("META-INF/neoforge.mods.toml").toURI();
        if (toml.getScheme().equals("jar")) {
            try {
                FileSystems.newFileSystem(toml, Map.of());
            } catch (FileSystemAlreadyExistsException ignored) {
                // opened before
            }
        }
        String[] found = new String[1];
        try (Stream<Path> files = Files.walk(Path.of(toml).getParent().getParent())) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                    private String name;

                    @Override
                    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                        this.name = name;
                    }

                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        return !descriptor.equals("Lnet/neoforged/fml/common/Mod;") ? null : new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String key, Object value) {
                                if (key.equals("value") && modId.equals(value)) found[0] = name.replace('/', '.');
                            }
                        };
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            }
        }
        if (found[0] == null) throw new IllegalStateException("No @Mod(\"" + modId + "\") class beside META-INF/neoforge.mods.toml");
        return found[0];
    }
}
