// Stand-in for Minecraft's StringTag (NBT type 8).
package net.minecraft.nbt;

/**
 * Wraps one string as an NBT tag with type id 8.
 */
public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    public String getAsString() {
        return value;
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }
}
