/*
 * Tests BccConfig loading and parsing against a Fabric server loader started once on a temporary
 * game directory. Before every test the config file under game/config is deleted and the private
 * static instance field is set to null, so the next BccConfig.get() starts from nothing; two tests
 * call freshConfig() again midway to run a second case. The cases are: writing a commented default
 * file on first run, clamping in parse(), filling in missing keys and rewriting the file, JVM
 * property overrides, and falling back to DEFAULT.
 */
package dev.galvimex.bettercubicchunks.config;

import static org.junit.jupiter.api.Assertions.*;

import dev.galvimex.bettercubicchunks.core.PositionPacking;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BccConfigTest {
    @TempDir
    static Path game;

    @BeforeAll
    static void startFabric() {
        // Runs once per class, before any get(); file() assumes the config is read from this
        // directory's config folder.
        FabricLoaderImpl.launch(game, EnvType.SERVER, Set.of());
    }

    @BeforeEach
    void freshConfig() throws Exception {
        Files.deleteIfExists(file());
        // Without clearing the cached instance, get() would hand back the value loaded by an
        // earlier test and never touch the file.
        Field instance = BccConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static Path file() {
        return game.resolve("config").resolve(BccConfig.FILE_NAME);
    }

    @Test
    void firstRunWritesTheCommentedFileAndReadsItBack() throws Exception {
        // With no file present, get() returns DEFAULT and, as the next line relies on, writes the
        // file.
        assertEquals(BccConfig.DEFAULT, BccConfig.get());
        String text = Files.readString(file());
        assertTrue(text.contains("// How block positions are packed"));
        // parse() takes text only, so the written file must parse back to the same values and
        // report no missing keys.
        BccConfig.ParseResult back = BccConfig.parse(text);
        assertEquals(BccConfig.DEFAULT, back.config());
        assertFalse(back.hadMissingKeys());
    }

    @Test
    void outOfRangeValuesAreClampedAndTheOldLodHeightMigrated() {
        // The asserted results: verticalViewDistance 100 comes back as 64, cubesSentPerTick 0 as
        // 1, distantHorizonsLodHeight 4096 as 4080, distantHorizonsLodMinY -330 as -336, and
        // fillPercent 5 as 10. Every other key is absent, so hadMissingKeys is true.
        BccConfig.ParseResult r = BccConfig.parse("""
                { "verticalViewDistance": 100, "cubesSentPerTick": 0,
                  "compat": { "distantHorizonsLodHeight": 4096, "distantHorizonsLodMinY": -330 },
                  "worldgen": { "cubeWorld": { "fillPercent": 5 } } }""");
        assertEquals(64, r.config().verticalViewDistance());
        assertEquals(1, r.config().cubesSentPerTick());
        assertEquals(4080, r.config().compat().distantHorizonsLodHeight());
        assertEquals(-336, r.config().compat().distantHorizonsLodMinY());
        assertEquals(10, r.config().worldgen().cubeWorld().fillPercent());
        assertTrue(r.hadMissingKeys());
    }

    @Test
    void missingKeysAreFilledInAndTheFileRewritten() throws Exception {
        Files.createDirectories(file().getParent());
        // The file starts with a // comment and gives the packing in lower case; both are
        // accepted, and because most keys are missing, get() rewrites the file.
        Files.writeString(file(), "// mine\n{ \"positionPacking\": \"huge\", \"verticalLoadDistance\": 12 }");
        BccConfig config = BccConfig.get();
        assertEquals(PositionPacking.HUGE, config.positionPacking());
        assertEquals(12, config.verticalLoadDistance());
        // The rewritten file must parse to the config get() returned and list every key.
        assertEquals(config, BccConfig.parse(Files.readString(file())).config());
        assertFalse(BccConfig.parse(Files.readString(file())).hadMissingKeys());

        // The rewrite fails (a folder stands where its temporary file goes): the file's values still hold.
        freshConfig();
        Path blocked = Files.createDirectory(file().resolveSibling(BccConfig.FILE_NAME + ".tmp"));
        try {
            Files.writeString(file(), "{ \"verticalLoadDistance\": 12 }");
            assertEquals(12, BccConfig.get().verticalLoadDistance());
        } finally {
            // Removed in finally because the temp directory is shared, and the blocking folder
            // would break rewrites in later tests.
            Files.delete(blocked);
        }
    }

    @Test
    void jvmPropertiesOverrideTheFile() {
        // Keys are read from system properties with the bcc. prefix; the cube world size is given
        // as cubeWorld.size, with no worldgen level in the name.
        System.setProperty("bcc.positionPacking", "VANILLA");
        System.setProperty("bcc.cubeWorld.size", "320");
        try {
            BccConfig config = BccConfig.get();
            assertEquals(PositionPacking.VANILLA, config.positionPacking());
            assertEquals(320, config.worldgen().cubeWorld().size());
        } finally {
            // System properties are JVM-wide, so they are cleared even when an assertion fails, or
            // they would override the file in other tests.
            System.clearProperty("bcc.positionPacking");
            System.clearProperty("bcc.cubeWorld.size");
        }
    }

    @Test
    void anUnreadableFileFallsBackToDefaults() throws Exception {
        Files.createDirectories(file().getParent());
        Files.write(file(), new byte[] {'{', (byte) 0xC3, (byte) 0x28, '}'});
        // These exact bytes in the file still yield DEFAULT from get().
        assertEquals(BccConfig.DEFAULT, BccConfig.get());
        freshConfig();
        // Well-formed JSON whose top level is an array, not an object, also gives DEFAULT.
        Files.writeString(file(), "[1, 2]", StandardCharsets.UTF_8);
        assertEquals(BccConfig.DEFAULT, BccConfig.get());
    }
}
