// Stand-in for Sable's SubLevel: a moving structure with an id, a name, bounds in the world and a
// plot that holds its blocks.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

public abstract class SubLevel {
    private final UUID id;
    private final String name;
    private final BoundingBox3dc bounds;
    private boolean removed;

    protected SubLevel(UUID id, String name, BoundingBox3dc bounds) {
        this.id = id;
        this.name = name;
        this.bounds = bounds;
    }

    public UUID getUniqueId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public BoundingBox3dc boundingBox() {
        return bounds;
    }

    public abstract LevelPlot getPlot();

    public boolean isRemoved() {
        return removed;
    }

    public void markRemoved() {
        removed = true;
    }
}
