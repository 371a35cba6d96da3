// Stand-in for Minecraft's ByteTag (NBT type 1), which also holds booleans.
package net.minecraft.nbt;

public record ByteTag(byte value) implements Tag {
    @Override
    public byte getId() {
        return 1;
    }
}
