// Stand-in for Minecraft's FriendlyByteBuf: reads and writes on a netty ByteBuf, with VarInts and
// length-limited UTF-8 strings.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    public static FriendlyByteBuf empty() { return new FriendlyByteBuf(Unpooled.buffer()); }

    public int readableBytes() { return source.readableBytes(); }

    public byte[] toByteArray() {
        byte[] out = new byte[source.readableBytes()];
        source.getBytes(source.readerIndex(), out);
        return out;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }

    /** Writes a string of at most maxLength characters; a longer one is refused. */
    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        // Only the character count is checked; Minecraft also refuses UTF-8 bytes beyond three per
        // allowed character, and throws netty's EncoderException.
        if (s.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, 32767); }

    public String readUtf(int maxLength) {
        int len = readVarInt();
        // A negative length slips past this check and fails at the array allocation, whereas
        // Minecraft rejects it with a DecoderException.
        if (len > maxLength * 3) throw new IllegalStateException("String too long: " + len + " bytes, max " + maxLength);
        byte[] bytes = new byte[len];
        source.readBytes(bytes);
        String s = new String(bytes, StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new IllegalStateException("String too long: " + s.length() + ", max " + maxLength);
        return s;
    }

    public String readUtf() { return readUtf(32767); }

    public FriendlyByteBuf writeByte(int b) { source.writeByte(b); return this; }

    public byte readByte() { return source.readByte(); }

    public FriendlyByteBuf writeBoolean(boolean b) { source.writeBoolean(b); return this; }

    public boolean readBoolean() { return source.readBoolean(); }

    public FriendlyByteBuf writeInt(int i) { source.writeInt(i); return this; }

    public int readInt() { return source.readInt(); }

    public FriendlyByteBuf writeFloat(float f) { source.writeFloat(f); return this; }

    public float readFloat() { return source.readFloat(); }

    public FriendlyByteBuf writeDouble(double d) { source.writeDouble(d); return this; }

    public FriendlyByteBuf writeLong(long l) { source.writeLong(l); return this; }

    public long readLong() { return source.readLong(); }

    public double readDouble() { return source.readDouble(); }

    public FriendlyByteBuf writeBytes(byte[] b) { source.writeBytes(b); return this; }
}
