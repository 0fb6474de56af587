// Stand-in for Minecraft's ServerLevel (host game, not served by any registry); written from this mod's callers.
package net.minecraft.server.level;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProgressListener;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.waypoints.ServerWaypointManager;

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

    public ServerLevel(MinecraftServer server, Executor dispatcher, LevelStorageSource.LevelStorageAccess storage,
                       ServerLevelData levelData, ResourceKey<Level> dimension, LevelStem stem, boolean isDebug,
                       long biomeZoomSeed, List<?> customSpawners, boolean tickTime) {
        super(dimension, stem.type(), false);
        this.server = server;
        this.levelData = levelData;
        this.tickTime = tickTime;
        dimensionType().defaultClock().ifPresent(clockManager::getInstance);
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

    /** Saves the level unless saving is off; the stand-in keeps its chunks in memory, so there is nothing to write. */
    public void save(ProgressListener progress, boolean flush, boolean skipSave) {
    }

    public void close() throws IOException {
        for (ServerPlayer player : List.copyOf(players())) removeEntity(player);
    }
}
