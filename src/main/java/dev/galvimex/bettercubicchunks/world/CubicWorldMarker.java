package dev.galvimex.bettercubicchunks.world;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.galvimex.bettercubicchunks.core.PositionPacking;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Identifies a world as a cubic one and records the parameters its cube storage depends on: the
 * marker format version, the position packing and whether cubic storage is used.
 *
 * <p>A world whose marker was written by a newer format, or with a different packing than the active
 * one, is reported as incompatible by {@link #incompatibilityReason}.
 */
public record CubicWorldMarker(int formatVersion, PositionPacking packing, boolean cubicStorage) {

    /** The marker format this build reads and writes. */
    public static final int CURRENT_FORMAT = 1;

    /** The marker's directory, under the world folder. */
    public static final String DIRECTORY = "bettercubicchunks";
    /**
     * The marker lives at <world>/bettercubicchunks/world.json.
     */
    public static final String FILE_NAME = "world.json";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static Path pathFor(Path worldDirectory) {
        return worldDirectory.resolve(DIRECTORY).resolve(FILE_NAME);
    }

    /** The marker of a world directory, or null when the directory has none. */
    public static CubicWorldMarker read(Path worldDirectory) throws IOException {
        Path file = pathFor(worldDirectory);
        // A world without a marker reads as null, and incompatibilityReason never refuses null.
        if (!Files.exists(file)) {
            return null;
        }
        String text = Files.readString(file, StandardCharsets.UTF_8);
        return parse(text);
    }

    /**
     * Parses a marker from JSON text. A marker without a version field is read as version 1, one
     * without a {@code cubicStorage} field as cubic; a future version parses too, so the
     * compatibility check can name it.
     */
    public static CubicWorldMarker parse(String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        // A marker without formatVersion counts as version 1.
        int format = o.has("formatVersion") ? o.get("formatVersion").getAsInt() : 1;
        // positionPacking has no default, so a marker without it throws here.
        PositionPacking packing = PositionPacking.fromName(o.get("positionPacking").getAsString());
        // A marker without cubicStorage counts as cubic.
        boolean cubic = !o.has("cubicStorage") || o.get("cubicStorage").getAsBoolean();
        return new CubicWorldMarker(format, packing, cubic);
    }

    public String toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("formatVersion", formatVersion);
        o.addProperty("positionPacking", packing.name());
        o.addProperty("cubicStorage", cubicStorage);
        return GSON.toJson(o);
    }

    /** Writes the marker atomically: a torn file would poison every later startup. */
    public void write(Path worldDirectory) throws IOException {
        Path file = pathFor(worldDirectory);
        Files.createDirectories(file.getParent());
        // The temporary file sits next to the target so the move stays on one file store, which
        // ATOMIC_MOVE needs. A stale .tmp from an earlier failed write is simply overwritten.
        Path tmp = file.resolveSibling(FILE_NAME + ".tmp");
        Files.writeString(tmp, toJson(), StandardCharsets.UTF_8);
        // Readers see either the old marker or the complete new one, never a partial file.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Why this marker refuses to load under the active packing, or null when it loads fine.
     * {@code marker} may be null, which is never refused here.
     */
    public static String incompatibilityReason(CubicWorldMarker marker, PositionPacking active) {
        if (marker == null) {
            return null;
        }
        // The version is checked before the packing, so a newer world is reported as newer even
        // when its packing also differs.
        if (marker.formatVersion() > CURRENT_FORMAT) {
            return "This world was saved by a newer version of Better Cubic Chunks (format "
                    + marker.formatVersion() + ", this build reads up to " + CURRENT_FORMAT + ").";
        }
        if (marker.packing() != active) {
            return "This world was created with position packing " + marker.packing()
                    + " but the game is configured for " + active + ". Set \"positionPacking\": \""
                    + marker.packing() + "\" in config/bettercubicchunks.json and restart.";
        }
        return null;
    }

}
