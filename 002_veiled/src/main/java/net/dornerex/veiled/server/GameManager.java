/*
 * Acts as the server-side hub for a hidden-role match mod, building every match subsystem once at
 * construction and driving them from a single per-tick entry point. The constructor loads the
 * waiting configuration, roster and maps, recovers interrupted map saves, creates the world host
 * and lobby, and repairs player files before it wires voice, sessions and map editing together.
 * Most public methods forward to coordinator objects that each hold a reference back to this
 * manager and read its package-private fields. Match state is never stored twice: the running
 * session is always read from startup.activeMatch. The waiting state holds only while there is no
 * session, no pending start and no failed-start cleanup.
 */
package net.dornerex.veiled.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.acoustic.AcousticArtifactStore;
import net.dornerex.veiled.acoustic.AcousticCompilationKey;
import net.dornerex.veiled.acoustic.AcousticEditorTools;
import net.dornerex.veiled.acoustic.AcousticMode;
import net.dornerex.veiled.acoustic.AcousticTopology;
import net.dornerex.veiled.config.ConfigStore;
import net.dornerex.veiled.config.GameConfig;
import net.dornerex.veiled.config.GameSettingKey;
import net.dornerex.veiled.config.GameSettingOverrideChange;
import net.dornerex.veiled.config.WaitingConfig;
import net.dornerex.veiled.config.WaitingRosterConfigurationEditor;
import net.dornerex.veiled.debug.AuditEntry;
import net.dornerex.veiled.debug.MatchAuditStore;
import net.dornerex.veiled.debug.MemoryDiagnostics;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceReportWriter;
import net.dornerex.veiled.debug.performance.PerformanceSnapshot;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.game.ContentCatalog;
import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.GameState;
import net.dornerex.veiled.game.MatchId;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.ability.AbilityTarget;
import net.dornerex.veiled.game.meeting.HandState;
import net.dornerex.veiled.game.resolution.RuleResolutionCoordinator;
import net.dornerex.veiled.game.role.RosterAllocator;
import net.dornerex.veiled.game.role.RosterAnalysisService;
import net.dornerex.veiled.game.role.RosterConfigurationValidator;
import net.dornerex.veiled.game.role.RosterCounts;
import net.dornerex.veiled.game.role.RosterPlanner;
import net.dornerex.veiled.game.role.synergy.RoleSynergyQueries;
import net.dornerex.veiled.game.role.synergy.RoleSynergyValidator;
import net.dornerex.veiled.map.EditorRuntimeRegistry;
import net.dornerex.veiled.map.EditorWorldMutationTracker;
import net.dornerex.veiled.map.MapAdministrationService;
import net.dornerex.veiled.map.MapCompatibilityReport;
import net.dornerex.veiled.map.MapDefinition;
import net.dornerex.veiled.map.MapEditorService;
import net.dornerex.veiled.map.MapEditorStatus;
import net.dornerex.veiled.map.MapEditorWorkspace;
import net.dornerex.veiled.map.MapEditorWorldController;
import net.dornerex.veiled.map.MapRepository;
import net.dornerex.veiled.map.MapRevisionCommitter;
import net.dornerex.veiled.map.MapSaveRecovery;
import net.dornerex.veiled.map.MapSaveTransactionStore;
import net.dornerex.veiled.map.MapStore;
import net.dornerex.veiled.map.MapValidationService;
import net.dornerex.veiled.map.RuntimeMap;
import net.dornerex.veiled.map.VerticalPlayBounds;
import net.dornerex.veiled.mixin.PlayerDataStorageAccess;
import net.dornerex.veiled.mixin.PlayerListDataAccess;
import net.dornerex.veiled.network.MapEditorViewPublisher;
import net.dornerex.veiled.network.payload.ApplyGameSettingOverridesPayload;
import net.dornerex.veiled.network.payload.GameSettingsPayload;
import net.dornerex.veiled.network.payload.LobbySetupAccessPayload;
import net.dornerex.veiled.network.payload.MatchSetupPayload;
import net.dornerex.veiled.network.payload.RolePoolOperation;
import net.dornerex.veiled.network.payload.RosterSetupPayload;
import net.dornerex.veiled.network.view.GameSettingsView;
import net.dornerex.veiled.network.view.MatchSetupView;
import net.dornerex.veiled.network.view.RosterSetupView;
import net.dornerex.veiled.server.audience.MatchAudienceService;
import net.dornerex.veiled.server.audience.ObserverMode;
import net.dornerex.veiled.server.match.MinecraftMatchHost;
import net.dornerex.veiled.server.match.MinecraftPresentation;
import net.dornerex.veiled.voice.VeiledVoiceRouting;
import net.dornerex.veiled.voice.VoicePolicyService;
import net.dornerex.veiled.world.DynamicWorldDiagnostics;
import net.dornerex.veiled.world.MatchPreparationProgress;
import net.dornerex.veiled.world.MinecraftDynamicDimensionBackend;
import net.dornerex.veiled.world.MinecraftServerLevelLifecycle;
import net.dornerex.veiled.world.MinecraftWorldHost;
import net.dornerex.veiled.world.VeiledWorldConfig;
import net.dornerex.veiled.world.WorldConfigStore;
import net.dornerex.veiled.world.WorldHost;
import net.dornerex.veiled.world.WorldHostDiagnostics;
import net.dornerex.veiled.world.WorldPurpose;
import net.dornerex.veiled.world.WorldState;
import net.dornerex.veiled.world.WorldTemplateStore;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Holds the shared state that the coordinators reach through their back-reference, and chooses
 * each tick which of them run and in what order.
 */
public final class GameManager {
    /**
     * Deferred work queue shared with the editor world controller; runNextTickTasks drains it and
     * shutdown clears it, logging how many tasks were dropped.
     */
    private final ServerNextTickQueue nextTick = new ServerNextTickQueue();
    /**
     * These coordinators are built in field initializers, which run before the constructor body,
     * so the manager they receive still has null server, maps and world host; they can only safely
     * store the reference until construction finishes.
     */
    final MatchStartupCoordinator startup = new MatchStartupCoordinator(this);
    final MatchShutdownCoordinator shutdown = new MatchShutdownCoordinator(this);
    final WaitingConfigurationCoordinator configuration = new WaitingConfigurationCoordinator(this);
    final PlayerConnectionCoordinator connections = new PlayerConnectionCoordinator(this);
    final MapPreviewCoordinator previews = new MapPreviewCoordinator(this);
    final MapOperationsCoordinator mapOperations = new MapOperationsCoordinator(this);
    final MinecraftServer server;
    /**
     * Restored in the finally block of shutdown, so the restore runs even when match shutdown
     * throws.
     */
    final MatchLocatorPolicy locatorPolicy = new MatchLocatorPolicy();
    /**
     * One audience service is shared by visibility here and by the voice policy and observer
     * checks set up later, so all of them see the same set of observers.
     */
    private final MatchAudienceService observers = new MatchAudienceService();
    private final PlayerVisibilityService visibility = new PlayerVisibilityService(observers);
    final ObserverCoordinator observerCoordinator = new ObserverCoordinator(this);
    final PlayerTabPresentationService tabs = new PlayerTabPresentationService(this);
    /**
     * The same hand-state service is handed to the session factory, so live sessions and the
     * connection coordinator act on one shared state.
     */
    final HandStateService hands = new HandStateService();
    final VoicePolicyService voice;
    /**
     * Inventories are enforced on ticks where tick % 20 == 0, which is once a second at the
     * standard 20 ticks per second.
     */
    private static final int INVENTORY_SWEEP_INTERVAL = 20;
    /**
     * Read-only status of a match start whose runtime cleanup failed and is being retried, as
     * reported by the shutdown coordinator.
     */
    public record FailedStartCleanupStatus(
            MatchId matchId, String runtimeId, int failures, long queuedTicks, long nextRetryTicks, String lastFailure) {}
    public record AncillaryCleanupStatus(MatchId matchId, int failures, long queuedTicks, long nextRetryTicks,
                                         List<String> pendingSteps, String lastFailure) {}
    /**
     * The last access pair sent to one client; record equality decides whether a new payload has
     * to be sent.
     */
    private record ClientAccess(
            boolean setupAllowed,
            boolean inventoryRestricted
    ) {
    }
    /**
     * Keyed by player id; trimmed each tick to the players who are online and cleared for a player
     * on disconnect, so a player who returns always gets a fresh payload.
     */
    private final Map<UUID, ClientAccess> lobbySetupAccess = new HashMap<>();
    private final CommandVisibilitySynchronizer commandVisibility = new CommandVisibilitySynchronizer();
    /**
     * Tick of the last cached start check; it only counts once startCheckInputs is set, because a
     * null input record always forces a new check first.
     */
    private int startCheckTick = Integer.MIN_VALUE;
    private boolean startReady;
    /**
     * Inputs of the last cached check; set to null whenever starting is blocked, so the next
     * allowed check always runs fresh.
     */
    private StartCheckInputs startCheckInputs;
    /**
     * Equality key for the start-readiness cache: a change to the configuration, the roster
     * snapshot or the map definition makes the cached result stale.
     */
    private record StartCheckInputs(WaitingConfig config,
                                    WaitingRoster.Snapshot roster,
                                    MapDefinition map) {
    }
    final WaitingRosterStore waitingRosterStore;
    final WaitingRoster waitingRoster;
    final MapRepository maps;
    final MapAdministrationService mapAdmin;
    final MapEditorWorldController editorWorlds;
    final EditorRuntimeRegistry editorRuntimes;
    final WorldHost worldHost;
    final WorldTemplateStore templateStore;
    final AcousticArtifactStore acousticArtifacts;
    final GameSessionFactory sessions;
    final ContentCatalog content;
    final RosterAllocator rosterAllocator;
    final RosterPlanner rosterPlanner;
    final RosterConfigurationValidator rosterConfigurationValidator;
    final RosterAnalysisService rosterAnalysis;
    final RoleSynergyValidator roleSynergyValidator;
    final WaitingRosterConfigurationEditor rosterEditor;
    /**
     * Used during construction, passed to the revision committer as its recovery callback, and
     * included in memory diagnostics.
     */
    private final MapSaveRecovery recovery;

    /**
     * The order of the steps matters: content and roster services must exist before the persisted
     * configuration is validated, map recovery runs before the world host is built, and the lobby
     * must exist before player files are repaired against it.
     */
    public GameManager(MinecraftServer server) {
        this.server = server;
        this.waitingRosterStore = WaitingRosterStore.defaultStore();
        this.waitingRoster = waitingRosterStore.load();
        MinecraftPresentation.clearStaleMatchTeam(server);
        // Existence is read before loading, so only a configuration that was actually on disk is
        // validated below; when no file exists, validation is skipped.
        boolean hasPersistedWaitingConfig = ConfigStore.waitingConfigExists();
        WaitingConfig loadedWaiting = ConfigStore.loadWaitingConfig();
        MapValidationService validation = new MapValidationService();
        // The content catalog feeds every roster service built after it; the planner is shared by
        // the allocator, the analysis, the synergy queries and the validators.
        this.content = ContentCatalog.fromRegistries();
        this.rosterEditor = new WaitingRosterConfigurationEditor(content);
        this.rosterPlanner = new RosterPlanner(content);
        this.rosterAllocator = new RosterAllocator(content, rosterPlanner);
        this.rosterAnalysis = new RosterAnalysisService(rosterPlanner);
        this.rosterConfigurationValidator = new RosterConfigurationValidator(content, rosterAnalysis);
        this.roleSynergyValidator = new RoleSynergyValidator(rosterPlanner, new RoleSynergyQueries(content, rosterPlanner));
        // One validation instance serves both the on-disk store and the repository, so both apply
        // the same map rules.
        this.maps = new MapRepository(
                new MapStore(FabricLoader.getInstance().getConfigDir().resolve("veiled").resolve("maps"), validation),
                validation
        );
        // Runs only after the catalog, roster services and map repository are assigned, so the
        // coordinator finds those fields set if it reads them through its back-reference.
        if (hasPersistedWaitingConfig) {
            configuration.validateWaitingConfiguration(loadedWaiting);
        }
        this.configuration.waitingConfig = loadedWaiting;
        VeiledWorldConfig worldConfig = WorldConfigStore.load(
                FabricLoader.getInstance().getConfigDir().resolve("veiled").resolve("world.properties"),
                server.overworld()
        );
        // All disposable world data lives under one game-directory root: templates, acoustic
        // artifacts and runtime dimensions each get their own subfolder.
        Path worldRoot = FabricLoader.getInstance().getGameDir().resolve("veiled-worlds");
        templateStore = new WorldTemplateStore(worldRoot.resolve("templates"));
        acousticArtifacts = new AcousticArtifactStore(worldRoot.resolve("acoustics"));
        // The same transaction store is read by recovery here and written by the revision
        // committer below, so a save cut off mid-commit is seen on the next start.
        MapSaveTransactionStore transactionStore = new MapSaveTransactionStore(
                FabricLoader.getInstance().getConfigDir().resolve("veiled").resolve("map-transactions"));
        recovery = new MapSaveRecovery(maps, templateStore, acousticArtifacts, transactionStore);
        // Recovers interrupted map saves before the world host exists, so the host and its backend
        // only see the recovered template and acoustic stores.
        recovery.recover();
        MinecraftServerLevelLifecycle levelLifecycle = new MinecraftServerLevelLifecycle(server);
        this.worldHost = new MinecraftWorldHost(
                server,
                new MinecraftDynamicDimensionBackend(
                        server,
                        levelLifecycle,
                        templateStore,
                        worldRoot.resolve("runtime")),
                worldConfig,
                acousticArtifacts);
        // The result is discarded; the call only makes sure the lobby is obtained here, before the
        // player-file repair below anchors to it.
        worldHost.lobby();
        // Mixin accessors expose the player list's data storage and its directory, which the game
        // does not make public.
        PlayerDataStorage playerStorage = ((PlayerListDataAccess) server.getPlayerList()).veiled$playerDataStorage();
        Path playerDirectory = ((PlayerDataStorageAccess) playerStorage).veiled$playerDirectory().toPath();
        // Rewrites stored player files that point into disposable runtime dimensions so they point
        // at the lobby anchor instead; the return value is the number of files changed.
        int repaired = PlayerDataSafety.repairDirectory(
                playerDirectory,
                PlayerPersistenceAnchor.from(worldHost.lobby())
        );
        if (repaired > 0) {
            Veiled.LOGGER.warn("Repaired {} player data file(s) that referenced disposable Veiled runtime dimensions", repaired);
        }
        // Created after the shared audience service so voice routing can tell observers apart from
        // participants.
        this.voice = new VoicePolicyService(server, observers);
        this.sessions = new GameSessionFactory(
                server, hands, worldHost, MatchAuditStore.defaultStore(), voice, content, rosterAnalysis);
        this.editorRuntimes = new EditorRuntimeRegistry();
        MapEditorViewPublisher editorPublisher = new MapEditorViewPublisher(server, editorRuntimes);
        // The editor service gets isWaitingOperational as a predicate, so it checks the live
        // waiting state each time rather than a value captured at construction.
        this.mapAdmin = new MapAdministrationService(new MapEditorService(maps, editorRuntimes, editorPublisher),
                this::isWaitingOperational);
        // The committer's acceptance predicate is true only when the definition being committed
        // still equals the repository's current editable copy with the same id.
        this.editorWorlds = new MapEditorWorldController(
                server,
                nextTick,
                mapAdmin,
                maps,
                worldHost,
                new MapRevisionCommitter(worldHost, acousticArtifacts, transactionStore, server, recovery::recover,
                        definition -> definition.equals(maps.getEditable(definition.id()))),
                editorRuntimes
        );
    }
    /**
     * Per-tick driver. World and editor hosts advance first, then pending starts, previews, hand
     * cleanup and connections are processed, then cleanup retries run. After that the method
     * splits into the waiting branch or the active-match branch.
     */
    public void tick() {
        long tick = server.getTickCount();
        worldHost.tick();
        editorWorlds.tick();
        // Map world validation is refreshed only on every 40th tick.
        if (tick % 40 == 0) mapAdmin.refreshWorldValidation();
        startup.finishPendingMatchStart(tick);
        previews.finishPendingPreviews();
        connections.processPendingHandCleanup();
        previews.releaseEmptyDeferredPreviews();
        editorWorlds.releaseEmptyDeferredCleanup();
        // Connections are processed after deferred previews and editor cleanup are released, so a
        // player who joins this tick sees the world state as it is after that release.
        connections.processPendingConnections(tick);
        observerCoordinator.tick();
        publishChangedLobbySetupAccess();
        if (tick % INVENTORY_SWEEP_INTERVAL == 0) connections.enforceInventories();
        shutdown.retryFailedStartCleanup(tick);
        shutdown.retryDetachedCleanups(tick);
        // Read once, so the whole active branch works on the same session even if a call below
        // changes startup.activeMatch.
        GameSession active = session();
        if (active == null) {
            // Ownership self-check, run every 200 ticks while waiting; it only logs when memory
            // diagnostics are enabled.
            if (tick % 200 == 0) verifyWaitingOwnership("waiting");
            configuration.flushRoleSetupChanges();
            // The match setup view is re-published every 20 ticks, and only while no start, match
            // or failed cleanup is pending.
            if (isWaitingOperational() && tick % 20 == 0) configuration.publishMatchSetup();
            // Both branches end by synchronizing command visibility, so command trees follow state
            // changes made earlier in this tick.
            commandVisibility.synchronize(server);
            return;
        }
        // A finished session is no longer ticked, but portal, acoustic and shutdown handling below
        // still run for it.
        if (!active.finished()) active.tick(tick);
        // A non-null session implies startup.activeMatch is non-null, since session() is derived
        // from it, so no null check is needed here.
        if (startup.activeMatch.portalStates() != null) {
            // Portal states follow the current phase first and then reconcile the placed blocks
            // with that result.
            startup.activeMatch.portalStates().synchronize(active.phase());
            startup.activeMatch.portalStates().reconcilePhysicalStates();
        }
        if (startup.activeMatch.portalAccess() != null) startup.activeMatch.portalAccess().synchronize();
        if (!active.finished() && startup.activeMatch != null) {
            MapBoundaryController.enforce(server, active, startup.activeMatch.runtimeMap());
        }
        // Both night phases use night acoustics; every other phase, including a finished match's
        // last phase, uses day acoustics.
        AcousticMode acousticMode = switch (active.phase()) {
            case NIGHT_SELECTION, NIGHT_RESOLUTION -> AcousticMode.NIGHT;
            default -> AcousticMode.DAY;
        };
        tickAcoustics(acousticMode);
        // Automatic finish is attempted only after this tick's portal, boundary and acoustic work
        // has run.
        if (active.finished()) shutdown.tryFinishAutomatically(active, tick);
        commandVisibility.synchronize(server);
    }

    public void startGame() {
        startup.startGame();
    }

    public MatchAudienceService observers() {
        return observers;
    }

    public PlayerVisibilityService visibility() {
        return visibility;
    }

    public boolean observerEvacuationPending(UUID id) {
        return observerCoordinator.pendingEvacuation(id);
    }

    public void observe(ServerPlayer player, ObserverMode mode) {
        observerCoordinator.observe(player, mode);
    }

    public void leaveObservation(ServerPlayer player) {
        observerCoordinator.leave(player);
    }

    /**
     * Compares level instances by identity, so only the match's own runtime level counts, never
     * another level of the same dimension type.
     */
    public boolean isActiveMatchLevel(Level level) {
        return startup.activeMatch != null && startup.activeMatch.runtimeMap().level() == level;
    }

    /**
     * Only called from tick's active branch, where both the session and the active match are known
     * to be non-null. Session players who are offline are dropped, so acoustics only receive
     * online players.
     */
    private void tickAcoustics(AcousticMode acousticMode) {
        startup.activeMatch.runtime().acoustics().tick(
                session().players().stream()
                        .map(player -> server.getPlayerList().getPlayer(player.id()))
                        .filter(Objects::nonNull)
                        .toList(),
                observerCoordinator.players(ObserverMode.NORMAL),
                observerCoordinator.players(ObserverMode.ADMIN),
                acousticMode
        );
    }

    /**
     * Only observers whose match id equals the current session's are passed on; entries left from
     * another match are filtered out.
     */
    void refreshObserverVoice() {
        if (startup.activeMatch == null) {
            return;
        }
        VeiledVoiceRouting.associateObservers(observers.entries().stream()
                .filter(entry -> entry.matchId().equals(session().matchId()))
                .toList());
    }

    public void matchClientReady(UUID player, UUID match, long token) {
        startup.clientReady(player, match, token);
    }

    /**
     * Requests for another match, from a non-participant, or under a host that is not the
     * Minecraft match host are silently ignored.
     */
    public void requestNavigationGraph(UUID player, UUID match, String hash) {
        GameSession active = session();
        if (active != null && active.matchId().value().equals(match)
                && active.findPlayer(player) != null
                && active.host() instanceof MinecraftMatchHost host) {
            host.requestNavigationGraph(player, match, hash);
        }
    }

    public PerformanceRegistry performance() {
        return PerformanceRegistry.shared;
    }

    /**
     * The report write runs as a world-host artifact job in the deferred-cleanup stage; the future
     * completes with the written path or fails with the writer's error.
     */
    public CompletableFuture<Path> exportPerformance(PerformanceSnapshot snapshot) {
        Path directory = FabricLoader.getInstance().getGameDir().resolve("debug/veiled/performance");
        return worldHost.submitArtifact(PerformanceStage.DEFERRED_CLEANUP,
                () -> PerformanceReportWriter.write(directory, snapshot));
    }

    public void startGame(UUID initiatedBy) {
        startup.startGame(initiatedBy);
    }

    public boolean mayUseMatchPortal(ServerPlayer player, ServerLevel level, BlockPos pos) {
        return mayUseMatchPortal(player, level, pos, player.position());
    }

    /**
     * Rules are checked in order. Outside an unfinished match's level, or without portal access,
     * use is allowed. A night-locked position is refused in every phase. Outside FREE_DAY
     * everything else is allowed. During FREE_DAY only protected boundaries ask mayOperate.
     * Example: in FREE_DAY, an unlocked door that is not a protected boundary returns true.
     */
    public boolean mayUseMatchPortal(
            ServerPlayer player, ServerLevel level, BlockPos pos, Vec3 openingPosition) {
        MatchStartupCoordinator.ActiveMatch active = startup.activeMatch;
        if (active == null
                || active.session().finished()
                || active.runtime().world().level() != level
                || active.portalAccess() == null) return true;
        if (active.portalStates() != null
                && active.portalStates().isNightLocked(pos)) return false;
        if (active.session().phase() != MatchPhase.FREE_DAY) return true;
        if (!active.portalAccess().isProtectedBoundary(pos)) return true;
        return active.portalAccess().mayOperate(player, pos, openingPosition);
    }

    /**
     * Observers never knock; the reach check uses no extra margin, so the player must be within
     * normal block interaction range of the door.
     */
    public boolean knockOnMatchDoor(ServerPlayer player, BlockPos pos) {
        if (observers.observing(player.getUUID())) return false;
        MatchStartupCoordinator.ActiveMatch active = startup.activeMatch;
        if (active == null
                || active.session().finished()
                || active.portalAccess() == null
                || active.runtime().world().level() != player.level()
                || !player.isWithinBlockInteractionRange(pos, 0.0D)) return false;
        return active.portalAccess().knock(player, pos);
    }

    /**
     * PASS leaves the interaction to normal game handling whenever there is no unfinished match in
     * this level or no portal state or access is set.
     */
    public InteractionResult operateMatchPortal(
            ServerPlayer player, ServerLevel level, BlockHitResult hit) {
        MatchStartupCoordinator.ActiveMatch active = startup.activeMatch;
        if (active == null
                || active.session().finished()
                || active.runtimeMap().level() != level
                || active.portalStates() == null
                || active.portalAccess() == null) {
            return InteractionResult.PASS;
        }
        return active.portalStates().operate(player, hit, active.portalAccess());
    }

    public Optional<MatchPreparationProgress> matchPreparationProgress() {
        return startup.pendingMatchStart == null
                ? Optional.empty()
                : Optional.of(startup.pendingMatchStart.progress());
    }

    /**
     * Builds a diagnostic text dump from JVM, world-host, backend, editor, preview and resolution
     * counters; the returned list is an unmodifiable copy.
     */
    public List<String> memoryDiagnostics() {
        List<String> lines = new ArrayList<>(MemoryDiagnostics.jvmLines());
        WorldHostDiagnostics worlds = worldHost.diagnostics();
        DynamicWorldDiagnostics backend = worlds.backend();
        MapEditorWorldController.EditorWorldDiagnostics editors = editorWorlds.diagnostics();
        MapPreviewCoordinator.PreviewDiagnostics preview = previews.diagnostics();
        lines.add("match active=" + (session() != null)
                + ", pending-start=" + (startup.pendingMatchStart != null)
                + ", failed-start-cleanup=" + (shutdown.pendingFailedStartCleanup != null));
        lines.add("shutdown detached-cleanups=" + shutdown.pendingDetachedCleanupCount());
        matchPreparationProgress().ifPresent(progress -> lines.add(
                "match preparation stage=" + progress.stage() + ", progress="
                        + progress.completed() + '/' + progress.total()
                        + ", detail=" + progress.detail()));
        lines.add("world-host leases=" + worlds.leases()
                + ", match=" + worlds.matchLeases()
                + ", editor=" + worlds.editorLeases()
                + ", preview=" + worlds.previewLeases()
                + ", preparation=" + worlds.preparationLeases());
        lines.add("acoustic jobs=" + worlds.acousticJobs() + ", cache=" + worlds.acousticCache());
        lines.add("backend active=" + backend.activeRuntimes()
                + ", preparing=" + backend.preparingRuntimes()
                + ", snapshots=" + backend.sourceSnapshots()
                + ", registered-runtime-levels=" + backend.registeredRuntimeLevels()
                + ", released-awaiting-gc=" + backend.releasedAwaitingCollection());
        lines.add("backend recovery=" + backend.recoveryState()
                + ", map-recovery=" + recovery.report());
        // Resolution and view lines are only added while a session exists, so the line count
        // differs between the waiting and playing states.
        if (session() != null) {
            RuleResolutionCoordinator resolution = session().resolution();
            lines.add("resolution state=" + resolution.status()
                    + ", batches=" + resolution.pendingBatches()
                    + ", events=" + resolution.cascadeEvents()
                    + ", candidates=" + resolution.cascadeCandidates()
                    + ", failure=" + resolution.failure());
            lines.add("views " + session().views().diagnostics());
        }
        lines.add("editor pending=" + editors.pending()
                + ", active=" + editors.active()
                + ", deferred=" + editors.deferred());
        lines.addAll(editorWorlds.saveDiagnostics());
        lines.add("preview pending=" + preview.pending()
                + ", active=" + preview.active()
                + ", deferred=" + preview.deferred()
                + ", cancelled=" + preview.cancelled());
        lines.add("next-tick queued=" + queuedNextTickTasks());
        // One line per backend runtime follows the summary lines.
        for (DynamicWorldDiagnostics.RuntimeDiagnostic runtime : backend.runtimes()) {
            lines.add("runtime " + runtime.id() + " state=" + runtime.releaseState()
                    + ", players=" + runtime.players()
                    + ", loaded-chunks=" + runtime.loadedChunks()
                    + ", active-tickets=" + runtime.activeTickets());
        }
        return List.copyOf(lines);
    }

    /**
     * Checks waiting-state invariants and logs errors only; it never throws. Example: with no
     * match, one registered runtime level but zero active runtimes logs the count mismatch.
     */
    void verifyWaitingOwnership(String reason) {
        if (!MemoryDiagnostics.enabled() || !isWaitingOperational()) return;
        WorldHostDiagnostics diagnostics = worldHost.diagnostics();
        if (diagnostics.matchLeases() != 0) {
            Veiled.LOGGER.error("[MEM] {}: waiting state still owns {} match runtime(s)",
                    reason, diagnostics.matchLeases());
        }
        DynamicWorldDiagnostics backend = diagnostics.backend();
        if (backend.registeredRuntimeLevels() != backend.activeRuntimes()) {
            Veiled.LOGGER.error("[MEM] {}: backend active runtime count {} differs from registered runtime-level count {}",
                    reason, backend.activeRuntimes(), backend.registeredRuntimeLevels());
        }
        // Preparation leases with zero world leases in total are reported; preparation leases
        // alongside other leases are not.
        if (diagnostics.preparationLeases() != 0 && diagnostics.leases() == 0) {
            Veiled.LOGGER.error("[MEM] {}: {} preparation lease(s) exist without world leases",
                    reason, diagnostics.preparationLeases());
        }
    }

    public void setRoleEnabled(String roleId, boolean enabled) {
        configuration.setRoleEnabled(roleId, enabled);
    }

    public void setRosterCounts(RosterCounts counts) {
        configuration.setRosterCounts(counts);
    }

    public void applyRolePoolOperation(RolePoolOperation operation) {
        configuration.applyRolePoolOperation(operation);
    }

    public RosterSetupView rosterSetupView() {
        return configuration.rosterSetupView();
    }

    public Set<String> configuredRoleIds() {
        return configuration.configuredRoleIds();
    }

    public void toggleHand(UUID playerId, HandState gesture) {
        connections.toggleHand(playerId, gesture);
    }

    public HandStateService hands() {
        return hands;
    }

    public VoicePolicyService voice() {
        return voice;
    }

    /**
     * Only the presence of a session is checked, so a pending start or failed cleanup still
     * reports WAITING.
     */
    public GameState state() {
        return session() == null ? GameState.WAITING : GameState.PLAYING;
    }

    /**
     * The single source of the running session; null whenever no match is active.
     */
    public GameSession session() {
        return startup.activeMatch == null ? null : startup.activeMatch.session();
    }

    public List<AuditEntry> auditEntries() {
        return session() == null ? List.of() : session().auditEntries();
    }

    public WaitingConfig waitingConfig() {
        return configuration.waitingConfig();
    }

    /**
     * Waiting is operational only when no session, no pending start and no pending failed-start
     * cleanup exist, so it is false during a start and during that cleanup.
     */
    boolean isWaitingOperational() {
        return session() == null
                && startup.pendingMatchStart == null
                && shutdown.pendingFailedStartCleanup == null;
    }

    /**
     * All four conditions must hold: admin permission, operational waiting state, presence in the
     * lobby level, and no open editor session for this player.
     */
    public boolean canOpenLobbySetup(ServerPlayer player) {
        return VeiledPermissions.canAdminister(player.createCommandSourceStack())
                && isWaitingOperational()
                && player.level() == worldHost.lobby().level()
                && !mapAdmin.hasActiveSession(player.getUUID());
    }

    /**
     * Sends a payload only when a player's access pair changes; a player with no earlier entry
     * always gets one, because equals(null) is false. Example: an admin who enters an editor flips
     * setupAllowed to false and is sent one update.
     */
    private void publishChangedLobbySetupAccess() {
        HashSet<UUID> online = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID playerId = player.getUUID();
            online.add(playerId);
            ClientAccess current = new ClientAccess(
                    canOpenLobbySetup(player), inventoryRestricted(player));
            ClientAccess previous = lobbySetupAccess.put(playerId, current);
            if (!current.equals(previous))
                ServerPlayNetworking.send(player, new LobbySetupAccessPayload(
                        current.setupAllowed(), current.inventoryRestricted()));
        }
        // Prunes entries for players who are no longer online, so the map never grows beyond the
        // current player list.
        lobbySetupAccess.keySet().retainAll(online);
    }

    /**
     * Throws before anything is sent when setup is unavailable. Game settings are only sent once a
     * map is selected, so a client with no map receives the roster and match setup only.
     */
    public void sendSetupSnapshot(ServerPlayer player) {
        if (!canOpenLobbySetup(player)) throw new IllegalStateException("Match setup is not available");
        ServerPlayNetworking.send(
                player,
                new RosterSetupPayload(rosterSetupView(), false));
        if (waitingConfig().mapId() != null)
            ServerPlayNetworking.send(player, new GameSettingsPayload(gameSettingsView(), false));
        ServerPlayNetworking.send(player, new MatchSetupPayload(matchSetupView(), false));
    }

    /**
     * Builds the administrator's availability flags. Start readiness is cached: checkStart runs
     * only when the start inputs changed or at least 20 ticks passed since the last check.
     * Example: a panel polled every tick with an unchanged configuration triggers at most one
     * check per 20 ticks.
     */
    public AdministrationAvailability administrationAvailability(UUID administrator) {
        boolean active = session() != null;
        boolean starting = startup.pendingMatchStart != null;
        boolean failedCleanup = shutdown.pendingFailedStartCleanup != null;
        boolean editorOpen = administrator != null && mapAdmin.hasActiveSession(administrator);
        MapEditorWorkspace workspace = administrator == null ? null : mapAdmin.workspaceFor(administrator);
        boolean editorLoading = administrator != null && editorWorlds.hasPendingPreparation(administrator);
        boolean operational = isWaitingOperational();
        // Starting also needs no editor sessions, editor preparations, registered or deferred
        // editor runtimes, previews of any kind, or pending shutdown cleanup.
        boolean canStart = operational
                && !mapAdmin.hasActiveSessions()
                && !editorWorlds.hasPendingPreparation()
                && !editorWorlds.hasRegisteredRuntimes()
                && !editorWorlds.hasDeferredCleanup()
                && previews.pendingPreviews.isEmpty()
                && previews.mapPreviews.isEmpty()
                && previews.deferredPreviewCleanup.isEmpty()
                && !shutdown.hasPendingCleanup();
        if (canStart) {
            // With no selected map the map stays null, so the template check below fails and the
            // start is never reported ready.
            MapDefinition map = waitingConfig().mapId() == null ? null : maps.get(waitingConfig().mapId());
            StartCheckInputs inputs = new StartCheckInputs(
                    waitingConfig(), connections.waitingRosterSnapshot(), map);
            if (!inputs.equals(startCheckInputs)
                    || server.getTickCount() - startCheckTick >= 20) {
                boolean templateAvailable = map != null
                        && worldHost.templateState(map) == WorldState.AVAILABLE;
                // Short-circuits, so checkStart is skipped while the map template is not
                // available.
                startReady = templateAvailable && checkStart().ready();
                startCheckInputs = inputs;
                startCheckTick = server.getTickCount();
            }
        } else {
            // Clearing the inputs makes the next permitted check recompute regardless of elapsed
            // ticks.
            startCheckInputs = null;
        }
        return new AdministrationAvailability(
                operational,
                active,
                starting,
                failedCleanup,
                editorOpen,
                editorLoading,
                editorWorlds.hasDeferredCleanup(),
                canStart && startReady,
                shutdown.hasPendingCleanup(),
                workspace == null ? null : workspace.state(),
                administrator != null && previews.mapPreviews.containsKey(administrator),
                administrator != null && previews.pendingPreviews.containsKey(administrator));
    }

    public List<UUID> lobbyPlayers() {
        return connections.lobbyPlayers();
    }

    public List<UUID> waitingParticipants() {
        return connections.waitingParticipants();
    }

    public JoinState waitingJoinState(UUID playerId) {
        return connections.waitingJoinState(playerId);
    }

    public void setWaitingJoinState(UUID playerId, String knownName, JoinState state) {
        connections.setWaitingJoinState(playerId, knownName, state);
    }

    public void explicitlyJoin(UUID playerId, String name) {
        connections.explicitlyJoin(playerId, name);
    }

    public void explicitlyLeave(UUID playerId, String name) {
        connections.explicitlyLeave(playerId, name);
    }

    public void resetJoinState(UUID playerId, String name) {
        connections.resetJoinState(playerId, name);
    }

    public List<WaitingRoster.Entry> waitingRosterEntries() {
        return connections.waitingRosterEntries();
    }

    public UUID resolveKnownPlayer(String value) {
        return connections.resolveKnownPlayer(value);
    }

    public String knownPlayerName(UUID playerId) {
        return connections.knownPlayerName(playerId);
    }
    public record WaitingPlayerStatus(
            UUID playerId, String name, JoinState state, boolean online, boolean included) {
    }

    public List<WaitingPlayerStatus> waitingPlayerStatuses() {
        return connections.waitingPlayerStatuses();
    }

    /**
     * Counts only statuses that are both online and included; offline included players and online
     * excluded ones are left out.
     */
    public int waitingPlayerCount() {
        return (int) waitingPlayerStatuses().stream()
                .filter(status -> status.online() && status.included()).count();
    }

    /**
     * True only for a player standing in their own registered edit runtime while they still hold
     * an active editor session.
     */
    public boolean canModifyEditorWorld(ServerPlayer player) {
        RuntimeMap runtime = editorRuntimes.get(player.getUUID());
        return runtime != null
                && runtime.purpose() == WorldPurpose.EDIT
                && player.level() == runtime.level()
                && mapAdmin.hasActiveSession(player.getUUID());
    }

    /**
     * Ordinary observers are always restricted, and administrators as defined by the interaction
     * policy are never restricted. Everyone else is unrestricted inside their editor world and
     * otherwise follows the connection coordinator.
     */
    public boolean inventoryRestricted(ServerPlayer player) {
        if (observers.ordinaryObserver(player.getUUID())) return true;
        if (ObserverInteractionPolicy.administrator(player, this)) return false;
        return !canModifyEditorWorld(player) && connections.inventoryRestricted(player);
    }

    /**
     * A level protected for a save blocks everyone first. Inside the active match level only
     * administrators may build. Elsewhere, editors in their world and anyone who is not a
     * participant may build.
     */
    public boolean canModifyWorld(ServerPlayer player) {
        if (EditorWorldMutationTracker.protectedForSave(player.level())) {
            return false;
        }
        if (isActiveMatchLevel(player.level())) {
            return ObserverInteractionPolicy.administrator(player, this);
        }
        return canModifyEditorWorld(player) || !connections.veiledParticipant(player);
    }

    public void markEditorWorldChanged(ServerPlayer player) {
        editorRuntimes.markWorldChanged(player.getUUID());
    }

    /**
     * Fails before any change unless the player is in their own editable editor world; only then
     * is the world marked changed and its acoustic cache dropped.
     */
    public void invalidateEditorAcoustics(ServerPlayer player) {
        if (!canModifyEditorWorld(player)) {
            throw VeiledOperationException.translated("error.veiled.map.editor_world_required");
        }
        RuntimeMap runtime = editorRuntimes.requireCurrent(player);
        mapAdmin.workspaceFor(player.getUUID()).requireEditable();
        editorRuntimes.markWorldChanged(player.getUUID());
        worldHost.invalidateEditorAcoustics(runtime.runtimeId());
    }

    public CompletableFuture<List<String>> inspectEditorAcoustics(ServerPlayer player) {
        return compileCurrentEditorAcoustics(player).thenApply(topology ->
                AcousticDiagnostics.inspectEditor(
                        mapAdmin.status(player.getUUID()).definition(), topology, player.blockPosition()));
    }

    public CompletableFuture<Void> showEditorRoom(ServerPlayer player) {
        // Captured immutably before compiling starts, so moving during the asynchronous compile
        // does not change which room is shown.
        BlockPos selectedPosition = player.blockPosition().immutable();
        return compileCurrentEditorAcoustics(player).thenAccept(topology -> {
            int rendered = AcousticEditorTools.showRoom(player, topology, selectedPosition);
            player.sendSystemMessage(Component.translatable(
                    "command.veiled.map.acoustic.room_rendered", rendered));
        });
    }

    public CompletableFuture<VerticalPlayBounds> fitEditorVerticalBounds(ServerPlayer player) {
        return compileCurrentEditorAcoustics(player).thenApply(topology ->
                AcousticEditorTools.fitVerticalBounds(
                        mapAdmin.status(player.getUUID()).definition(), topology));
    }

    /**
     * Compiles acoustics for the player's current editor world, keyed by runtime id, draft
     * revision and world revision. When the future completes, the session, runtime and both
     * revisions are checked again; any change turns the result into a stale failure. Exceptions
     * thrown inside thenApply complete the returned future exceptionally instead of reaching the
     * caller.
     */
    private CompletableFuture<AcousticTopology> compileCurrentEditorAcoustics(ServerPlayer player) {
        if (!canModifyEditorWorld(player)) {
            throw VeiledOperationException.translated("error.veiled.map.editor_world_required");
        }
        RuntimeMap runtime = editorRuntimes.requireCurrent(player);
        MapEditorStatus status = mapAdmin.status(player.getUUID());
        if (status == null) {
            throw VeiledOperationException.translated("error.veiled.map.no_active_editor_session");
        }
        long draftRevision = status.draftRevision();
        // Read before the compile starts so that the completion step below can detect world edits
        // made while it ran.
        long worldRevision = editorRuntimes.worldRevision(player.getUUID());
        MapDefinition definition = status.definition();
        AcousticCompilationKey key = AcousticCompilationKey.editor(
                runtime.runtimeId(), draftRevision, worldRevision);
        return worldHost.compileEditorAcoustics(runtime, definition, key)
                .thenApply(topology -> {
                    MapEditorStatus current = mapAdmin.status(player.getUUID());
                    // Compares the session id, the runtime identity and both revisions that were
                    // read before the compile; an edit to the draft or the world during
                    // compilation discards the topology.
                    if (current == null
                            || !current.sessionId().equals(status.sessionId())
                            || editorRuntimes.get(player.getUUID()) != runtime
                            || current.draftRevision() != draftRevision
                            || editorRuntimes.worldRevision(player.getUUID()) != worldRevision) {
                        throw VeiledOperationException.translated("error.veiled.map.stale_while_inspecting");
                    }
                    if (!canModifyEditorWorld(player)) {
                        throw VeiledOperationException.translated("error.veiled.map.editor_world_required");
                    }
                    return topology;
                });
    }

    public List<String> acousticDistanceDiagnostics(ServerPlayer speaker, ServerPlayer listener) {
        return AcousticDiagnostics.distance(this, speaker, listener);
    }

    public List<String> voiceRoutingDiagnostics() {
        return AcousticDiagnostics.voiceRouting();
    }

    public void selectMap(String id) {
        configuration.selectMap(id);
    }

    public void selectMap(String id, boolean clearOverrides) {
        configuration.selectMap(id, clearOverrides);
    }

    public MatchSetupView matchSetupView() {
        return configuration.matchSetupView();
    }

    public void applyPreset(String id, int targetPlayerCount) {
        configuration.applyPreset(id, targetPlayerCount);
    }

    public void applyPreset(String id) {
        configuration.applyPreset(id);
    }

    public void reloadConfig() {
        configuration.reloadConfig();
    }

    public void saveConfig() {
        configuration.saveConfig();
    }

    public MapRepository maps() {
        return maps;
    }

    public MapAdministrationService mapAdmin() {
        return mapAdmin;
    }

    public boolean canReloadMaps() {
        return mapOperations.canReloadMaps();
    }

    public boolean hasUsableMapWorld(MapDefinition map) {
        return mapOperations.hasUsableMapWorld(map);
    }

    public boolean canOpenMapEditor(MapDefinition map) {
        return mapOperations.canOpenMapEditor(map);
    }

    public boolean hasDeferredMapCleanup() {
        return mapOperations.hasDeferredMapCleanup();
    }

    /**
     * Mirrors the cases that forceNightProgress accepts, so callers can check first instead of
     * catching its errors.
     */
    public boolean canForceNightProgress() {
        GameSession active = session();
        return active != null && switch (active.phase()) {
            case NIGHT_SELECTION -> true;
            case NIGHT_RESOLUTION -> active.prompts().hasPending();
            default -> false;
        };
    }

    public boolean hasRolesToEnable() {
        return configuration.hasRolesToEnable();
    }

    public boolean hasRolesToDisable() {
        return configuration.hasRolesToDisable();
    }

    public boolean hasGameOverrides() {
        return configuration.hasGameOverrides();
    }

    public MapCompatibilityReport analyzeMap(MapDefinition map, int playerCount) {
        return configuration.analyzeMap(map, playerCount);
    }

    public GameConfig effectiveGameConfig() {
        return configuration.effectiveGameConfig();
    }

    public GameSettingsView gameSettingsView() {
        return configuration.gameSettingsView();
    }

    public void setGameOverride(GameSettingKey key, String raw) {
        configuration.setGameOverride(key, raw);
    }

    public void setGameOverride(String id, String raw) {
        configuration.setGameOverride(id, raw);
    }

    public void applyGameOverrideChanges(List<GameSettingOverrideChange> changes) {
        configuration.applyGameOverrideChanges(changes);
    }

    public void applyGameSettingChanges(List<ApplyGameSettingOverridesPayload.Change> changes) {
        configuration.applyGameSettingChanges(changes);
    }

    public void clearGameOverride(GameSettingKey key) {
        configuration.clearGameOverride(key);
    }

    public void clearGameOverride(String id) {
        configuration.clearGameOverride(id);
    }

    public void clearGameOverrides() {
        configuration.clearGameOverrides();
    }

    public void setMapGameDefault(ServerPlayer admin, GameSettingKey key, String raw) {
        mapOperations.setMapGameDefault(admin, key, raw);
    }

    public void setMapGameDefault(ServerPlayer admin, String id, String raw) {
        mapOperations.setMapGameDefault(admin, id, raw);
    }

    public void applyMapGameDefaults(ServerPlayer admin, Map<GameSettingKey, String> changes) {
        mapOperations.applyMapGameDefaults(admin, changes);
    }

    public PlayerPersistenceAnchor permanentPersistenceAnchor() {
        return PlayerPersistenceAnchor.from(worldHost.lobby());
    }

    public void openMapEditor(ServerPlayer editor, String mapId) {
        mapOperations.openMapEditor(editor, mapId);
    }

    public void migrateLegacyMap(ServerPlayer administrator, String mapId) {
        mapOperations.migrateLegacyMap(administrator, mapId);
    }

    public void createMapEditor(ServerPlayer editor, String mapId, double radius) {
        mapOperations.createMapEditor(editor, mapId, radius);
    }

    public void importMapEditor(ServerPlayer editor, String mapId, String directory, double radius) {
        mapOperations.importMapEditor(editor, mapId, directory, radius);
    }

    public void cloneMapEditor(ServerPlayer editor, String mapId, String dimension, double radius) {
        mapOperations.cloneMapEditor(editor, mapId, dimension, radius);
    }

    public void forkMap(ServerPlayer editor, String sourceId, String targetId) {
        mapOperations.forkMap(editor, sourceId, targetId);
    }

    public CompletableFuture<Void> saveMapEditor(ServerPlayer editor) {
        return mapOperations.saveMapEditor(editor);
    }

    public CompletableFuture<Void> saveAndExitMapEditor(ServerPlayer editor) {
        return mapOperations.saveAndExitMapEditor(editor);
    }

    public void cancelMapEditor(ServerPlayer editor) {
        mapOperations.cancelMapEditor(editor);
    }

    public CompletableFuture<Void> saveMapDraft(ServerPlayer editor) {
        return mapOperations.saveMapDraft(editor);
    }

    public CompletableFuture<Void> saveDraftAndExitMapEditor(ServerPlayer editor) {
        return mapOperations.saveDraftAndExitMapEditor(editor);
    }

    public void exitMapEditor(ServerPlayer editor) {
        mapOperations.exitMapEditor(editor);
    }

    public int cleanupMapRuntimes() {
        return mapOperations.cleanupMapRuntimes();
    }

    public boolean restrictedPlayer(ServerPlayer player) {
        return connections.restrictedPlayer(player);
    }

    public void reloadMaps() {
        mapOperations.reloadMaps();
    }

    public boolean canDeleteMapNow() {
        return mapOperations.canDeleteMapNow();
    }

    public void deleteMap(String id) {
        mapOperations.deleteMap(id);
    }

    public void gotoMap(UUID playerId, String id) {
        previews.gotoMap(playerId, id);
    }

    public void nominate(UUID matchId, UUID nominator, UUID nominee) {
        requireSession(matchId).nominate(nominator, nominee);
    }

    public void callEarlyEnd(UUID matchId, UUID caller) {
        requireSession(matchId).callEarlyEnd(caller);
    }

    public void selectAbility(UUID matchId, UUID actor, UUID abilityInstance,
                              AbilityTarget target) {
        requireSession(matchId).selectAbility(actor, abilityInstance, target);
    }

    public void clearAbilityDecision(UUID matchId, UUID actor, UUID abilityInstance) {
        requireSession(matchId).clearNightDecision(actor, abilityInstance);
    }

    public void passAbility(UUID matchId, UUID actor, UUID abilityInstance) {
        requireSession(matchId).passAbility(actor, abilityInstance);
    }

    public void answerPrompt(UUID matchId, UUID player, UUID prompt,
                             AbilityTarget target) {
        requireSession(matchId).answerPrompt(player, prompt, target);
    }

    public void skipPrompt(UUID matchId, UUID player, UUID prompt) {
        requireSession(matchId).skipPrompt(player, prompt);
    }

    public void skipPhase() {
        requireSession().skipPhase();
    }

    /**
     * During selection the selection is closed at once. During resolution, pending prompts are
     * resolved according to their policy, and an error is raised if there are none or none could
     * be forced. Views are re-published only after an accepted case.
     */
    public void forceNightProgress() {
        GameSession active = requireSession();
        switch (active.phase()) {
            case NIGHT_SELECTION -> active.forceCloseNightSelection();
            case NIGHT_RESOLUTION -> {
                if (!active.prompts().hasPending()) {
                    throw VeiledOperationException.translated(
                            "error.veiled.game.night_not_awaiting_prompt");
                }
                int forced = active.prompts().forceResolveAccordingToPolicy();
                if (forced == 0) {
                    throw VeiledOperationException.translated(
                            "error.veiled.game.prompt_recovery_requires_choice");
                }
                active.audit("admin_force_night_prompts", Integer.toString(forced));
            }
            default -> throw VeiledOperationException.translated(
                    "error.veiled.game.not_waiting_for_night_input");
        }
        active.views().publishAll();
    }

    /**
     * Allowed only during night selection. Forced individual decisions and collective actions are
     * added into one count for the audit entry. Example: 2 decisions plus 1 collective action is
     * audited as ":decisions=3".
     */
    public void forceNightPlayer(UUID playerId) {
        GameSession active = requireSession();
        if (active.phase() != MatchPhase.NIGHT_SELECTION) {
            throw VeiledOperationException.translated(
                    "error.veiled.game.not_waiting_for_night_input");
        }
        int forced = active.actions().forceResolveNightDecisions(playerId);
        forced += active.collectiveNightActions().forceResolveUnresolved(playerId);
        active.audit("admin_force_night_player", playerId + ":decisions=" + forced);
        active.views().publishAll();
    }

    GameSession requireSession() {
        GameSession active = session();
        if (active == null) throw new GameRuleException("NO_ACTIVE_GAME");
        return active;
    }

    /**
     * Rejects requests carrying the id of a finished or different match with STALE_MATCH, so late
     * client packets cannot act on the current match.
     */
    GameSession requireSession(UUID matchId) {
        GameSession active = requireSession();
        if (!active.matchId().value().equals(matchId)) throw new GameRuleException("STALE_MATCH");
        return active;
    }

    /**
     * Voice is resynchronized for any online player. An observer then gets the observer resync
     * only and the method returns; otherwise the session views are resynchronized, even when the
     * player is offline.
     */
    public void resynchronize(UUID playerId) {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player != null) voice.synchronize(player);
        if (player != null && observers.observing(playerId)) {
            observerCoordinator.resynchronize(player);
            return;
        }
        if (session() != null) session().views().resynchronize(playerId);
    }

    public void finishSession(GameSession finished) {
        shutdown.finishSession(finished);
    }

    public GameStartCheck checkStart() {
        return startup.checkStart();
    }

    public List<String> startErrors() {
        return startup.startErrors();
    }

    /**
     * Reports the first reason waiting is blocked: an active match, then a loading match map, then
     * the failed-start cleanup, which is the only remaining cause once the first two are ruled
     * out.
     */
    void requireWaiting() {
        if (isWaitingOperational()) return;
        if (session() != null) {
            throw new GameRuleException("WAITING_STATE_REQUIRED");
        }
        if (startup.pendingMatchStart != null) {
            throw VeiledOperationException.translated("error.veiled.map.match_map_still_loading");
        }
        throw VeiledOperationException.translated(
                "error.veiled.match.cleanup_pending",
                failedStartCleanupStatus().orElseThrow().runtimeId());
    }

    public Optional<FailedStartCleanupStatus> failedStartCleanupStatus() {
        return shutdown.failedStartCleanupStatus();
    }

    public List<AncillaryCleanupStatus> ancillaryCleanupStatuses() {
        return shutdown.ancillaryCleanupStatuses();
    }

    public boolean hasPendingCleanup() {
        return shutdown.hasPendingCleanup();
    }

    public int retryCleanupNow() {
        return shutdown.retryCleanupNow();
    }

    public boolean stopGame() {
        return shutdown.stopGame();
    }

    void runNextTickTasks() {
        nextTick.runScheduled(server);
    }

    int queuedNextTickTasks() {
        return nextTick.size();
    }

    /**
     * The finally block restores the locator policy, stops voice and world hosting, clears voice
     * routing and drops queued tasks even if match shutdown throws.
     */
    public void shutdown() {
        try {
            shutdown.shutdown();
        } finally {
            locatorPolicy.restore();
            voice.shutdown();
            worldHost.shutdown();
            VeiledVoiceRouting.clear();
            int discarded = nextTick.clear(server);
            if (discarded != 0) {
                Veiled.LOGGER.warn(
                        "Discarded {} Veiled next-tick task(s) during server shutdown",
                        discarded);
            }
        }
    }

    public ResourceKey<Level> lobbyDimension() {
        return worldHost.lobby().level().dimension();
    }

    public boolean hasMapPreview(UUID playerId) {
        return previews.hasMapPreview(playerId);
    }

    public void exitMapPreview(UUID playerId) {
        previews.exitMapPreview(playerId);
    }

    public void queuePlayerInitialization(ServerPlayer player) {
        connections.queuePlayerInitialization(player);
    }

    /**
     * Removing the cached access first means the player gets a fresh access payload after
     * reconnecting, because the next comparison sees no earlier entry.
     */
    public void onDisconnectEvent(ServerPlayer player) {
        lobbySetupAccess.remove(player.getUUID());
        observerCoordinator.disconnected(player);
        connections.onDisconnectEvent(player);
    }
}
