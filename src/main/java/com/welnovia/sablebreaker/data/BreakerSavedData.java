/*
 * Keeps, for the whole server, a persisted map from sub-level id to a stored fault record
 * (dimension, name and position strings) plus one physics-frozen flag. The instance always lives
 * in the overworld's data storage, so every dimension shares it. load rebuilds it from the
 * "Faulted" and "PhysicsFrozen" keys, and save writes the same keys back. The mutators call
 * setDirty only when a value really changes, so an unchanged state does not force a rewrite.
 */
package com.welnovia.sablebreaker.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Mutate only through addFaulted, removeFaulted and setPhysicsFrozen, because those are the paths
 * that mark the data dirty.
 */
public final class BreakerSavedData extends SavedData {
    private static final String NAME = "sablebreaker";

    /**
     * A LinkedHashMap keeps insertion order, so save writes entries in the order they were first
     * added; re-putting an existing id keeps its place.
     */
    private final Map<UUID, StoredFault> faulted = new LinkedHashMap<>();
    private boolean physicsFrozen;

    /**
     * Whatever level is passed, storage is taken from the overworld. computeIfAbsent builds an
     * empty instance when no saved file exists, and otherwise calls load.
     */
    public static BreakerSavedData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new Factory<>(BreakerSavedData::new, BreakerSavedData::load, DataFixTypes.LEVEL),
                NAME
        );
    }

    private static BreakerSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        BreakerSavedData data = new BreakerSavedData();
        // A list of strings reads as empty when compounds are asked for, which is why the list
        // check and the string read follow.
        ListTag list = tag.getList("Faulted", Tag.TAG_COMPOUND);
        // Older saves stored the list as plain id strings.
        if (list.isEmpty() && tag.contains("Faulted", Tag.TAG_LIST)) {
            list = tag.getList("Faulted", Tag.TAG_STRING);
        }

        // Each element is matched by its runtime tag type, so one list can mix compound and string
        // entries.
        for (int i = 0; i < list.size(); i++) {
            Tag element = list.get(i);
            try {
                if (element instanceof CompoundTag compound) {
                    UUID id = UUID.fromString(compound.getString("Id"));
                    data.faulted.put(id, new StoredFault(
                            compound.getString("Dimension"),
                            compound.getString("Name"),
                            compound.getString("Position")
                    ));
                } else if (element instanceof StringTag stringTag) {
                    UUID id = UUID.fromString(stringTag.getAsString());
                    // A bare id string carries no details, so placeholder values fill the record.
                    data.faulted.put(id, new StoredFault("", "restored", "unknown"));
                }
            } catch (IllegalArgumentException ignored) {
                // Entries with a malformed id are skipped.
            }
        }
        // getBoolean yields false when the key is absent, so a save without it loads as not
        // frozen.
        data.physicsFrozen = tag.getBoolean("PhysicsFrozen");
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // Every entry is written as a compound, so a file written here always takes the compound
        // branch on the next load.
        ListTag list = new ListTag();
        for (var entry : faulted.entrySet()) {
            CompoundTag faultTag = new CompoundTag();
            faultTag.putString("Id", entry.getKey().toString());
            faultTag.putString("Dimension", entry.getValue().dimension());
            faultTag.putString("Name", entry.getValue().name());
            faultTag.putString("Position", entry.getValue().position());
            list.add(faultTag);
        }
        tag.put("Faulted", list);
        tag.putBoolean("PhysicsFrozen", physicsFrozen);
        return tag;
    }

    /**
     * Returns the live map, not a copy, and reading or changing it directly calls no setDirty.
     */
    public Map<UUID, StoredFault> faulted() {
        return faulted;
    }

    public boolean physicsFrozen() {
        return physicsFrozen;
    }

    public void addFaulted(UUID id, String dimension, String name, String position) {
        StoredFault previous = faulted.put(id, new StoredFault(dimension, name, position));
        // Records compare by their components, so re-adding id X with the same three strings
        // leaves the data clean, while changing only its position marks it dirty.
        if (previous == null || !previous.equals(faulted.get(id))) {
            setDirty();
        }
    }

    public void removeFaulted(UUID id) {
        // Removing an id that is not present returns null and leaves the dirty flag untouched.
        if (faulted.remove(id) != null) {
            setDirty();
        }
    }

    public void setPhysicsFrozen(boolean frozen) {
        if (physicsFrozen != frozen) {
            physicsFrozen = frozen;
            setDirty();
        }
    }

    public record StoredFault(String dimension, String name, String position) {
    }
}
