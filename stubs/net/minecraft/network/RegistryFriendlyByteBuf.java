// Stand-in for Minecraft's RegistryFriendlyByteBuf: a growable byte buffer that payloads are written to
// and read back from, in the same order.
package net.minecraft.network;

import java.util.Arrays;
import java.util.UUID;

/**
 * Carries no registry access and wraps no Netty buffer, unlike Minecraft's, which is built from
 * both.
 */
public class RegistryFriendlyByteBuf {
    private byte[] bytes = new byte[32];
    private int writerIndex;
    private int readerIndex;

    public void writeBoolean(boolean value) {
        writeByte(value ? 1 : 0);
    }

    public void writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    private void writeLong(long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            writeByte((int) (value >>> shift));
        }
    }

    private long readLong() {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = value << 8 | (readByte() & 0xFF);
        }
        return value;
    }

    private void writeByte(int value) {
        if (writerIndex == bytes.length) {
            bytes = Arrays.copyOf(bytes, bytes.length * 2);
        }
        bytes[writerIndex++] = (byte) value;
    }

    private byte readByte() {
        if (readerIndex >= writerIndex) {
            throw new IndexOutOfBoundsException("read past the " + writerIndex + " bytes written");
        }
        return bytes[readerIndex++];
    }
}
