// Stand-in for Minecraft's NbtIo, not the real one: writes and reads NBT in the binary tag layout.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

public final class NbtIo {
    private NbtIo() {
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        writePayload(tag, out);
    }

    /**
     * The accounter is ignored, so no size quota applies while reading, whereas Minecraft's NbtIo
     * charges each tag to it and throws once its limit is passed; only the depth cap below
     * remains.
     */
    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        if (in.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) readPayload(Tag.TAG_COMPOUND, in, 0);
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        switch (tag) {
            case ByteTag t -> out.writeByte(t.getAsByte());
            case ShortTag t -> out.writeShort(t.getAsShort());
            case IntTag t -> out.writeInt(t.getAsInt());
            case LongTag t -> out.writeLong(t.getAsLong());
            case DoubleTag t -> out.writeDouble(t.getAsDouble());
            case StringTag t -> out.writeUTF(t.getAsString());
            case ByteArrayTag t -> {
                out.writeInt(t.getAsByteArray().length);
                out.write(t.getAsByteArray());
            }
            case IntArrayTag t -> {
                out.writeInt(t.getAsIntArray().length);
                for (int v : t.getAsIntArray()) out.writeInt(v);
            }
            case LongArrayTag t -> {
                out.writeInt(t.getAsLongArray().length);
                for (long v : t.getAsLongArray()) out.writeLong(v);
            }
            case ListTag t -> {
                out.writeByte(t.getElementType());
                out.writeInt(t.size());
                for (Tag e : t) writePayload(e, out);
            }
            case CompoundTag t -> {
                for (Map.Entry<String, Tag> e : t.values.entrySet()) {
                    out.writeByte(e.getValue().getId());
                    out.writeUTF(e.getKey());
                    writePayload(e.getValue(), out);
                }
                out.writeByte(Tag.TAG_END);
            }
            default -> {
            }
        }
    }

    private static Tag readPayload(byte id, DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT tree too deep");
        switch (id) {
            case Tag.TAG_END:
                return EndTag.INSTANCE;
            case Tag.TAG_BYTE:
                return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT:
                return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT:
                return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG:
                return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT:
                // A float is read into a DoubleTag in this stub, whereas Minecraft yields a
                // FloatTag.
                return DoubleTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE:
                return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING:
                return StringTag.valueOf(in.readUTF());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] a = new byte[in.readInt()];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            case Tag.TAG_LIST: {
                byte type = in.readByte();
                int n = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(readPayload(type, in, depth + 1));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag tag = new CompoundTag();
                for (byte t; (t = in.readByte()) != Tag.TAG_END; ) {
                    String key = in.readUTF();
                    tag.put(key, readPayload(t, in, depth + 1));
                }
                return tag;
            }
            default:
                throw new IOException("Unknown NBT tag type " + id);
        }
    }
}
