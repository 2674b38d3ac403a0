/*
 * Registers the operator-only /bcc command tree and implements its diagnostic subcommands for
 * cubic dimensions: a status line per cubic level plus totals, column and cube dumps for given
 * coordinates or the caller's position, and load, which adds a time-limited viewer to keep cubes
 * loaded. Per-level commands obtain the level's cubic state through cubicLevel, which reports the
 * failure itself and returns null for non-cubic levels; handlers then return 0, otherwise 1, as
 * the Brigadier result. All output goes through say, and describeCube formats one section line
 * shared by the column and cube dumps.
 */
package dev.galvimex.bettercubicchunks.server.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.EmptyCubeSection;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.core.CubicStats;
import dev.galvimex.bettercubicchunks.server.CubicServerLevel;
import dev.galvimex.bettercubicchunks.server.ICubicServerLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

public final class BccCommands
{
    private BccCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher)
    {
        // Permission level 2 gates every subcommand. load defaults to radius 1 and 60 seconds,
        // accepting radius 0..8 and seconds 1..3600; column and cube without coordinates use the
        // source's own position.
        dispatcher.register(Commands.literal("bcc").requires(s -> s.hasPermission(2))
            .then(Commands.literal("status")
                .executes(ctx -> status(ctx.getSource())))
            .then(Commands.literal("column")
                .executes(ctx -> column(ctx.getSource(), null))
                .then(Commands.argument("chunkX", IntegerArgumentType.integer())
                    .then(Commands.argument("chunkZ", IntegerArgumentType.integer())
                        .executes(ctx -> column(ctx.getSource(), new ChunkPos(
                            IntegerArgumentType.getInteger(ctx, "chunkX"),
                            IntegerArgumentType.getInteger(ctx, "chunkZ")))))
                )
            )
            .then(Commands.literal("load")
                .then(Commands.argument("x", IntegerArgumentType.integer())
                    .then(Commands.argument("y", IntegerArgumentType.integer())
                        .then(Commands.argument("z", IntegerArgumentType.integer())
                            .executes(ctx -> load(ctx, 1, 60))
                            .then(Commands.argument("radius", IntegerArgumentType.integer(0, 8))
                                .executes(ctx -> load(ctx, IntegerArgumentType.getInteger(ctx, "radius"), 60))
                                .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 3600))
                                    .executes(ctx -> load(ctx, IntegerArgumentType.getInteger(ctx, "radius"),
                                        IntegerArgumentType.getInteger(ctx, "seconds")))))))
                )
            )
            .then(Commands.literal("cube")
                .executes(ctx -> cube(ctx.getSource(), null))
                .then(Commands.argument("x", IntegerArgumentType.integer())
                    .then(Commands.argument("y", IntegerArgumentType.integer())
                        .then(Commands.argument("z", IntegerArgumentType.integer())
                            .executes(BccCommands::cubeAt))
                    )
                )
            )
        );
    }

    /**
     * Iterates every server level, skipping those without cubic state, and returns 1 even when
     * none are cubic.
     */
    private static int status(CommandSourceStack source)
    {
        int cubicLevels = 0;
        for (ServerLevel level : source.getServer().getAllLevels()) {
            CubicServerLevel cubic = ((ICubicServerLevel) level).bcc$cubic();
            if (cubic == null) continue;
            cubicLevels++;
            say(source, level.dimension().location() + ": " + cubic.debugSummary()
                + " spawn=" + level.getSharedSpawnPos().toShortString());
        }
        if (cubicLevels == 0) {
            say(source, "No cubic dimensions are loaded.");
        }
        say(source, "totals: " + CubicStats.summary());
        return 1;
    }

    private static int column(CommandSourceStack source, @Nullable ChunkPos pos)
    {
        CubicServerLevel cubic = cubicLevel(source);
        if (cubic == null) return 0;
        if (pos == null) {
            // BlockPos.containing floors the position, so x=-0.5 becomes block -1 and lands in
            // chunk -1 rather than chunk 0.
            pos = new ChunkPos(net.minecraft.core.BlockPos.containing(source.getPosition()));
        }
        var column = cubic.columnAt(pos.x, pos.z);
        var state = column == null ? null : ((ICubicColumn) column).bcc$state();
        // A column without cubic state is reported the same way as an unloaded one.
        if (column == null || state == null) {
            source.sendFailure(Component.literal("Column " + pos + " is not loaded"));
            return 0;
        }
        say(source, String.format(Locale.ROOT, "column %s: status=%s loadedCubes=%d materialized=%d dirty=%s",
            pos,
            column.getPersistedStatus(),
            state.loadedCubeCount(),
            state.materializedCount(),
            state.hasDirtyCubes()));
        // Heights are sampled at local column coordinates (8,8), and only heightmap types that are
        // primed are printed.
        StringBuilder heights = new StringBuilder("heightmaps@(8,8):");
        for (var type : Heightmap.Types.values()) {
            if (column.hasPrimedHeightmap(type)) {
                heights.append(' ').append(type.getSerializationKey()).append('=')
                    .append(column.getHeight(type, 8, 8));
            }
        }
        say(source, heights.toString());
        say(source, "skyOcclusion@(8,8)=" + state.occlusionHeight(8, 8)
            + " max=" + state.maxOcclusionHeight());
        int lines = 0;
        // Sections are listed top-down; a section is skipped only when it is EMPTY, not
        // materialized and never generated at once.
        for (int index = state.sectionCount() - 1; index >= 0; index--) {
            var status = state.status(index);
            boolean materialized = state.isMaterialized(index);
            if (status == dev.galvimex.bettercubicchunks.core.CubeStatus.EMPTY
                && !materialized && !state.wasGenerated(index)) continue;
            say(source, describeCube(column, state, index));
            lines++;
        }
        if (lines == 0) {
            say(source, "(no cubes)");
        }
        return 1;
    }

    private static int load(CommandContext<CommandSourceStack> ctx, int radius, int seconds)
    {
        CommandSourceStack source = ctx.getSource();
        CubicServerLevel cubic = cubicLevel(source);
        if (cubic == null) return 0;
        int x = IntegerArgumentType.getInteger(ctx, "x");
        int y = IntegerArgumentType.getInteger(ctx, "y");
        int z = IntegerArgumentType.getInteger(ctx, "z");
        // Block coordinates become section coordinates by flooring division by 16 (y=-1 gives -1,
        // y=31 gives 1); the duration is in ticks at 20 per second, widened to long first, so 3600
        // seconds becomes 72000.
        cubic.addTemporaryViewer(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(y),
            SectionPos.blockToSectionCoord(z), radius, (long) seconds * 20L);
        say(source, String.format(Locale.ROOT, "Loading cubes within %d of [%d, %d, %d] for %d seconds",
            radius, x, y, z, seconds));
        return 1;
    }

    private static int cubeAt(CommandContext<CommandSourceStack> ctx)
    {
        return cube(ctx.getSource(), new net.minecraft.core.BlockPos(
            IntegerArgumentType.getInteger(ctx, "x"),
            IntegerArgumentType.getInteger(ctx, "y"),
            IntegerArgumentType.getInteger(ctx, "z")));
    }

    private static int cube(CommandSourceStack source, @Nullable net.minecraft.core.BlockPos pos)
    {
        CubicServerLevel cubic = cubicLevel(source);
        if (cubic == null) return 0;
        if (pos == null) {
            pos = net.minecraft.core.BlockPos.containing(source.getPosition());
        }
        ChunkPos chunkPos = new ChunkPos(pos);
        var column = cubic.columnAt(chunkPos.x, chunkPos.z);
        var state = column == null ? null : ((ICubicColumn) column).bcc$state();
        if (column == null || state == null) {
            source.sendFailure(Component.literal("Column " + chunkPos + " is not loaded"));
            return 0;
        }
        int sectionY = SectionPos.blockToSectionCoord(pos.getY());
        // The section Y is mapped to the column's array index; isValidIndex rejects heights
        // outside the dimension's section range.
        int index = state.indexOfSectionY(sectionY);
        if (!state.isValidIndex(index)) {
            source.sendFailure(Component.literal("y=" + pos.getY() + " is outside the dimension"));
            return 0;
        }
        // The cube position is packed once per call to CubePos.asLong, both to print it and to ask
        // the tracker whether the cube is currently wanted.
        say(source, "cube " + dev.galvimex.bettercubicchunks.core.CubePos.toString(
            dev.galvimex.bettercubicchunks.core.CubePos.asLong(chunkPos.x, sectionY, chunkPos.z))
            + " wanted=" + cubic.tracker().isWanted(
            dev.galvimex.bettercubicchunks.core.CubePos.asLong(chunkPos.x, sectionY, chunkPos.z)));
        say(source, describeCube(column, state, index));
        ServerLevel level = source.getLevel();
        // Samples the section's centre block, e.g. sectionY=-2 gives y=-32+8=-24 at the chunk's
        // middle X/Z.
        net.minecraft.core.BlockPos centre = new net.minecraft.core.BlockPos(
            chunkPos.getMiddleBlockX(), SectionPos.sectionToBlockCoord(sectionY, 8), chunkPos.getMiddleBlockZ());
        say(source, String.format(Locale.ROOT, "light@centre sky=%d block=%d block=%s",
            level.getBrightness(LightLayer.SKY, centre),
            level.getBrightness(LightLayer.BLOCK, centre),
            BuiltInRegistries.BLOCK.getKey(level.getBlockState(centre).getBlock())));
        return 1;
    }

    /**
     * Builds one line: the section's block Y range (sectionY=-3 gives -48..-33), its status, and
     * flags M, D, G for materialized, dirty and generated, each shown as '-' when unset.
     */
    private static String describeCube(ChunkAccess column, CubicColumnState state, int index)
    {
        int sectionY = state.sectionYOfIndex(index);
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.ROOT, "  y=%6d..%6d  %-9s %s%s%s",
            sectionY << 4, (sectionY << 4) + 15,
            state.status(index),
            state.isMaterialized(index) ? "M" : "-",
            state.isDirty(index) ? "D" : "-",
            state.wasGenerated(index) ? "G" : "-"));
        // The raw section array is indexed by the same index as the column state.
        var section = ((ICubicColumn) column).bcc$rawSections()[index];
        // The shared empty sentinel is checked before hasOnlyAir so it is labelled distinctly from
        // a real all-air section.
        if (section instanceof EmptyCubeSection) {
            sb.append("  [sentinel]");
        } else if (section.hasOnlyAir()) {
            sb.append("  [air]");
        } else {
            // The count callback reports per block state, so states of the same block are summed
            // under their Block key.
            Map<Block, Integer> counts = new IdentityHashMap<>();
            section.getStates().count((st, count) -> counts.merge(st.getBlock(), count, Integer::sum));
            List<Map.Entry<Block, Integer>> top = new ArrayList<>(counts.entrySet());
            // Sorted by descending count, then at most four blocks are printed; e.g. six distinct
            // blocks print four and "(+2 more)".
            top.sort(Comparator.comparingInt(e -> -e.getValue()));
            sb.append("  ");
            for (int i = 0; i < Math.min(4, top.size()); i++) {
                var entry = top.get(i);
                sb.append(BuiltInRegistries.BLOCK.getKey(entry.getKey()).getPath())
                    .append('x').append(entry.getValue()).append(' ');
            }
            if (top.size() > 4) {
                sb.append("(+").append(top.size() - 4).append(" more)");
            }
        }
        return sb.toString();
    }

    /**
     * Uses the level the command executes in, not necessarily the one a player stands in; the
     * failure message is sent here so callers only need to return 0.
     */
    private static @Nullable CubicServerLevel cubicLevel(CommandSourceStack source)
    {
        CubicServerLevel cubic = ((ICubicServerLevel) source.getLevel()).bcc$cubic();
        if (cubic == null) {
            source.sendFailure(Component.literal(source.getLevel().dimension().location() + " is not a cubic dimension"));
        }
        return cubic;
    }

    private static void say(CommandSourceStack source, String text)
    {
        // The false flag keeps the message from being broadcast to other operators.
        source.sendSuccess(() -> Component.literal(text), false);
    }
}
