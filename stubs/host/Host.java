// The stand-in host: does NeoForge's part in loading SableBreaker, runs a world of two dimensions with
// one operator player and a client in the same process (as in single-player), and drives it from the
// console lines on standard input that the README lists.
package host;

import com.mojang.brigadier.CommandDispatcher;
import com.welnovia.sablebreaker.SableBreakerMod;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class Host {
    private static final List<String> DIMENSIONS = List.of("overworld", "the_nether");

    /** A sub-level as the world on disk keeps it. */
    private record StoredSubLevel(String dimension, UUID id, String name, BoundingBox3dc bounds, ChunkPos plot) {
    }

    // The world on disk: what survives a restart.
    private final Map<String, Map<String, CompoundTag>> savedData = new HashMap<>();
    private final Map<String, Long> gameTimes = new HashMap<>();
    private final List<StoredSubLevel> storedSubLevels = new ArrayList<>();
    private String playerDimension = "overworld";
    private Vec3 playerPosition = new Vec3(0.0D, 64.0D, 0.0D);
    private Vec3 playerLook = new Vec3(0.0D, 0.0D, 1.0D);
    private int plotsUsed;

    private final HostClient client = new HostClient();
    private final Map<UUID, Entity> mobs = new HashMap<>();
    private MinecraftServer server;
    private ServerPlayer player;
    private CommandDispatcher<CommandSourceStack> commands;

    public static void main(String[] args) throws IOException {
        FMLEnvironment.dist = Dist.CLIENT;
        IEventBus modBus = BusBuilder.builder().build();
        new SableBreakerMod(modBus, new ModContainer(SableBreakerMod.MOD_ID));
        // The host posts only this event to the mod bus; NeoForge also posts setup events such as
        // FMLCommonSetupEvent there.
        modBus.post(new RegisterPayloadHandlersEvent());

        Host host = new Host();
        host.startServer();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                host.run(line.trim());
            } catch (RuntimeException failure) {
                System.out.println("Error: " + failure.getMessage());
            }
        }
        host.stopServer();
    }

    private void run(String line) {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "spawn" -> spawn(words[1], vector(words, 2), vector(words, 5));
            case "crash" -> crash(words);
            case "tick" -> {
                for (int i = count(words, 1); i > 0; i--) {
                    tick();
                }
            }
            case "tp" -> player.position = vector(words, 1);
            case "look" -> player.look = vector(words, 1).subtract(player.getEyePosition()).normalize();
            case "dim" -> changeDimension(words[1]);
            case "use" -> click(line, new PlayerInteractEvent.RightClickBlock(player, blockPos(words)));
            case "hit" -> click(line, new PlayerInteractEvent.LeftClickBlock(player, blockPos(words)));
            case "break" -> click(line, new BlockEvent.BreakEvent(player.level(), blockPos(words)));
            case "interact" -> {
                Entity mob = mobs.get(subLevel(words[1]).getUniqueId());
                boolean cancelled = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(player, mob)).isCanceled()
                        || NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, mob)).isCanceled();
                System.out.println("interact " + words[1] + ": " + (cancelled ? "cancelled" : "allowed"));
            }
            case "restart" -> {
                stopServer();
                startServer();
            }
            case "show" -> show();
            case "console" -> commands.execute(line.substring("console".length()).trim(),
                    new CommandSourceStack(server.overworld(), null, 4));
            default -> {
                if (!line.startsWith("/")) {
                    throw new IllegalArgumentException("Unknown console line: " + line);
                }
                commands.execute(line.substring(1), new CommandSourceStack(player.serverLevel(), player, 4));
            }
        }
    }

    private void startServer() {
        server = new MinecraftServer();
        for (String dimension : DIMENSIONS) {
            ServerLevel level = new ServerLevel(server, new ResourceKey<Level>(ResourceLocation.withDefaultNamespace(dimension)),
                    new DimensionDataStorage(savedData.computeIfAbsent(dimension, unused -> new HashMap<>())));
            level.gameTime = gameTimes.getOrDefault(dimension, 0L);
            new ServerSubLevelContainer(level);
            new SubLevelPhysicsSystem(level);
            server.levels.add(level);
        }
        mobs.clear();
        for (StoredSubLevel stored : storedSubLevels) {
            addSubLevel(stored);
        }
        commands = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));

        player = new ServerPlayer(level(playerDimension), playerPosition);
        player.look = playerLook;
        player.level().entities.add(player);
        client.joinLevel(player.serverLevel());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private void stopServer() {
        client.logOut();
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        storedSubLevels.clear();
        for (ServerLevel level : server.levels) {
            String dimension = level.dimension().location().path();
            level.getDataStorage().save();
            gameTimes.put(dimension, level.gameTime);
            for (ServerSubLevel subLevel : SubLevelContainer.getContainer(level).getAllSubLevels()) {
                if (!subLevel.isRemoved()) {
                    storedSubLevels.add(new StoredSubLevel(dimension, subLevel.getUniqueId(), subLevel.getName(),
                            subLevel.boundingBox(), plotChunk(subLevel).getPos()));
                }
            }
        }
        playerDimension = player.level().dimension().location().path();
        playerPosition = player.position;
        playerLook = player.look;
    }

    /** One game tick of the server, then one client frame. */
    private void tick() {
        // Only the Pre event is posted; NeoForge also posts ServerTickEvent.Post once the server
        // tick ends.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
        for (ServerLevel level : server.levels) {
            level.gameTime++;
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            container.tick();
            SubLevelPhysicsSystem.get(level).tick(container);
            for (LevelChunk chunk : List.copyOf(level.chunks.values())) {
                // A fixed 3 is passed, the default randomTickSpeed, where Minecraft reads that
                // game rule.
                level.tickChunk(chunk, 3);
            }
            // Block entities tick before entities here; in Minecraft's ServerLevel.tick, entities
            // tick first.
            level.tickBlockEntities();
            for (Entity entity : List.copyOf(level.entities)) {
                level.tickNonPassenger(entity);
            }
        }
        // Counted after the levels tick here; Minecraft's tickServer adds to tickCount before
        // ticking them.
        server.tickCount++;
        client.frame(player);
    }

    private void spawn(String name, Vec3 center, Vec3 size) {
        StoredSubLevel stored = new StoredSubLevel(player.level().dimension().location().path(), UUID.randomUUID(), name,
                new BoundingBox3d(center.x - size.x / 2, center.y - size.y / 2, center.z - size.z / 2,
                        center.x + size.x / 2, center.y + size.y / 2, center.z + size.z / 2),
                new ChunkPos(100000 + 2 * plotsUsed++, 100000));
        addSubLevel(stored);
        System.out.println("spawned " + name + " " + stored.id());
    }

    /** Builds a sub-level with its plot chunk, the one ticking block entity in it and the mob that rides it. */
    private void addSubLevel(StoredSubLevel stored) {
        ServerLevel level = level(stored.dimension());
        ServerSubLevel subLevel = new ServerSubLevel(level, stored.id(), stored.name(), stored.bounds(), stored.plot());
        SubLevelContainer.getContainer(level).getAllSubLevels().add(subLevel);
        plotChunk(subLevel).setBlockEntity(new BlockEntity(level, blockEntityPos(stored.plot())));
        Entity mob = new Entity(level, mobPosition(stored.bounds()), 0.6D, 1.8D);
        level.entities.add(mob);
        Sable.HELPER.setVehicle(mob, subLevel);
        mobs.put(stored.id(), mob);
    }

    static LevelChunk plotChunk(SubLevel subLevel) {
        return subLevel.getPlot().getLoadedChunks().get(0).getChunk();
    }

    static BlockPos blockEntityPos(ChunkPos plot) {
        return new BlockPos(plot.x() * 16 + 8, 64, plot.z() * 16 + 8);
    }

    static Vec3 mobPosition(BoundingBox3dc bounds) {
        return new Vec3((bounds.minX() + bounds.maxX()) / 2, bounds.minY(), (bounds.minZ() + bounds.maxZ()) / 2);
    }

    private void crash(String[] words) {
        if (words[1].equals("render")) {
            client.subLevel(words[2]).crashFrames = count(words, 3);
            return;
        }
        int times = count(words, 2);
        switch (words[1]) {
            case "container" -> SubLevelContainer.getContainer(player.serverLevel()).crashTicks = times;
            case "physics" -> SubLevelPhysicsSystem.get(player.serverLevel()).crashTicks = times;
            default -> subLevel(words[1]).crashTicks = times;
        }
    }

    private void changeDimension(String dimension) {
        ServerLevel target = level(dimension);
        player.level().entities.remove(player);
        player.level = target;
        target.entities.add(player);
        client.joinLevel(target);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player));
    }

    private void click(String line, Event event) {
        NeoForge.EVENT_BUS.post(event);
        System.out.println(line + ": " + (((ICancellableEvent) event).isCanceled() ? "cancelled" : "allowed"));
    }

    private void show() {
        System.out.println(String.format(Locale.ROOT, "player ticks=%d in %s at (%.1f, %.1f, %.1f)", player.tickCount,
                player.level().dimension().location(), player.position.x, player.position.y, player.position.z));
        StringBuilder physics = new StringBuilder("physics");
        for (ServerLevel level : server.levels) {
            for (ServerSubLevel subLevel : SubLevelContainer.getContainer(level).getAllSubLevels()) {
                LevelChunk chunk = plotChunk(subLevel);
                BlockEntity blockEntity = chunk.getBlockEntities().values().stream().findFirst().orElse(null);
                System.out.println("sub-level " + subLevel.getName() + " " + subLevel.getUniqueId() + " in "
                        + level.dimension().location() + ": removed=" + subLevel.isRemoved() + " ticks=" + subLevel.ticks
                        + " plot_chunk=[" + chunk.getPos().x() + ", " + chunk.getPos().z() + "] chunk_ticks=" + chunk.ticks
                        + (blockEntity == null ? " block_entity=none" : " block_entity=(" + blockPosText(blockEntity.getBlockPos())
                        + ") block_entity_ticks=" + blockEntity.ticks)
                        + " mob_ticks=" + mobs.get(subLevel.getUniqueId()).tickCount);
                client.showSubLevel(subLevel.getUniqueId());
            }
            physics.append(' ').append(level.dimension().location()).append('=')
                    .append(SubLevelPhysicsSystem.get(level).isPaused() ? "paused" : "running");
        }
        System.out.println(physics);
        System.out.println("last frame: " + client.lastFrame);
    }

    private static String blockPosText(BlockPos pos) {
        return pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }

    private ServerLevel level(String dimension) {
        for (ServerLevel level : server.levels) {
            if (level.dimension().location().path().equals(dimension)) {
                return level;
            }
        }
        throw new IllegalArgumentException("No dimension " + dimension + "; there are " + DIMENSIONS);
    }

    private ServerSubLevel subLevel(String name) {
        for (ServerLevel level : server.levels) {
            for (ServerSubLevel subLevel : SubLevelContainer.getContainer(level).getAllSubLevels()) {
                if (!subLevel.isRemoved() && subLevel.getName().equals(name)) {
                    return subLevel;
                }
            }
        }
        throw new IllegalArgumentException("No sub-level named " + name);
    }

    private static int count(String[] words, int index) {
        return words.length > index ? Integer.parseInt(words[index]) : 1;
    }

    private static Vec3 vector(String[] words, int index) {
        return new Vec3(Double.parseDouble(words[index]), Double.parseDouble(words[index + 1]),
                Double.parseDouble(words[index + 2]));
    }

    private static BlockPos blockPos(String[] words) {
        return new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
    }
}
