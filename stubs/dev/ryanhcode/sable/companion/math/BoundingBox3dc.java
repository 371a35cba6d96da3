// Stand-in for Sable's read-only bounding box: its bounds, its centre and Minecraft's form of it.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.AABB;

import org.joml.Vector3d;

public interface BoundingBox3dc {
    double minX();

    double minY();

    double minZ();

    double maxX();

    double maxY();

    double maxZ();

    default Vector3d center() {
        return new Vector3d((minX() + maxX()) / 2, (minY() + maxY()) / 2, (minZ() + maxZ()) / 2);
    }

    default AABB toMojang() {
        return new AABB(minX(), minY(), minZ(), maxX(), maxY(), maxZ());
    }
}
