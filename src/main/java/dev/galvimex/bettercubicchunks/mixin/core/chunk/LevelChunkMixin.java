package dev.galvimex.bettercubicchunks.mixin.core.chunk;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.galvimex.bettercubicchunks.BetterCubicChunks;
import dev.galvimex.bettercubicchunks.chunk.CubicColumnState;
import dev.galvimex.bettercubicchunks.chunk.EmptyCubeSection;
import dev.galvimex.bettercubicchunks.chunk.EmptySectionWire;
import dev.galvimex.bettercubicchunks.chunk.ICubicColumn;
import dev.galvimex.bettercubicchunks.compat.dh.DhHooks;
import dev.galvimex.bettercubicchunks.compat.dh.DhPresence;
import dev.galvimex.bettercubicchunks.config.BccConfig;
import dev.galvimex.bettercubicchunks.core.CubeStatus;
import dev.galvimex.bettercubicchunks.core.CubicStats;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Cubic behaviour of the chunk column: guarded writes, dirty tracking and
 * packet reading.
 */
@Mixin(LevelChunk.class)
public abstract class LevelChunkMixin {

    // ---- writes into unloaded cubes --------------------------------------

    /** Drops writes into cubes that are not loaded. */
    @Inject(method = "setBlockState", at = @At("HEAD"), cancellable = true)
    private void bcc$guardUnloadedCube(BlockPos pos, BlockState state, boolean isMoving,
            CallbackInfoReturnable<BlockState> cir) {
        ICubicColumn column = (ICubicColumn) this;
        CubicColumnState columnState = column.bcc$state();
        if (columnState == null) return; // not a cubic column

        LevelChunk self = (LevelChunk) (Object) this;
        int index = self.getSectionIndex(pos.getY());
        // Indices outside the column and slots holding a real section take the vanilla path.
        if (!columnState.isValidIndex(index) || !column.bcc$isSentinel(index)) return;

        if (state.isAir()) {
            // air written into an unloaded cube changes nothing
            cir.setReturnValue(null);
            return;
        }
        // Only a sentinel without data drops the write; the counter counts every drop, and the log
        // shows at most the first three, each with a stack trace.
        if (!columnState.hasData(index)) {
            long n = CubicStats.DROPPED_WRITES.incrementAndGet();
            // only the first few drops are logged, and only with debug logging on
            if (n <= 3 && BccConfig.get().debugLogging()) {
                BetterCubicChunks.LOGGER.info("Dropped a write of {} at {} into a cube that is not loaded",
                    state, pos, new Throwable("caller"));
            }
            // A null return tells callers that nothing changed, as vanilla does for a write that
            // has no effect.
            cir.setReturnValue(null);
        }
        // a sentinel cube that has data: the write goes through
    }

    // ---- Distant Horizons ------------------------------------------------

    /** Tell DH the cube changed. */
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void bcc$markForDistantHorizons(BlockPos pos, BlockState state, boolean isMoving,
            CallbackInfoReturnable<BlockState> cir) {
        if (cir.getReturnValue() == null) return; // no change, no signal
        if (!DhPresence.active()) return;
        if (((ICubicColumn) this).bcc$state() == null) return;
        LevelChunk self = (LevelChunk) (Object) this;
        // pos.getY() >> 4 is a floor division, so block Y -1 maps to cube -1 and block Y 16 to
        // cube 1.
        DhHooks.onCubeChanged(
            self.getLevel(), self.getPos().x, pos.getY() >> 4, self.getPos().z);
    }

    // ---- dirty flag --------------------------------------------------------

    /** A server-side block change marks its cube dirty. */
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void bcc$markCubeDirty(BlockPos pos, BlockState state, boolean isMoving,
            CallbackInfoReturnable<BlockState> cir) {
        if (cir.getReturnValue() == null) return; // skipped: no change happened
        CubicColumnState columnState = ((ICubicColumn) this).bcc$state();
        if (columnState == null) return;
        // Block changes on the client never mark a cube dirty.
        if (((LevelChunk) (Object) this).getLevel().isClientSide()) return;
        int si = columnState.indexOfSectionY(SectionPos.blockToSectionCoord(pos.getY()));
        columnState.markDirty(si);
    }

    // ---- writes materialize -------------------------------------------------

    /**
     * The block write itself: a sentinel slot that is written to becomes a
     * real section first.
     */
    @ModifyExpressionValue(method = "setBlockState",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/world/level/chunk/LevelChunk;getSection(I)Lnet/minecraft/world/level/chunk/LevelChunkSection;"))
    private LevelChunkSection bcc$materializeForWrite(LevelChunkSection section, @Local(argsOnly = true) BlockPos pos) {
        // The sentinel is replaced before the vanilla body writes, so the block lands in a real
        // section rather than in the sentinel.
        if (section instanceof EmptyCubeSection) {
            LevelChunk self = (LevelChunk) (Object) this;
            return ((ICubicColumn) self).bcc$materialize(self.getSectionIndex(pos.getY()));
        }
        return section;
    }

    // ---- column lifecycle seams ---------------------------------------------

    /** Adopt the proto chunk's column state when it becomes a full chunk. */
    @Inject(method = "<init>(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/chunk/ProtoChunk;Lnet/minecraft/world/level/chunk/LevelChunk$PostLoadProcessor;)V",
            at = @At("RETURN"))
    private void bcc$adoptProtoState(ServerLevel level, ProtoChunk proto, LevelChunk.PostLoadProcessor processor,
            CallbackInfo ci) {
        // Null means the proto chunk is not cubic, and the full chunk stays without column state.
        CubicColumnState state = ((ICubicColumn) proto).bcc$state();
        if (state != null) {
            ((ICubicColumn) this).bcc$adoptState(state);
        }
    }

    // ---- client -------------------------------------------------------------

    /** Starts reading a full-chunk packet into this column. */
    @Inject(method = "replaceWithPacketData", at = @At("HEAD"))
    private void bcc$startPacketRead(FriendlyByteBuf buffer, CompoundTag heightmaps,
            Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> output,
            CallbackInfo ci) {
        // The slot cursor is fresh for this column.
        this.bcc$packetSlot = 0;
        // An all-empty column marks nothing as received.
        if (EmptySectionWire.isReadingAllEmptyColumn()) {
            return;
        }
        CubicColumnState state = ((ICubicColumn) this).bcc$state();
        if (state == null) return;   // not a cubic column
        // Only the client marks cubes as received from a packet.
        if (!((LevelChunk) (Object) this).getLevel().isClientSide()) return;
        state.markAllReceived();
    }

    /** Warns only once about a section that could not be placed at its slot. */
    @Unique
    private static boolean bcc$packetSlotWarned;

    /** The slot cursor of the read in flight. */
    @Unique
    private int bcc$packetSlot;
    /** Reused scratch section that a non-empty slot is decoded into. */
    @Unique
    @Nullable private LevelChunkSection bcc$packetScratch;
    /** The encoded bytes of an empty section, for comparison with the wire. */
    @Unique
    @Nullable private ByteBuf bcc$packetEmpty;

    /**
     * Receive one slot of the chunk packet. Slots holding a sentinel stay
     * sentinels when the wire carries an empty section; anything else is
     * decoded into a scratch section and installed at the slot.
     */
    @WrapOperation(method = "replaceWithPacketData",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/world/level/chunk/LevelChunkSection;read(Lnet/minecraft/network/FriendlyByteBuf;)V"))
    private void bcc$readIntoRealSection(LevelChunkSection section, FriendlyByteBuf buffer,
            Operation<Void> original) {
        // The cursor advances for every slot, so it stays aligned with the
        // section array whatever happens below.
        int slot = this.bcc$packetSlot++;

        // A real section reads straight from the buffer; the slot cursor has already advanced
        // either way.
        if (!(section instanceof EmptyCubeSection)) {
            original.call(section, buffer);   // a real section reads as usual
            return;
        }
        LevelChunk self = (LevelChunk) (Object) this;
        ICubicColumn column = (ICubicColumn) self;

        // The empty-section encoding is built on the first sentinel slot and then reused by later
        // packets for this chunk.
        ByteBuf emptyBytes = this.bcc$packetEmpty;
        if (emptyBytes == null) {
            emptyBytes = EmptySectionWire.buffer(
                    self.getLevel().registryAccess().registryOrThrow(
                            Registries.BIOME));
            this.bcc$packetEmpty = emptyBytes;
        }
        // Every empty slot takes exactly this many bytes, which is how far the buffer is skipped
        // without decoding.
        int emptyLength = emptyBytes.readableBytes();
        if (EmptySectionWire.isReadingAllEmptyColumn()) {
            // The whole column is empty: skip the section's bytes.
            buffer.skipBytes(emptyLength);
            return;
        }
        // An empty section on the wire leaves the sentinel in place.
        if (buffer.readableBytes() >= emptyLength
                && ByteBufUtil.equals(buffer, buffer.readerIndex(), emptyBytes,
                        emptyBytes.readerIndex(), emptyLength)) {
            // ByteBufUtil.equals does not move the reader index, so the matched bytes are skipped
            // here.
            buffer.skipBytes(emptyLength);
            return;
        }
        // Decode into a scratch section, never into the sentinel itself.
        if (this.bcc$packetScratch == null) {
            this.bcc$packetScratch = new LevelChunkSection(
                    self.getLevel().registryAccess().registryOrThrow(
                            Registries.BIOME));
        }
        LevelChunkSection scratch = this.bcc$packetScratch;
        // The scratch is decoded even if it turns out empty; it is then kept and overwritten by
        // the next slot.
        original.call(scratch, buffer);

        // A section holding blocks or a non-plains biome replaces the sentinel.
        if (!scratch.hasOnlyAir()
                || bcc$hasNonDefaultBiome(scratch)) {
            // Install only if the slot still holds this sentinel.
            LevelChunkSection[] sections = self.getSections();
            // The identity check makes sure the sentinel this read started with still holds the
            // slot; otherwise the decoded section is not installed.
            if (slot < sections.length
                    && sections[slot] == section) {
                column.bcc$installSection(slot, scratch);
                CubicColumnState cs = column.bcc$state();
                if (cs != null) {
                    cs.setStatus(slot, CubeStatus.FULL);
                }
                // The installed scratch now belongs to the column, so the next non-empty slot
                // allocates a new one.
                this.bcc$packetScratch = null;
            } else if (!bcc$packetSlotWarned) {
                // The flag is static, so one warning covers every chunk for the whole process.
                bcc$packetSlotWarned = true;
                BetterCubicChunks.LOGGER.warn("A section of the full-chunk packet for {} was not read at the slot the count says ({}): left out. Blocks sent this way will be missing in cubic dimensions.",
                        self.getPos(), slot);
            }
        }
    }

    /** True if any biome in the section is not plains. */
    @Unique
    private static boolean bcc$hasNonDefaultBiome(LevelChunkSection section) {
        // One-element array so the lambda can set the flag; getAll visits every entry without
        // stopping early.
        boolean[] nonDefault = {false};
        section.getBiomes().getAll(h -> {
            // Plains counts as the default, so an all-air section whose biomes are all plains
            // stays a sentinel.
            if (!h.is(Biomes.PLAINS)) nonDefault[0] = true;
        });
        return nonDefault[0];
    }

    /** Biomes sent for a sentinel slot are read into a materialized section. */
    @WrapOperation(method = "replaceBiomes",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/world/level/chunk/LevelChunkSection;readBiomes(Lnet/minecraft/network/FriendlyByteBuf;)V"))
    private void bcc$readBiomesIntoRealSection(LevelChunkSection section, FriendlyByteBuf buffer,
            Operation<Void> original) {
        if (section instanceof EmptyCubeSection) {
            LevelChunk self = (LevelChunk) (Object) this;
            LevelChunkSection[] sections = self.getSections();
            // The sentinel's slot is found by identity, because the call gives no index.
            for (int i = 0; i < sections.length; i++) {
                if (sections[i] == section) {
                    original.call(((ICubicColumn) self).bcc$materialize(i), buffer);
                    return;
                }
            }
        }
        // Real sections, and a sentinel not found in the array, read as in vanilla.
        original.call(section, buffer);
    }
}
