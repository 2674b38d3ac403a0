// Stand-in for the loaders' launchers (Fabric's Knot, NeoForge's FML), not the real ones: starts a loader and the game's server through the host class loader.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;
import org.spongepowered.asm.mixin.MixinEnvironment;

public final class Main {
    private Main() {
    }

    /** {@code host.Main <fabric|neoforge> [game folder] [client]}; other mods present: {@code -Dhost.mods=a,b}; {@code -Dhost.dh=stock}: DH without its cubic API. */
    public static void main(String[] args) throws Throwable {
        String loader = args.length > 0 ? args[0] : "fabric";
        Path gameDir = Path.of(args.length > 1 ? args[1] : "run").toAbsolutePath();
        boolean client = args.length > 2 && args[2].equals("client");
        Files.createDirectories(gameDir);
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", System.getProperty("host.log", "info"));
        List<String> mods = new ArrayList<>(List.of("bettercubicchunks"));
        // Fabric Loader and FML find mods by scanning the game folder's mods directory; this stub
        // instead loads only this mod plus the ids given in host.mods, with blank ids dropped.
        for (String id : System.getProperty("host.mods", "").split(",")) {
            if (!id.isBlank()) mods.add(id.strip());
        }
        ClassLoader game = switch (loader) {
            case "fabric" -> fabric(gameDir, mods, client);
            case "neoforge" -> neoforge(gameDir, mods, client);
            default -> throw new IllegalArgumentException("Unknown loader '" + loader + "': fabric or neoforge");
        };
        Thread.currentThread().setContextClassLoader(game);
        try {
            Class.forName("net.minecraft.server.Main", true, game).getMethod("main", String[].class)
                    .invoke(null, (Object) new String[] {loader, gameDir.toString(), client ? "client" : "server"});
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static ClassLoader fabric(Path gameDir, List<String> mods, boolean client) throws IOException {
        FabricLoaderImpl fabric = FabricLoaderImpl.launch(gameDir, client ? EnvType.CLIENT : EnvType.SERVER, mods);
        URL metadata = Main.class.getClassLoader().getResource("fabric.mod.json");
        if (metadata == null) throw new IllegalStateException("No fabric.mod.json on the class path");
        JsonObject mod;
        try (Reader in = new InputStreamReader(metadata.openStream(), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(in).getAsJsonObject();
        }
        List<String> configs = new ArrayList<>();
        for (JsonElement config : mod.has("mixins") ? mod.getAsJsonArray("mixins") : List.<JsonElement>of()) {
            if (config.isJsonPrimitive()) configs.add(config.getAsString());
            else if (!(client ? "server" : "client").equals(config.getAsJsonObject().has("environment") ? config.getAsJsonObject().get("environment").getAsString() : "*")) {
                configs.add(config.getAsJsonObject().get("config").getAsString());
            }
        }
        ClassLoader game = MixinHost.start(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER, configs.toArray(String[]::new));
        Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        if (mod.has("entrypoints")) {
            for (Map.Entry<String, JsonElement> key : mod.getAsJsonObject("entrypoints").entrySet()) {
                List<String> names = new ArrayList<>();
                for (JsonElement entry : key.getValue().getAsJsonArray()) {
                    // A Fabric entrypoint object may also name an "adapter" for a non-Java
                    // language; this stub reads only its "value" and drops the adapter.
                    names.add(entry.isJsonPrimitive() ? entry.getAsString() : entry.getAsJsonObject().get("value").getAsString());
                }
                entrypoints.put(key.getKey(), names);
            }
        }
        fabric.setEntrypoints(entrypoints, game);
        return game;
    }

    private static ClassLoader neoforge(Path gameDir, List<String> mods, boolean client) throws IOException {
        FMLLoader.launch(gameDir, client ? Dist.CLIENT : Dist.DEDICATED_SERVER, mods);
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        return MixinHost.start(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER, modsToml("mixins", "config").toArray(String[]::new));
    }

    /** The {@code key = "value"} values in the {@code [[table]]} entries of META-INF/neoforge.mods.toml. */
    public static List<String> modsToml(String table, String key) throws IOException {
        URL toml = Main.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        if (toml == null) throw new IllegalStateException("No META-INF/neoforge.mods.toml on the class path");
        List<String> values = new ArrayList<>();
        String current = "";
        try (BufferedReader in = new BufferedReader(new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.strip();
                // FML reads this file with a full TOML parser, but this stub matches each line on
                // its own. Only one-line key = "double-quoted" values count, single-quoted,
                // multi-line and array values are skipped, and any line starting with [ switches
                // the current table.
                if (line.startsWith("[")) current = line.replaceAll("[\\[\\]\\s]", "");
                else if (current.equals(table) && line.matches(key + "\\s*=\\s*\"[^\"]*\".*")) values.add(line.split("\"")[1]);
            }
        }
        return values;
    }
}
