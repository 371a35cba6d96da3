/*
 * Checks that FaultRegistry.load reads an older saved-data layout, where Faulted is a list of bare
 * UUID strings. The check builds a minimal server with one overworld level whose data storage
 * holds that tag under the key sablebreaker.
 */
package com.welnovia.sablebreaker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BreakerSavedDataTest {
    @AfterEach
    void unload() {
        // FaultRegistry is used only through static calls, so unloading after each test keeps one
        // test's loaded faults from leaking into the next.
        FaultRegistry.unload();
    }

    @Test
    void anOldSaveOfPlainIdStringsLoadsAsRestoredFaults() {
        UUID id = UUID.randomUUID();
        ListTag faulted = new ListTag();
        faulted.add(StringTag.valueOf(id.toString()));
        // This entry does not parse as a UUID, and the size check below expects it to be dropped,
        // leaving one record.
        faulted.add(StringTag.valueOf("not-an-id"));
        CompoundTag saved = new CompoundTag();
        saved.put("Faulted", faulted);
        saved.putBoolean("PhysicsFrozen", true);
        MinecraftServer server = new MinecraftServer();
        server.levels.add(new ServerLevel(server, new ResourceKey<>(ResourceLocation.withDefaultNamespace("overworld")),
                new DimensionDataStorage(new HashMap<>(Map.of("sablebreaker", saved)))));

        FaultRegistry.load(server);

        List<FaultRegistry.FaultRecord> records = FaultRegistry.records();
        assertEquals(1, records.size());
        assertEquals(id, records.get(0).id);
        // A bare id carries no name or position, so the record takes these placeholder values.
        assertEquals("restored", records.get(0).name);
        assertEquals("unknown", records.get(0).position);
        assertTrue(FaultRegistry.isFaulted(id));
        // The PhysicsFrozen flag is read back along with the list.
        assertTrue(FaultRegistry.isPhysicsFrozen());
    }
}
