// Stand-in for Minecraft's NBT Tag: each tag reports its NBT type id.
package net.minecraft.nbt;

public interface Tag {
    byte getId();
}
