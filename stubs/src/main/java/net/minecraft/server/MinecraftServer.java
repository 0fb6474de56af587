// Stand-in for Minecraft's MinecraftServer (host game, not served by any registry); written from this mod's callers.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.scores.Scoreboard;

/**
 * The game server: its levels (one per dimension), players, registries and the queue of work for
 * its thread. Console output goes to the console sink (standard output unless set).
 */
public class MinecraftServer extends BlockableEventLoop<TickTask> {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    protected final LevelStorageSource.LevelStorageAccess storageSource;
    private final RegistryAccess.Frozen registries;
    private final WorldData worldData;
    private final WorldGenSettings worldGenSettings;
    private final PlayerList playerList;
    private final Scoreboard scoreboard = new Scoreboard();
    private final Commands commands = new Commands();
    private final ResourceManager resourceManager;
    private final PackRepository packRepository = new PackRepository();
    private final ReloadableServerRegistries.Holder reloadableRegistries;
    private final boolean dedicated;
    /**
     * By default this stub prints each message's plain string to standard output until setConsole
     * replaces the sink, unlike Minecraft, which sends console messages to its logger.
     */
    private Consumer<Component> console = message -> System.out.println(message.getString());
    private Services services = new Services(null);
    private GameProfile singleplayerProfile;
    private boolean onlineMode = true;
    private String motd = "A Minecraft Server";
    private String localIp = "";
    private int port = -1;
    private boolean published;
    private boolean paused;
    private int tickCount;
    private volatile boolean running = true;

    public MinecraftServer(LevelStorageSource.LevelStorageAccess storageSource, RegistryAccess.Frozen registries,
                           WorldData worldData, WorldGenSettings worldGenSettings, ResourceManager resourceManager,
                           boolean dedicated) {
        super("Server");
        this.storageSource = storageSource;
        this.registries = registries;
        this.worldData = worldData;
        this.worldGenSettings = worldGenSettings;
        this.resourceManager = resourceManager;
        this.reloadableRegistries = new ReloadableServerRegistries.Holder(registries);
        this.dedicated = dedicated;
        this.playerList = new PlayerList(this);
    }

    @Override
    protected TickTask wrapRunnable(Runnable runnable) {
        return new TickTask(tickCount, runnable);
    }

    /** Creates a level for every dimension in the level stem registry. */
    protected void createLevels() {
        Registry<LevelStem> stems = registries.lookupOrThrow(Registries.LEVEL_STEM);
        for (Map.Entry<ResourceKey<LevelStem>, LevelStem> entry : stems.entrySet()) {
            ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, entry.getKey().identifier());
            ServerLevelData data = dimension.equals(Level.OVERWORLD) ? worldData.overworldData()
                    : new DerivedLevelData(worldData, worldData.overworldData());
            levels.put(dimension, new ServerLevel(this, Runnable::run, storageSource, data,
                    dimension, entry.getValue(), worldData.isDebugWorld(), worldGenSettings.options().seed(), java.util.List.of(), true));
        }
    }

    /** Starts the server's world: creates its levels. */
    public void loadLevel() {
        // Here this only creates the levels, unlike Minecraft's loadLevel, which also does further
        // world setup such as preparing the spawn area.
        createLevels();
    }

    /** One game tick: queued tasks, then every level. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        runAllTasks();
        if (paused) return;
        for (ServerLevel level : getAllLevels()) level.tick(hasTimeLeft);
    }

    /**
     * The wait flag is ignored and only the running flag is cleared, unlike Minecraft, whose halt
     * with true also waits for the server thread to finish.
     */
    public void halt(boolean wait) {
        running = false;
    }

    public boolean isRunning() { return running; }
    public int getTickCount() { return tickCount; }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public RegistryAccess.Frozen registryAccess() { return registries; }
    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }
    public WorldData getWorldData() { return worldData; }
    public WorldGenSettings getWorldGenSettings() { return worldGenSettings; }
    public Scoreboard getScoreboard() { return scoreboard; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public PackRepository getPackRepository() { return packRepository; }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    /**
     * The stub returns a copy, so levels added later do not show in an earlier result, unlike
     * Minecraft, which returns a live view of the level map's values.
     */
    public Iterable<ServerLevel> getAllLevels() { return java.util.List.copyOf(levels.values()); }
    public Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }

    public Path getWorldPath(LevelResource resource) {
        return storageSource.getLevelPath(resource);
    }

    public Services services() { return services; }
    public boolean isDedicatedServer() { return dedicated; }
    public boolean isSingleplayer() { return singleplayerProfile != null; }
    public GameProfile getSingleplayerProfile() { return singleplayerProfile; }
    public void setSingleplayerProfile(GameProfile profile) { this.singleplayerProfile = profile; }
    public boolean usesAuthentication() { return onlineMode; }
    public void setUsesAuthentication(boolean onlineMode) { this.onlineMode = onlineMode; }
    public String getMotd() { return motd; }
    public String getLocalIp() { return localIp; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public boolean isPublished() { return published; }
    public void setPublished(boolean published) { this.published = published; }
    public boolean isPaused() { return paused; }

    /** Reloads the data packs: the reload listeners run again, then the end of the reload is announced. */
    public void reloadResources() {
        net.fabricmc.fabric.api.resource.ResourceManagerHelper.get(net.minecraft.server.packs.PackType.SERVER_DATA).reload(resourceManager);
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents.END_DATA_PACK_RELOAD.invoker().endDataPackReload(this, resourceManager, true);
    }

    /** Where console output goes. */
    public void setConsole(Consumer<Component> console) {
        this.console = console;
    }

    /** A message for the server console. */
    public void sendSystemMessage(Component message) {
        console.accept(message);
    }

    /** The console as a command source: full permission, feedback to the console. */
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel overworld = overworld();
        return new CommandSourceStack(this, null, overworld, "Server", Component.literal("Server"),
                net.minecraft.world.phys.Vec3.ZERO, CommandSourceStack.CONSOLE_PERMISSION, this::sendSystemMessage);
    }
}
