package dev.galvimex.bettercubicchunks.client.cube;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.client.ClientCubicState;
import dev.galvimex.bettercubicchunks.cube.CubeFrame;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.client.resources.model.WeightedBakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.random.WeightedEntry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

/**
 * Block models turned into the frame of the cube face a block sits on. Whether a block state's model turns is decided once per state and remembered.
 */
public final class FaceModels {
    /**
     * State properties that give a block its own orientation; matched by name so blocks from mods are covered too.
     */
    private static final Set<String> ORIENTED_PROPERTIES = Set.of(
        "axis", "half", "face", "rotation", "type", "shape", "part", "hinge", "attachment", "orientation",
        "north", "south", "east", "west", "up", "down",
        "hanging", "vertical_direction", "tilt", "leaves", "slot_0_occupied", "bloom");

    /** Per-state rule values, indexed by block state id. */
    private static final byte UNKNOWN = 0;
    /**
     * UNKNOWN is 0, so entries in a new or grown array count as not yet decided.
     */
    private static final byte TURNS = 1;
    private static final byte KEEPS = 2;

    /** Remembered rule per block state id; grown on demand and replaced as a whole. */
    private static volatile byte[] rule = new byte[0];

    /** Turned wrappers, one per (model, frame). Cleared on resource reload. */
    private static final Map<BakedModel, BakedModel[]> TURNED = new IdentityHashMap<>();

    /** Logging throttles: only the first few calls are logged. */
    private static final AtomicInteger QUAD_CALLS_LOGGED = new AtomicInteger();

    private static final AtomicInteger BLOCK_CALLS_LOGGED = new AtomicInteger();

    /** Ints per vertex in a baked quad; the packed normal is the last one. */
    private static final int VERTEX_INTS = 8;

    private FaceModels() {
    }

    /** Drops every turned wrapper; the wrapped models belong to the previous reload. */
    public static synchronized void clear() {
        // Keys are compared by identity, so models from an earlier reload are never matched again.
        TURNED.clear();
    }

    /** Whether the client is currently in a cube world. */
    public static boolean inCubeWorld() {
        return ClientCubicState.inCubeWorld();
    }

    /**
     * The model to render for a block at a position: a turnable state on a side or bottom face gets the model turned into that face's frame, everything
     * else keeps its model.
     */
    public static BakedModel forBlock(BakedModel model, BlockState state, BlockPos pos) {
        // Already turned models are not wrapped again.
        if (model instanceof Turned || !turns(state)) {
            return model;
        }
        CubeFrame frame = CubeFrame.ofBlock(pos.getX(), pos.getY(), pos.getZ());
        // Stone and deepslate are too common to be worth logging.
        boolean onGround = frame == CubeFrame.UP || state.is(Blocks.STONE) || state.is(Blocks.DEEPSLATE);
        // Short-circuiting means the counter only advances for blocks off the top face, and only
        // the first 16 of those are logged.
        if (!onGround && BLOCK_CALLS_LOGGED.incrementAndGet() <= 16) {
            BetterCubicChunks.LOGGER.debug("Face model asked: {} at {} is in frame {} (model {})",
                    state.getBlock().getName().getString(), pos.toShortString(), frame, model.getClass().getSimpleName());
        }
        // The top face's frame is the normal upright one, so the model is used unchanged.
        return frame == CubeFrame.UP ? model : turned(model, frame);
    }

    /**
     * Does this state need a turned model?
     *
     * <p>States with an orientation property and fluid blocks keep their model; everything else turns. The answer is remembered per state id.
     */
    public static boolean turns(BlockState state) {
        // An id below zero is still answered, but the answer is not remembered, so it is worked
        // out again on every call.
        int id = Block.BLOCK_STATE_REGISTRY.getId(state);
        byte[] rules = rule;
        if (id >= 0 && id < rules.length && rules[id] != UNKNOWN) {
            return rules[id] == TURNS;
        }
        boolean turns = true;
        for (Property<?> property : state.getProperties()) {
            if (property instanceof DirectionProperty
                    || property.getValueClass() == Direction.Axis.class
                    || ORIENTED_PROPERTIES.contains(property.getName())) {
                turns = false;
                break;
            }
        }
        // Fluid blocks keep their model; waterlogged blocks still turn.
        if (!state.getFluidState().isEmpty() && state.getBlock().defaultBlockState().getFluidState().isSource()) {
            turns = false;
        }
        if (id >= 0) {
            synchronized (FaceModels.class) {
                byte[] current = rule;
                if (id >= current.length) {
                    // Grows to at least id + 1, at least 1024, and at least double. From empty
                    // with id 5000 it grows to 5001; from 1024 with id 1100 it grows to 2048.
                    byte[] grown = new byte[Math.max(id + 1, Math.max(1024, current.length * 2))];
                    System.arraycopy(current, 0, grown, 0, current.length);
                    current = grown;
                }
                current[id] = turns ? TURNS : KEEPS;
                // The write to the volatile field publishes the array to readers that take no
                // lock.
                rule = current;
            }
        }
        return turns;
    }

    private static synchronized BakedModel turned(BakedModel model, CubeFrame frame) {
        // One slot per CubeFrame ordinal, six in all.
        BakedModel[] perFrame = TURNED.computeIfAbsent(model, m -> new BakedModel[6]);
        BakedModel turned = perFrame[frame.ordinal()];
        if (turned == null) {
            turned = turn(model, frame);
            perFrame[frame.ordinal()] = turned;
            // Only logged while at most three models hold wrappers.
            if (TURNED.size() <= 3) {
                BetterCubicChunks.LOGGER.debug("Turned a block model ({}) into the {} face's frame",
                        model.getClass().getSimpleName(), frame);
            }
        }
        return turned;
    }

    private static BakedModel turn(BakedModel model, CubeFrame frame) {
        // Each weighted entry is turned on its own, and its weight is kept.
        if (model instanceof WeightedBakedModel weighted) {
            List<WeightedEntry.Wrapper<BakedModel>> entries = new ArrayList<>();
            for (WeightedEntry.Wrapper<BakedModel> entry : ((WeightedBakedModelAccess) weighted).bcc$list()) {
                entries.add(WeightedEntry.wrap(turn(entry.data(), frame), entry.getWeight().asInt()));
            }
            return new WeightedBakedModel(entries);
        }
        // Models other than simple ones may give different quads per state or random, so their turned quads are not cached.
        if (!(model instanceof SimpleBakedModel)) {
            return new Turned(model, frame, false);
        }
        return new Turned(model, frame, true);
    }

    /**
     * Access to a {@code WeightedBakedModel}'s entries, so each of them can be turned.
     */
    public interface WeightedBakedModelAccess {
        List<WeightedEntry.Wrapper<BakedModel>> bcc$list();
    }

    /**
     * A model whose quads are the delegate's quads turned into a face's frame; sides are mapped to the delegate's local sides.
     */
    public static final class Turned implements BakedModel {
        private final BakedModel delegate;
        private final CubeFrame frame;

        /**
         * Turned quad lists per side (index 6 = sideless), when the delegate is stable enough to cache.
         */
        @Nullable
        private final List<BakedQuad>[] cache;

        Turned(BakedModel delegate, CubeFrame frame, boolean cacheable) {
            this.delegate = delegate;
            this.frame = frame;
            this.cacheable = cacheable;
            // Seven slots: one per local Direction ordinal, plus slot 6 for sideless quads.
            cache = cacheable ? new List[7] : null;
        }

        public BakedModel delegate() {
            return delegate;
        }

        public CubeFrame frame() {
            return frame;
        }

        private final boolean cacheable;

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
            // The quads that end up on the world side asked for come from the matching local side
            // of the delegate.
            Direction localSide = side == null ? null : frame.toLocal(side);
            int slot = localSide == null ? 6 : localSide.ordinal();
            if (cacheable) {
                // Entries are keyed by side alone, so a side's first result is returned for every
                // later state and random.
                List<BakedQuad> cached;
                synchronized (cache) {
                    cached = cache[slot];
                }
                if (cached != null) {
                    return cached;
                }
            }

            List<BakedQuad> source = delegate.getQuads(state, localSide, random);
            // An empty source yields the immutable empty list. The loop adds nothing to it, and it
            // is also what gets cached.
            List<BakedQuad> turnedQuads = source.isEmpty() ? List.of() : new ArrayList<>(source.size());
            for (BakedQuad quad : source) {
                turnedQuads.add(turnQuad(quad, frame));
            }

            if (QUAD_CALLS_LOGGED.incrementAndGet() <= 8) {
                BetterCubicChunks.LOGGER.debug("Turned quads: {} side {} (local {}) in frame {}: {} of {} quads",
                        state == null ? "?" : state.getBlock().getName().getString(),
                        side, localSide, frame, turnedQuads.size(), source.size());
            }

            if (cacheable) {
                synchronized (cache) {
                    cache[slot] = turnedQuads;
                }
            }
            return turnedQuads;
        }

        @Override
        public boolean useAmbientOcclusion() {
            return delegate.useAmbientOcclusion();
        }

        @Override
        public boolean isGui3d() {
            return delegate.isGui3d();
        }

        @Override
        public boolean usesBlockLight() {
            return delegate.usesBlockLight();
        }

        @Override
        public boolean isCustomRenderer() {
            return delegate.isCustomRenderer();
        }

        @Override
        public TextureAtlasSprite getParticleIcon() {
            return delegate.getParticleIcon();
        }

        @Override
        public ItemTransforms getTransforms() {
            return delegate.getTransforms();
        }

        @Override
        public ItemOverrides getOverrides() {
            return delegate.getOverrides();
        }
    }

    /**
     * Transforms one quad's vertices into the frame, colour and texture untouched.
     *
     * <p>Positions are turned about the block centre (shifted by -0.5 before and back by +0.5 after), and the packed normal is turned with them.
     */
    static BakedQuad turnQuad(BakedQuad quad, CubeFrame frame) {
        int[] source = quad.getVertices();
        // Working on a clone leaves the delegate's quad as it is, and keeps colour, UV and light
        // ints as they were.
        int[] vertices = source.clone();
        int vertexCount = source.length / VERTEX_INTS;
        for (int i = 0; i < vertexCount; i++) {
            int base = i * VERTEX_INTS;
            // Turning about the centre keeps the quad inside its block: corner (1, 0, 0) becomes
            // (0.5, -0.5, -0.5), is turned, then shifted back.
            float x = Float.intBitsToFloat(source[base]) - 0.5F;
            float y = Float.intBitsToFloat(source[base + 1]) - 0.5F;
            float z = Float.intBitsToFloat(source[base + 2]) - 0.5F;
            vertices[base] = Float.floatToRawIntBits((float) frame.toWorldX(x, y, z) + 0.5F);
            vertices[base + 1] = Float.floatToRawIntBits((float) frame.toWorldY(x, y, z) + 0.5F);
            vertices[base + 2] = Float.floatToRawIntBits((float) frame.toWorldZ(x, y, z) + 0.5F);

            // The byte normal (one signed byte per axis in the last int) must follow the geometry.
            int packed = source[base + VERTEX_INTS - 1];
            // The cast sign-extends each byte: 0x81 reads as -127, which is -1.0.
            float nx = ((byte) (packed & 0xFF)) / 127.0F;
            float ny = ((byte) ((packed >> 8) & 0xFF)) / 127.0F;
            float nz = ((byte) ((packed >> 16) & 0xFF)) / 127.0F;
            // Masking with 0xFF stops a negative byte's sign bits from spilling into the other
            // axes once shifted.
            int wx = (byte) Math.round(frame.toWorldX(nx, ny, nz) * 127.0) & 0xFF;
            int wy = (byte) Math.round(frame.toWorldY(nx, ny, nz) * 127.0) & 0xFF;
            int wz = (byte) Math.round(frame.toWorldZ(nx, ny, nz) * 127.0) & 0xFF;
            // The top byte is not part of the normal and is copied as it is.
            vertices[base + VERTEX_INTS - 1] = (packed & 0xFF000000) | wx | (wy << 8) | (wz << 16);
        }

        // The face direction turns too, so culling and shading use the quad's world side.
        return new BakedQuad(vertices, quad.getTintIndex(), frame.toWorld(quad.getDirection()), quad.getSprite(), quad.isShade());
    }

    /**
     * Number of models with cached turned wrappers; diagnostics.
     */
    public static synchronized int turnedModelCount() {
        return TURNED.size();
    }

    /**
     * Called on resource reload, which invalidates the turned wrappers' delegates.
     */
    public static void onResourceReload() {
        // Wrappers are dropped before the rebuild, so rebuilt chunks create new ones from the
        // reloaded models.
        clear();
        // Rebuild the rendered chunks so no old turned wrappers stay in use.
        Minecraft client = Minecraft.getInstance();
        // The level renderer can be null before the renderer exists.
        if (client.levelRenderer != null) {
            client.levelRenderer.allChanged();
        }
    }
}
