// Stand-in for Minecraft's FriendlyByteBuf, not the real one: a netty ByteBuf over the buffer it is given, plus var-int reads and writes.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {
    /**
     * A duplicate keeps its own reader and writer indices, so reads and writes here leave the
     * source's indices unmoved; Minecraft's FriendlyByteBuf forwards every call, indices included,
     * to the source.
     */
    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    @Override
    public FriendlyByteBuf readBytes(byte[] dst) {
        super.readBytes(dst);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(byte[] src) {
        super.writeBytes(src);
        return this;
    }

    @Override
    public FriendlyByteBuf writeByte(int value) {
        super.writeByte(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeShort(int value) {
        super.writeShort(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBoolean(boolean value) {
        super.writeBoolean(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeInt(int value) {
        super.writeInt(value);
        return this;
    }

    @Override
    public FriendlyByteBuf writeLong(long value) {
        super.writeLong(value);
        return this;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }

    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    public long readVarLong() {
        long value = 0;
        for (int shift = 0; shift < 70; shift += 7) {
            byte b = readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarLong too big");
    }
}
