// Stand-in for Minecraft's DataFixTypes: the data-fixer type named by a saved data factory.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL
}
