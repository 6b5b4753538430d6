// Stand-in for Minecraft's FriendlyByteBuf: a netty ByteBuf with VarInts, UTF-8 strings, UUIDs and NBT.
package net.minecraft.network;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.WrappedByteBuf;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

public class FriendlyByteBuf extends WrappedByteBuf {
    private static final int MAX_STRING_LENGTH = 32767;
    private static final long MAX_NBT_BYTES = 2097152L;

    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int m_130242_() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new IllegalStateException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    public FriendlyByteBuf m_130070_(String value) {
        return m_130072_(value, MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf m_130072_(String value, int maxLength) {
        // Oversized strings throw IllegalArgumentException here, where Minecraft throws netty's
        // EncoderException.
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public String m_130277_() {
        return m_130136_(MAX_STRING_LENGTH);
    }

    public String m_130136_(int maxLength) {
        int bytes = m_130242_();
        // Bad lengths throw IllegalStateException here; Minecraft throws netty's DecoderException.
        if (bytes > maxLength * 3) {
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + bytes + " > " + maxLength * 3 + ")");
        }
        if (bytes < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        if (bytes > readableBytes()) throw new IndexOutOfBoundsException("Not enough bytes for a string of " + bytes + " bytes");
        String value = toString(readerIndex(), bytes, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + bytes);
        if (value.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        if (tag == null) {
            writeByte(0);
            return this;
        }
        try {
            NbtIo.m_128941_(tag, new ByteBufOutputStream(this));
        } catch (IOException exception) {
            // Minecraft wraps this failure in netty's EncoderException instead.
            throw new UncheckedIOException(exception);
        }
        return this;
    }

    public CompoundTag m_130260_() {
        int start = readerIndex();
        if (readByte() == 0) return null;
        readerIndex(start);
        try {
            return NbtIo.m_128934_(new ByteBufInputStream(this), new NbtAccounter(MAX_NBT_BYTES));
        } catch (IOException exception) {
            // Minecraft wraps read failures in EncoderException too, not UncheckedIOException.
            throw new UncheckedIOException(exception);
        }
    }
}
