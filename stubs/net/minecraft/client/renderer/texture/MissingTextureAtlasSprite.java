// Stand-in for Minecraft's MissingTextureAtlasSprite: only its location.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class MissingTextureAtlasSprite {
    public static ResourceLocation getLocation() {
        return ResourceLocation.withDefaultNamespace("missingno");
    }
}
