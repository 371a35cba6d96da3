// Stand-in for Minecraft's DimensionDataStorage: a level's saved data, read from and written to the
// tags that the host keeps as this level's part of the world on disk.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> loaded = new HashMap<>();
    private final Map<String, CompoundTag> disk;

    public DimensionDataStorage(Map<String, CompoundTag> disk) {
        this.disk = disk;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) loaded.computeIfAbsent(name, unused -> disk.containsKey(name)
                ? factory.deserializer().apply(disk.get(name), null)
                : factory.constructor().get());
    }

    /** Writes every dirty saved data to disk. */
    public void save() {
        loaded.forEach((name, data) -> {
            if (data.isDirty()) {
                disk.put(name, data.save(new CompoundTag(), null));
                data.setDirty(false);
            }
        });
    }
}
