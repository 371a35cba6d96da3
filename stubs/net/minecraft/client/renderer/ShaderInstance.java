// Stand-in for Minecraft's ShaderInstance; nothing here compiles shaders.
package net.minecraft.client.renderer;

public class ShaderInstance {
}
