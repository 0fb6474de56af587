/*
 * Adapts a prepared match runtime to a running Minecraft server. Participants are looked up by
 * UUID through the server's player list, and an offline participant is skipped without error.
 * Match phases drive the map world's default clock. Players move between the lobby and map
 * regions. Navigation and the view publisher are built on first use from the session passed in at
 * that moment and reused afterwards, so a different session passed later is ignored. The movement
 * port holds this host and calls back into its player lookup, level and teleport methods.
 */
package net.dornerex.veiled.server.match;

import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.acoustic.AcousticRuntime;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.MatchHost;
import net.dornerex.veiled.game.MatchPresentation;
import net.dornerex.veiled.game.MatchViews;
import net.dornerex.veiled.map.PositionRegion;
import net.dornerex.veiled.map.RuntimeMap;
import net.dornerex.veiled.mixin.PlayerListDataAccess;
import net.dornerex.veiled.position.PlayerMovementPort;
import net.dornerex.veiled.position.RuntimePositionPlan;
import net.dornerex.veiled.server.InventoryPolicy;
import net.dornerex.veiled.server.MinecraftPlayerAdapter;
import net.dornerex.veiled.server.PlayerPersistenceAnchor;
import net.dornerex.veiled.server.PlayerSafetyPolicy;
import net.dornerex.veiled.server.VeiledInventoryPolicy;
import net.dornerex.veiled.voice.VoicePolicyService;
import net.dornerex.veiled.world.PreparedMatchRuntime;
import net.dornerex.veiled.world.WorldLocation;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.clock.ClockTimeMarkers;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

public final class MinecraftMatchHost implements MatchHost {

    private final MinecraftServer server;
    private final PreparedMatchRuntime runtime;
    private final WorldLocation lobby;
    private final Map<UUID, String> participantNames;
    private final VoicePolicyService voice;
    /**
     * The port only stores this host and reads from it on later calls, so handing it over during
     * field initialisation leaves it nothing unset to read.
     */
    private final MinecraftMovementPort movement = new MinecraftMovementPort(this);
    /**
     * Stays null until views is first called, so viewPublisher returns null before then.
     */
    private MatchViewPublisher viewPublisher;
    private MatchNavigation navigation;

    @Override
    public void tickNavigation(GameSession session) {
        // The first tick binds navigation to this session for the rest of the host's life.
        if (navigation == null) {
            navigation = new MatchNavigation(this, session, runtime.navigation());
        }

        navigation.tick();
    }

    public void requestNavigationGraph(UUID player, UUID match, String hash) {
        // Requests that arrive before the first tickNavigation are dropped.
        if (navigation != null) {
            navigation.request(player, match, hash);
        }
    }

    public MinecraftMatchHost(
            MinecraftServer server,
            PreparedMatchRuntime runtime,
            WorldLocation lobby,
            Map<UUID, String> participantNames,
            VoicePolicyService voice
    ) {

        this.server = server;
        this.runtime = runtime;
        this.lobby = lobby;
        // Map.copyOf takes an unmodifiable snapshot and rejects null keys or values, so later
        // changes to the caller's map are not seen.
        this.participantNames = Map.copyOf(participantNames);
        this.voice = voice;
    }

    @Override
    public long currentTick() {
        return server.getTickCount();
    }

    private RuntimeMap runtimeMap() {
        return runtime.world();
    }

    public ServerLevel runtimeLevel() {
        return runtime.world().level();
    }

    public AcousticRuntime acoustics() {
        return runtime.acoustics();
    }

    @Override
    public RuntimePositionPlan runtimePositions() {
        return runtime.positions();
    }

    @Override
    public PlayerMovementPort movement() {
        return movement;
    }

    public ServerPlayer player(UUID id) {
        // A null server makes every lookup report the player as offline, and all callers treat
        // that as "skip".
        return server == null ? null : server.getPlayerList().getPlayer(id);
    }

    @Override
    public String playerName(UUID id) {
        var player = player(id);

        // Falls back from the live name, to the name captured at construction, to the UUID text.
        return player != null ? player.getName().getString() : participantNames.getOrDefault(id, id.toString());
    }

    /**
     * The region is not consulted; every region resolves to the map world's level.
     */
    public ServerLevel levelFor(PositionRegion region) {
        return runtimeMap().level();
    }

    public boolean isMeetingArea(PositionRegion region) {
        return region.equals(runtimeMap().definition().meetingArea());
    }

    public void teleport(ServerPlayer player, PositionRegion region) {
        MinecraftPlayerAdapter.teleport(player, levelFor(region), region);
    }

    private record MapClock(ServerLevel level, Holder<WorldClock> clock) {}

    /**
     * Throws IllegalStateException when the map dimension has no default clock, so each clock
     * method fails loudly instead of doing nothing.
     */
    private MapClock mapClock() {
        var level = runtimeMap().level();
        var clock = level.dimensionType().defaultClock()
                .orElseThrow(() -> new IllegalStateException(
                        "Map world has no default clock: " + runtimeMap().runtimeId()
                ));

        return new MapClock(level, clock);
    }

    @Override
    public void beginEvening() {
        var mapClock = mapClock();
        var manager = mapClock.level().clockManager();

        // Unpausing before the jump leaves the clock running from the night marker.
        manager.setPaused(mapClock.clock(), false);
        manager.moveToTimeMarker(mapClock.clock(), ClockTimeMarkers.NIGHT);
    }

    @Override
    public void pauseWorldTime() {
        var mapClock = mapClock();

        mapClock.level().clockManager().setPaused(mapClock.clock(), true);
    }

    @Override
    public void resumeWorldTime() {
        var mapClock = mapClock();

        mapClock.level().clockManager().setPaused(mapClock.clock(), false);
    }

    @Override
    public void freezeAtMidnight() {
        // A full day is 24000 ticks.
        final long fullDay = 24000L;

        var mapClock = mapClock();
        var manager = mapClock.level().clockManager();
        long current = manager.getInstance(mapClock.clock()).totalTicks();
        // floorDiv keeps negative totals on the earlier day. For example, current = -1000 gives
        // dayBase -24000 and a first midnight of -6000. That is already past, so it becomes 18000.
        long dayBase = Math.floorDiv(current, fullDay) * fullDay;
        // Midnight lies 18000 ticks into the day; move to the next one if already past it.
        long midnight = dayBase + 18000L;

        // Example: current 30000 gives dayBase 24000 and midnight 42000, which is kept. Current
        // 45000 gives 42000, which is passed, so the target becomes 66000. A clock exactly at
        // midnight stays where it is.
        if (current > midnight) {
            midnight += fullDay;
        }

        // Pausing after setting the total holds the world at midnight until resumeWorldTime or a
        // phase change unpauses it.
        manager.setTotalTicks(mapClock.clock(), midnight);
        manager.setPaused(mapClock.clock(), true);
    }

    @Override
    public void beginMorning() {
        var mapClock = mapClock();
        var manager = mapClock.level().clockManager();

        manager.setPaused(mapClock.clock(), false);
        manager.moveToTimeMarker(mapClock.clock(), ClockTimeMarkers.DAY);
    }

    @Override
    public MatchPresentation presentation(GameSession session) {
        return new MinecraftPresentation(session, server, this, voice);
    }

    @Override
    public MatchViews views(GameSession session) {
        if (viewPublisher == null) {
            viewPublisher = new MatchViewPublisher(session, this);
        }

        return viewPublisher;
    }

    public MatchViewPublisher viewPublisher() {
        return viewPublisher;
    }

    @Override
    public void initializeParticipant(UUID id, PositionRegion house) {
        var player = player(id);

        if (player == null) {
            return;
        }

        // Order for a new participant: safety rules, adventure mode, and a move into the lobby
        // level if needed. Then the inventory is cleared and the spyglass given, and only then the
        // timed move to the house.
        PlayerSafetyPolicy.enforce(player);
        player.setGameMode(GameType.ADVENTURE);

        // Levels are compared by reference, so only a player outside the lobby's level is
        // teleported to the lobby first.
        if (player.level() != lobby.level()) {
            MinecraftPlayerAdapter.teleport(player, lobby.level(), lobby.position());
        }

        InventoryPolicy.clear(player);
        grantSpyglass(player);

        // The timer covers only the house teleport. Try-with-resources closes it even if the
        // teleport throws.
        try (var ignored = PerformanceTimer.start(PerformanceStage.PARTICIPANT_TELEPORT)) {
            teleport(player, house);
        }
    }

    private static void grantSpyglass(ServerPlayer player) {
        var inventory = player.getInventory();

        // Slot 0 is overwritten whatever it held; setChanged marks the inventory as modified.
        inventory.setItem(0, new ItemStack(Items.SPYGLASS));
        inventory.setChanged();
    }

    @Override
    public void prepareReconnectedParticipant(UUID id) {
        // Navigation state is forgotten before the lookup, so it is dropped even when the player
        // is offline.
        if (navigation != null) {
            navigation.forget(id);
        }

        var player = player(id);

        if (player == null) {
            return;
        }

        // Unlike initializeParticipant, the inventory is not cleared here, so anything else the
        // player holds is kept alongside the spyglass.
        PlayerSafetyPolicy.enforce(player);
        player.setGameMode(GameType.ADVENTURE);
        grantSpyglass(player);
    }

    @Override
    public void enforceRestrictedInventory(UUID id) {
        var player = player(id);

        if (player != null) {
            VeiledInventoryPolicy.enforceRestrictedStorage(player);
        }
    }

    @Override
    public void releaseParticipant(UUID id) {
        if (navigation != null) {
            navigation.forget(id);
        }

        var player = player(id);

        if (player == null) {
            return;
        }

        PlayerSafetyPolicy.enforce(player);
        InventoryPolicy.clear(player);
        player.setGameMode(GameType.ADVENTURE);
        // The player is moved to the lobby before the safety restrictions are released.
        PlayerPersistenceAnchor.evacuate(player, lobby);
        PlayerSafetyPolicy.release(player);

        // Player data is written through the mixin accessor only while the player still has a
        // connection.
        if (player.connection != null) {
            ((PlayerListDataAccess) server.getPlayerList()).veiled$playerDataStorage().save(player);
        }
    }

    @Override
    public String runtimeWorldId() {
        // Returns the map dimension's identifier as text.
        return runtimeMap().level().dimension().identifier().toString();
    }
}
