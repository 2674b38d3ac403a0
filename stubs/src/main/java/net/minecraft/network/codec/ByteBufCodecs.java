// Stand-in for Minecraft's ByteBufCodecs, not the real one: stream codecs for basic values over a FriendlyByteBuf.
package net.minecraft.network.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;

import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceKey;

public interface ByteBufCodecs {
    StreamCodec<FriendlyByteBuf, Integer> INT = StreamCodec.of(FriendlyByteBuf::writeInt, FriendlyByteBuf::readInt);
    StreamCodec<FriendlyByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    StreamCodec<FriendlyByteBuf, Long> VAR_LONG = StreamCodec.of(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong);
    StreamCodec<FriendlyByteBuf, Double> DOUBLE = StreamCodec.of(
            (buf, v) -> buf.writeLong(Double.doubleToRawLongBits(v)), buf -> Double.longBitsToDouble(buf.readLong()));
    /**
     * No length cap here; Minecraft's STRING_UTF8 limits strings to 32767 characters and throws
     * beyond that.
     */
    StreamCodec<FriendlyByteBuf, String> STRING_UTF8 = StreamCodec.of(
            (buf, v) -> byteArray(Integer.MAX_VALUE).encode(buf, v.getBytes(StandardCharsets.UTF_8)),
            buf -> new String(byteArray(Integer.MAX_VALUE).decode(buf), StandardCharsets.UTF_8));
    /**
     * Here the tag goes out as a var-int byte count plus a named-root blob and is read with no
     * size quota; Minecraft writes the tag into the buffer with no length prefix or root name and
     * reads under a size quota.
     */
    StreamCodec<FriendlyByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of((buf, tag) -> {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            NbtIo.write(tag, new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        byteArray(Integer.MAX_VALUE).encode(buf, bytes.toByteArray());
    }, buf -> {
        try {
            return NbtIo.read(new DataInputStream(new ByteArrayInputStream(byteArray(Integer.MAX_VALUE).decode(buf))), NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    });

    static StreamCodec<FriendlyByteBuf, byte[]> byteArray(int maxSize) {
        return StreamCodec.of((buf, v) -> {
            // Both directions throw IllegalArgumentException here, where Minecraft throws netty's
            // EncoderException on write and DecoderException on read.
            if (v.length > maxSize) throw new IllegalArgumentException("ByteArray with size " + v.length + " is bigger than allowed " + maxSize);
            buf.writeVarInt(v.length);
            buf.writeBytes(v);
        }, buf -> {
            int n = buf.readVarInt();
            if (n < 0 || n > maxSize || n > buf.readableBytes()) throw new IllegalArgumentException("ByteArray with size " + n + " is bigger than allowed " + maxSize);
            byte[] v = new byte[n];
            buf.readBytes(v);
            return v;
        });
    }

    static <B extends FriendlyByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return StreamCodec.of((buf, v) -> {
            buf.writeBoolean(v.isPresent());
            v.ifPresent(value -> codec.encode(buf, value));
        }, buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty());
    }

    static <B extends FriendlyByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> StreamCodec.of((buf, list) -> {
            buf.writeVarInt(list.size());
            for (V v : list) codec.encode(buf, v);
        }, buf -> {
            int n = buf.readVarInt();
            List<V> list = new ArrayList<>(Math.min(n, 65536));
            for (int i = 0; i < n; i++) list.add(codec.decode(buf));
            return list;
        });
    }

    static <B extends FriendlyByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(
            IntFunction<? extends M> factory, StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec) {
        return StreamCodec.of((buf, map) -> {
            buf.writeVarInt(map.size());
            map.forEach((k, v) -> {
                keyCodec.encode(buf, k);
                valueCodec.encode(buf, v);
            });
        }, buf -> {
            int n = buf.readVarInt();
            M map = factory.apply(Math.min(n, 65536));
            for (int i = 0; i < n; i++) map.put(keyCodec.decode(buf), valueCodec.decode(buf));
            return map;
        });
    }

    static <T> StreamCodec<RegistryFriendlyByteBuf, T> registry(ResourceKey<? extends Registry<T>> key) {
        return StreamCodec.of((buf, v) -> buf.writeVarInt(buf.registryAccess().registryOrThrow(key).getId(v)),
                buf -> buf.registryAccess().registryOrThrow(key).byId(buf.readVarInt()));
    }
}
