// Stand-in for Minecraft's ServerLevel (host game, not served by any registry); written from this mod's callers.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProgressListener;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.waypoints.ServerWaypointManager;
import standin.host.AnvilRegions;

/** A level on the server: ticks, game rules, clocks, chunk tickets and its save. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerLevelData levelData;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final GameRules gameRules = new GameRules();
    private final ServerClockManager clockManager = new ServerClockManager();
    private final ServerWaypointManager waypointManager = new ServerWaypointManager();
    private final boolean tickTime;
    public boolean noSave;
    private final Path regions;
    private boolean reading;

    public ServerLevel(MinecraftServer server, Executor dispatcher, LevelStorageSource.LevelStorageAccess storage,
                       ServerLevelData levelData, ResourceKey<Level> dimension, LevelStem stem, boolean isDebug,
                       long biomeZoomSeed, List<?> customSpawners, boolean tickTime) {
        super(dimension, stem.type(), false);
        this.server = server;
        this.levelData = levelData;
        this.tickTime = tickTime;
        this.regions = storage.getDimensionPath(dimension).resolve("region");
        dimensionType().defaultClock().ifPresent(clockManager::getInstance);
        try (Stream<Path> files = Files.isDirectory(regions) ? Files.list(regions) : Stream.empty()) {
            reading = true;
            for (Path file : files.filter(path -> path.toString().endsWith(".mca")).toList()) {
                AnvilRegions.read(file, (pos, state) -> setBlock(pos, state, 0));
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        } finally {
            reading = false;
        }
    }

    /**
     * The chunk, loaded (read from the save, else made empty) if the level had none there; a load
     * is announced to the chunk listeners on the server thread, as a chunk becoming full.
     */
    @Override
    public synchronized LevelChunk getChunk(int chunkX, int chunkZ) {
        LevelChunk present = getChunkIfPresent(chunkX, chunkZ);
        if (present != null) return present;
        LevelChunk chunk = super.getChunk(chunkX, chunkZ);
        boolean generated = !reading;
        server.execute(() -> {
            ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(this, chunk, generated);
            ServerChunkEvents.FULL_CHUNK_STATUS_CHANGE.invoker().onFullChunkStatusChange(this, chunk, FullChunkStatus.INACCESSIBLE, FullChunkStatus.FULL);
        });
        return chunk;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() { return chunkSource; }
    public GameRules getGameRules() { return gameRules; }
    public ServerClockManager clockManager() { return clockManager; }
    public ServerWaypointManager getWaypointManager() { return waypointManager; }

    public LevelData.RespawnData getRespawnData() {
        return levelData.getRespawnData();
    }

    /** The game time of the level's data (a level made with DerivedLevelData reads the overworld's). */
    @Override
    public long getGameTime() {
        return levelData.getGameTime();
    }

    /** Advances the game time of the level's data by one tick; DerivedLevelData ignores it. */
    private void tickTime() {
        levelData.setGameTime(levelData.getGameTime() + 1);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> players() {
        return (List<ServerPlayer>) super.players();
    }

    /** Starts the weather cycle afresh; the stand-in level has no weather. */
    public void resetWeatherCycle() {
    }

    /** Puts a player into this level. */
    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    /** One tick: time, clocks and the items lying around. */
    public void tick(BooleanSupplier hasTimeLeft) {
        if (tickTime) {
            tickTime();
            clockManager.tick();
        }
        for (Entity entity : getAllEntities()) {
            if (entity instanceof ItemEntity item) item.tick();
            if (entity instanceof ServerPlayer player) player.touchNearbyEntities();
        }
    }

    /**
     * Saves the level unless saving is off: the chunks of each region (32x32 chunks) in the
     * dimension's region/r.X.Z.mca, in the game's region form.
     */
    public void save(ProgressListener progress, boolean flush, boolean skipSave) {
        if (skipSave || noSave) return;
        Map<String, List<LevelChunk>> files = new TreeMap<>();
        for (LevelChunk chunk : chunks()) {
            files.computeIfAbsent("r." + (chunk.getPos().x() >> 5) + "." + (chunk.getPos().z() >> 5) + ".mca", name -> new ArrayList<>()).add(chunk);
        }
        try {
            Files.createDirectories(regions);
            for (Map.Entry<String, List<LevelChunk>> file : files.entrySet()) AnvilRegions.write(regions.resolve(file.getKey()), this, file.getValue());
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    /** Closes the level: its players leave and its chunks unload. */
    public void close() throws IOException {
        for (ServerPlayer player : List.copyOf(players())) removeEntity(player);
        for (LevelChunk chunk : chunks()) {
            ServerChunkEvents.FULL_CHUNK_STATUS_CHANGE.invoker().onFullChunkStatusChange(this, chunk, FullChunkStatus.FULL, FullChunkStatus.INACCESSIBLE);
            ServerChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(this, chunk);
        }
    }
}
