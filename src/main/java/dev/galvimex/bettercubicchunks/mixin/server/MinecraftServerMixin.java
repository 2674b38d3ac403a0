/*
 * Guards the opening of worlds and stamps new cubic worlds. At the start of level creation, the
 * world's cubic marker is read, and a world whose marker is incompatible with the configured
 * position packing stops startup with a crash report. Worlds marked as having cubic storage also
 * get their Distant Horizons data cleared when it was made with a different band layout. At the
 * end of level creation, if any loaded level is cubic and no marker exists yet, a marker with the
 * current format and packing is written together with the layout record. The layout record is a
 * one-line text file in a "bettercubicchunks" folder in the world directory, and both hooks share
 * it.
 */
package dev.galvimex.bettercubicchunks.mixin.server;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.core.CubicDimensions;
import dev.galvimex.bettercubicchunks.core.PositionPacking;
import dev.galvimex.bettercubicchunks.world.CubicWorldMarker;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.CrashReport;
import net.minecraft.ReportedException;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
public abstract class MinecraftServerMixin {

    @Shadow
    public abstract Iterable<ServerLevel> getAllLevels();

    @Shadow
    @Final
    protected LevelStorageSource.LevelStorageAccess storageSource;

    /** File recording the band layout the Distant Horizons data was made with. */
    @Unique
    private static final String DH_LAYOUT_FILE = "dh-lod-layout";

    /** Flag file left by the older Distant Horizons reset. */
    @Unique
    private static final String DH_LEGACY_FLAG = "dh-lod-v3";

    /**
     * Stamps are compared as whole strings, so any change to min Y or height counts as a mismatch;
     * for example, min Y -1024 and height 3072 give "band 0 from -1024, 3072 tall".
     */
    @Unique
    private static String bcc$layoutStamp(int minY, int height) {
        return "band 0 from " + minY + ", " + height + " tall";
    }

    /**
     * The {@code data} folders of all dimensions whose type is cubic.
     */
    @Unique
    private List<Path> bcc$cubicDataFolders(Path worldDir) {
        List<Path> folders = new ArrayList<>();
        // Every level stem in the registry is checked, including dimensions that have no folder on
        // disk yet.
        Registry<LevelStem> stems = ((MinecraftServer) (Object) this).registryAccess().registryOrThrow(Registries.LEVEL_STEM);
        for (Map.Entry<ResourceKey<LevelStem>, LevelStem> entry : stems.entrySet()) {
            if (CubicDimensions.isCubic(entry.getValue().type())) {
                ResourceKey<Level> level = Registries.levelStemToLevel(entry.getKey());
                // getStorageFolder gives the dimension's folder under the world directory, with
                // the overworld mapping to the world root itself.
                folders.add(DimensionType.getStorageFolder(level, worldDir).resolve("data"));
            }
        }
        return folders;
    }

    /**
     * Deletes the Distant Horizons data of the cubic dimensions unless the recorded band layout
     * matches the configured one, then records the configured layout.
     */
    @Unique
    private static void bcc$resetStaleDistantHorizonsData(Path worldDir, List<Path> dataFolders) {
        Path directory = worldDir.resolve("bettercubicchunks");
        Path layoutFile = directory.resolve(DH_LAYOUT_FILE);
        BccConfig.Compat compat = BccConfig.get().compat();
        // The stamp is built from the current config on each call.
        String stamp = bcc$layoutStamp(compat.distantHorizonsLodMinY(), compat.distantHorizonsLodHeight());
        try {
            // A matching record returns before any deletion, and a mismatching one falls through
            // to deletion. With no record, the legacy flag is accepted only when the configured
            // layout equals the previous default; otherwise, or with neither file present,
            // deletion follows.
            if (Files.exists(layoutFile)) {
                if (stamp.equals(Files.readString(layoutFile).trim())) {
                    return;
                }
            } else if (Files.exists(directory.resolve(DH_LEGACY_FLAG)) && stamp.equals(bcc$layoutStamp(BccConfig.Compat.PREVIOUS_DEFAULT_LOD_MIN_Y, BccConfig.Compat.PREVIOUS_DEFAULT_LOD_HEIGHT))) {
                // the legacy flag stands for the -1024, 3072 layout; record it in the new form
                bcc$writeLayout(layoutFile, stamp);
                return;
            }
        } catch (IOException e) {
            BetterCubicChunks.LOGGER.warn("Could not read the Distant Horizons band layout record in {}", worldDir, e);
            // A read failure returns without deleting anything and without writing a new record.
            return;
        }
        // Counts removed entries: each database file counts once, and each folder counts once
        // however much it held.
        int deleted = 0;
        for (Path dataFolder : dataFolders) {
            try (Stream<Path> files = Files.list(dataFolder)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    String name = file.getFileName().toString();
                    // Matching by prefix also removes any file whose name extends the database
                    // name.
                    if (name.startsWith("DistantHorizons.sqlite")) {
                        Files.deleteIfExists(file);
                        deleted++;
                    } else if (name.startsWith("bcc_dh_") && Files.isDirectory(file)) {
                        // delete the folder with everything in it, deepest entries first
                        try (Stream<Path> walk = Files.walk(file)) {
                            // In reverse path order a child such as "a/b/c" comes before "a/b", so
                            // each folder is already empty when it is deleted.
                            for (Path entry : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                                Files.deleteIfExists(entry);
                            }
                        }
                        deleted++;
                    }
                }
            } catch (NoSuchFileException ignored) {
                // this dimension has no data folder yet
            } catch (IOException | UncheckedIOException e) {
                // UncheckedIOException is caught as well because the listing stream reports errors
                // during iteration that way; one failing folder does not stop the others.
                BetterCubicChunks.LOGGER.warn("Could not drop the old Distant Horizons data in {}; LODs made by earlier builds may show gaps", dataFolder, e);
            }
        }
        // If the record cannot be written, the summary log is skipped and the next start treats
        // the data as stale again.
        if (!bcc$writeLayout(layoutFile, stamp)) {
            return;
        }
        // The summary is logged only when something was actually removed.
        if (deleted > 0) {
            BetterCubicChunks.LOGGER.info("Dropped {} Distant Horizons data files/folders in {} that were made with another band layout or by an earlier build; LODs will be regenerated", deleted, worldDir);
        }
    }

    /** Returns whether the layout record was written. */
    @Unique
    private static boolean bcc$writeLayout(Path layoutFile, String stamp) {
        try {
            // The "bettercubicchunks" folder may not exist yet, for example on the first stamp.
            Files.createDirectories(layoutFile.getParent());
            // The trailing line separator is removed by the trim on read.
            Files.writeString(layoutFile, stamp + System.lineSeparator());
            return true;
        } catch (IOException e) {
            BetterCubicChunks.LOGGER.warn("Could not record the Distant Horizons band layout in {}", layoutFile, e);
            return false;
        }
    }

    /**
     * Runs before any level is created, so an incompatible world fails before chunks are loaded.
     */
    @Inject(method = "createLevels", at = @At("HEAD"))
    private void bcc$checkWorldMarker(ChunkProgressListener progressListener, CallbackInfo ci) {
        Path worldDir = this.storageSource.getLevelPath(LevelResource.ROOT);
        PositionPacking active = BccConfig.get().positionPacking();
        try {
            CubicWorldMarker marker = CubicWorldMarker.read(worldDir);
            // A null reason means the world may open; the marker itself is null for an unstamped
            // world, which the crash details show as "none".
            String reason = CubicWorldMarker.incompatibilityReason(marker, active);
            if (reason != null) {
                CrashReport crash = CrashReport.forThrowable(new IllegalStateException(reason), "Better Cubic Chunks: world cannot be opened");
                crash.addCategory("World")
                        .setDetail("Configured packing", active.name())
                        .setDetail("World packing", marker == null ? "none" : marker.packing().name());
                // The exception propagates out of createLevels, so no level is created for the
                // rejected world.
                throw new ReportedException(crash);
            }
            // Only worlds already stamped with cubic storage are checked for stale data; newly
            // stamped worlds get their layout record in the tail hook instead.
            if (marker != null && marker.cubicStorage()) {
                bcc$resetStaleDistantHorizonsData(worldDir, bcc$cubicDataFolders(worldDir));
            }
        } catch (IOException e) {
            // When the marker cannot be read, the failure is only logged and the world opens
            // without the compatibility check or the data reset.
            BetterCubicChunks.LOGGER.error("Could not read the cubic world marker in {}", worldDir, e);
        }
    }

    /**
     * Runs at the tail, after all levels exist, so getAllLevels sees every dimension.
     */
    @Inject(method = "createLevels", at = @At("TAIL"))
    private void bcc$writeWorldMarker(ChunkProgressListener progressListener, CallbackInfo ci) {
        boolean anyCubic = false;
        for (ServerLevel level : getAllLevels()) {
            if (CubicDimensions.isCubic(level)) {
                anyCubic = true;
                break;
            }
        }
        if (!anyCubic) {
            return;
        }

        Path worldDir = this.storageSource.getLevelPath(LevelResource.ROOT);
        try {
            // An existing marker is never rewritten here, so the packing recorded at the first
            // stamp stays in force.
            if (CubicWorldMarker.read(worldDir) == null) {
                new CubicWorldMarker(CubicWorldMarker.CURRENT_FORMAT, BccConfig.get().positionPacking(), true).write(worldDir);
                // a newly stamped world also records the configured Distant Horizons layout
                BccConfig.Compat compat = BccConfig.get().compat();
                // The boolean result is ignored, so a failed write is only logged and the world is
                // still stamped.
                bcc$writeLayout(worldDir.resolve("bettercubicchunks").resolve(DH_LAYOUT_FILE),
                        bcc$layoutStamp(compat.distantHorizonsLodMinY(), compat.distantHorizonsLodHeight()));
                BetterCubicChunks.LOGGER.info("Stamped world with position packing {}", BccConfig.get().positionPacking());
            }
        } catch (IOException e) {
            BetterCubicChunks.LOGGER.error("Could not write the cubic world marker in {}", worldDir, e);
        }
    }
}
