// Stand-in for Minecraft's client: its level, chat, texture atlas, render buffers and the tasks it
// runs at its next frame.
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Function;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

public class Minecraft {
    private static Minecraft instance;

    public final Gui gui = new Gui();
    public ClientLevel level;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * The atlas argument is ignored and each location gives a new whole-texture sprite, unlike
     * Minecraft, which looks sprites up in the named atlas.
     */
    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        return sprite -> new TextureAtlasSprite();
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public void tell(Runnable task) {
        tasks.add(task);
    }

    public void runTasks() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
    }
}
