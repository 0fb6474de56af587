/*
 * Acts as the server-side hub for match, waiting-room, map and world services: the constructor
 * copies ready-made owners from four composition groups, and most methods either expose one of
 * them or delegate to it. Game state comes from whether the match access reports a session. While
 * a match runs, item-commit faults and pause release are checked against that session. Hosted-map
 * requests go through only when a hosted context exists, and the constructor requires the context
 * and the hosted map service to be present together. Player disconnects and replacements reach
 * every per-player subsystem in a fixed order. Shutdown runs as one or more passes on the server
 * thread that share a single deadline and cleanup owner, and dependent drains are ordered by the
 * outcomes of earlier steps.
 */
package net.dornerex.veiled.server;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.config.model.WaitingRosterConfigurationEditor;
import net.dornerex.veiled.config.presets.MatchPresetRepository;
import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.role.roster.search.RosterAllocator;
import net.dornerex.veiled.game.content.role.roster.search.RosterAnalysisService;
import net.dornerex.veiled.game.content.role.roster.search.RosterConfigurationValidator;
import net.dornerex.veiled.game.content.role.roster.search.RosterPlanner;
import net.dornerex.veiled.game.content.role.synergy.RoleSynergyValidator;
import net.dornerex.veiled.game.items.item.transaction.ItemCommitFailureException;
import net.dornerex.veiled.game.mechanics.meeting.HandStateService;
import net.dornerex.veiled.game.mechanics.resolution.ResolutionStatus;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.GameState;
import net.dornerex.veiled.game.session.state.MatchId;
import net.dornerex.veiled.hosting.catalogue.release.InstalledMapSelection;
import net.dornerex.veiled.hosting.protocol.lan.LanListing;
import net.dornerex.veiled.infrastructure.acoustic.storage.AcousticArtifactStore;
import net.dornerex.veiled.infrastructure.voice.VoicePolicyService;
import net.dornerex.veiled.infrastructure.world.WorldHost;
import net.dornerex.veiled.infrastructure.world.template.WorldTemplateStore;
import net.dornerex.veiled.map.authoring.MapAdministrationService;
import net.dornerex.veiled.map.persistence.MapDeletionTransactionStore;
import net.dornerex.veiled.map.persistence.MapRepository;
import net.dornerex.veiled.map.persistence.MapSaveRecovery;
import net.dornerex.veiled.map.persistence.MapSaveTransactionStore;
import net.dornerex.veiled.map.persistence.MapStorageCoordinator;
import net.dornerex.veiled.map.persistence.PanoramaStore;
import net.dornerex.veiled.map.runtime.EditorRuntimeRegistry;
import net.dornerex.veiled.map.runtime.MapEditorWorldController;
import net.dornerex.veiled.network.payload.setup.map.HostedMapProgressPayload;
import net.dornerex.veiled.network.payload.setup.map.SelectHostedMapPayload;
import net.dornerex.veiled.network.payload.setup.map.SelectionLedgerPayload;
import net.dornerex.veiled.server.admin.NextMatchRoleAdministration;
import net.dornerex.veiled.server.audience.MatchAudienceService;
import net.dornerex.veiled.server.connection.network.ParticipantNetworkRuntime;
import net.dornerex.veiled.server.diagnostic.ServerDiagnostics;
import net.dornerex.veiled.server.hosting.HostedServerContext;
import net.dornerex.veiled.server.hosting.lan.ServerLanListingProjection;
import net.dornerex.veiled.server.hosting.map.HostedMapService;
import net.dornerex.veiled.server.item.physical.MatchThrowService;
import net.dornerex.veiled.server.lifecycle.DetachedStorageDrain;
import net.dornerex.veiled.server.lifecycle.DrainOutcome;
import net.dornerex.veiled.server.lifecycle.MatchRuntimeOwner;
import net.dornerex.veiled.server.lifecycle.ServerOperationalSupervisor;
import net.dornerex.veiled.server.lifecycle.ServerShutdown;
import net.dornerex.veiled.server.lifecycle.ServerShutdownCompletion;
import net.dornerex.veiled.server.lifecycle.ShutdownDeadline;
import net.dornerex.veiled.server.lifecycle.WaitingAccess;
import net.dornerex.veiled.server.lobby.LobbyReleaseAdministration;
import net.dornerex.veiled.server.lobby.LobbyReleaseStore;
import net.dornerex.veiled.server.lobby.PublicLobbyCoordinator;
import net.dornerex.veiled.server.lobby.bootstrap.PrimaryLobbyBootstrap;
import net.dornerex.veiled.server.match.GameSessionFactory;
import net.dornerex.veiled.server.match.MatchActionAdmission;
import net.dornerex.veiled.server.match.MatchAdministrationServices;
import net.dornerex.veiled.server.match.MatchBoundaryProjector;
import net.dornerex.veiled.server.match.MatchLocatorPolicy;
import net.dornerex.veiled.server.match.MatchPortalOperations;
import net.dornerex.veiled.server.observer.ObserverCoordinator;
import net.dornerex.veiled.server.observer.ObserverInteractionServices;
import net.dornerex.veiled.server.presentation.CommandVisibilitySynchronizer;
import net.dornerex.veiled.server.presentation.LobbySetupAccessPublisher;
import net.dornerex.veiled.server.presentation.MatchClientLifecyclePublisher;
import net.dornerex.veiled.server.presentation.MatchPacketSender;
import net.dornerex.veiled.server.presentation.PlayerVisibilityService;
import net.dornerex.veiled.server.recap.ServerRecapDelivery;
import net.dornerex.veiled.server.runtime.AssetSendScheduler;
import net.dornerex.veiled.server.runtime.LobbyRuntimeAccess;
import net.dornerex.veiled.server.runtime.MapPackageExportService;
import net.dornerex.veiled.server.runtime.MapRecoveryCoordinator;
import net.dornerex.veiled.server.runtime.MatchMapSourceAccess;
import net.dornerex.veiled.server.runtime.PlayerWorldAccess;
import net.dornerex.veiled.server.runtime.RuntimeDiagnostics;
import net.dornerex.veiled.server.runtime.ServerNextTickQueue;
import net.dornerex.veiled.server.setup.WaitingRoster;
import net.dornerex.veiled.server.setup.WaitingRosterStore;
import net.dornerex.veiled.server.spatial.PlayerSceneTransitionService;
import net.dornerex.veiled.server.spatial.PlayerSpatialContexts;
import net.dornerex.veiled.server.spatial.SpatialBoundaryService;
import net.dornerex.veiled.server.spatial.VoiceRoutingRegistry;
import net.dornerex.veiled.tutorial.TutorialOrchestrator;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Most fields are set once in the constructor from the composition groups. The shutdown fields are
 * filled lazily by the first shutdown pass and then reused by later passes.
 */
public final class GameManager {

    /**
     * Runs its scheduled work through runNextTickTasks. Shutdown clears it only when every cleanup
     * step recorded so far has settled.
     */
    private ServerNextTickQueue nextTick;

    /**
     * Holds the active and pending match runtimes and the id of the faulted match. The boundary
     * projector reads the active runtime first and falls back to the pending one.
     */
    MatchRuntimeOwner matchRuntime;

    /**
     * Answers the session, health, input, level and termination questions that the match-facing
     * methods below pass straight through.
     */
    MatchRuntimeOwner.Access matchAccess;

    private WaitingAccess waitingAccess;

    MatchStartupCoordinator startup;

    private MatchPortalOperations matchPortals;

    MatchShutdownCoordinator shutdown;

    private MatchActionAdmission matchActions;

    WaitingConfigurationCoordinator configuration;

    WaitingRoomCoordinator roomPresence;

    WaitingVoiceService waitingVoice;

    private PublishedCartographyService publishedCartography;

    private SetupApplicationService setupApplications;

    private SetupAvailabilityService setupAccess;

    PlayerConnectionCoordinator connections;

    MapPreviewCoordinator previews;

    MapOperationsCoordinator mapOperations;

    /**
     * Shutdown refuses to run unless the caller is on this server's own thread.
     */
    final MinecraftServer server;

    private ServerRecapDelivery recaps;

    private ServerDiagnostics diagnostics;

    private RuntimeDiagnostics runtimeDiagnostics;

    final MatchLocatorPolicy locatorPolicy;

    private final MatchAudienceService observers;

    private final PlayerVisibilityService visibility;

    ObserverCoordinator observerCoordinator;

    private ObserverInteractionServices observerInteractions;

    PlayerTabPresentationService tabs;

    final HandStateService hands;

    private final MatchThrowService itemThrows;

    VoicePolicyService voice;

    WaitingRosterStore waitingRosterStore;

    /**
     * Null on a server without installed sources. The constructor pairs it with hostedMaps, so the
     * two are null together.
     */
    private final HostedServerContext hostedContext;

    /**
     * Null on a server that is not hosted, so each delegate below checks it before use.
     */
    HostedMapService hostedMaps;

    private PanoramaStore panoramas;

    private PanoramaService panoramaService;

    private AssetSendScheduler assetSendScheduler;

    private MapPackageExportService packageExports;

    private final ServerLanListingProjection lanListing;

    /**
     * Notified when a player declines automatic observation, is replaced, or disconnects.
     */
    PrivateMatchObserverPlacement<ServerPlayer> automaticObservers;

    /**
     * Supplied by the server owners rather than created here, so other holders of the same flag
     * see it turn true on the first shutdown pass.
     */
    private final AtomicBoolean stopping;

    WaitingRoster waitingRoster;

    MapRepository maps;

    private MatchMapSourceAccess matchMapSources;

    MapAdministrationService mapAdmin;

    MapEditorWorldController editorWorlds;

    EditorRuntimeRegistry editorRuntimes;

    private EditorAcousticOperations editorAcoustics;

    private PlayerWorldAccess worldAccess;

    private LobbyRuntimeAccess lobbyAccess;

    WorldHost worldHost;

    private PublicLobbyCoordinator publicLobby;

    private final TutorialOrchestrator tutorials;

    private LobbyReleaseStore lobbyReleases;

    private LobbyReleaseAdministration lobbyReleaseAdministration;

    private Path worldConfigPath;

    private final PlayerSpatialContexts spatialContexts;

    private PlayerSceneTransitionService scenes;

    private final SpatialBoundaryService boundaries;

    WorldTemplateStore templateStore;

    AcousticArtifactStore acousticArtifacts;

    GameSessionFactory sessions;

    ContentCatalog content;

    RosterAllocator rosterAllocator;

    RosterPlanner rosterPlanner;

    RosterConfigurationValidator rosterConfigurationValidator;

    RosterAnalysisService rosterAnalysis;

    RoleSynergyValidator roleSynergyValidator;

    WaitingRosterConfigurationEditor rosterEditor;

    MatchPresetRepository matchPresets;

    private LobbySetupAccessPublisher lobbySetupAccess;

    private ServerOperationalSupervisor supervisor;

    private MatchAdministrationServices matchAdministration;

    private final CommandVisibilitySynchronizer commandVisibility;

    private MatchClientLifecyclePublisher lifecycle;

    /**
     * Can be swapped at runtime. The routed sender only forwards through whatever this reference
     * holds.
     */
    final AtomicReference<MatchPacketSender> packetSender;

    /**
     * Built by packetRouter-style forwarding, so callers can keep this one instance while the
     * target sender changes.
     */
    final MatchPacketSender routedPacketSender;

    private NextMatchRoleAdministration nextMatchRoles;

    private MapSaveRecovery recovery;

    MapStorageCoordinator mapStorage;

    MapDeletionTransactionStore deletionTransactions;

    MapSaveTransactionStore mapSaveTransactions;

    MapRecoveryCoordinator mapRecovery;

    private final ParticipantNetworkRuntime participantNetwork;

    private UpcomingMatchCartography lobbyCartography;

    private SpatialAssetRequests spatialAssets;

    /**
     * Created on the first shutdown pass and reused by every later pass, so all passes report
     * through one cleanup owner.
     */
    private ServerShutdown shutdownOwner;

    /**
     * Fixed on the first pass from the world host's shutdown budget. Later passes keep counting
     * against the same budget instead of starting a new one.
     */
    private ShutdownDeadline shutdownDeadline;

    /**
     * Stays null until finishShutdown runs. After that it is returned unchanged by every later
     * call.
     */
    private ServerShutdownCompletion shutdownCompletion;

    /**
     * Set inside the waiting configuration admission step. The waiting configuration storage drain
     * then awaits and joins it.
     */
    private CompletableFuture<Void> configurationDrain;

    /**
     * Set only when the public lobby drain is handed off instead of awaited. Once set, it
     * suppresses the primary lobby installer stage and decides the future that advanceShutdown
     * returns.
     */
    private DetachedStorageDrain detachedLobby;

    public MatchStartupCoordinator startup() {
        return startup;
    }

    public MatchPortalOperations matchPortals() {
        return matchPortals;
    }

    public MatchShutdownCoordinator shutdownCoordinator() {
        return shutdown;
    }

    public MatchActionAdmission matchActions() {
        return matchActions;
    }

    public WaitingConfigurationCoordinator configuration() {
        return configuration;
    }

    public WaitingRoomCoordinator roomPresence() {
        return roomPresence;
    }

    public PublishedCartographyService publishedCartography() {
        return publishedCartography;
    }

    /**
     * Dereferences hostedMaps without a null check, so calling this on a server that is not hosted
     * throws a NullPointerException.
     */
    InstalledMapSelection hostedSelection() {
        return hostedMaps.snapshot().selection();
    }

    /**
     * A null API is ignored, which leaves the waiting voice service unbound.
     */
    public void bindWaitingVoice(final VoicechatServerApi api) {

        if (api != null) {

            waitingVoice.bind(api);
        }
    }

    public SetupApplicationService setupApplications() {
        return setupApplications;
    }

    public SetupAvailabilityService setupAccess() {
        return setupAccess;
    }

    public PlayerConnectionCoordinator connections() {
        return connections;
    }

    public MapPreviewCoordinator previews() {
        return previews;
    }

    public ServerRecapDelivery recaps() {
        return recaps;
    }

    public RuntimeDiagnostics runtimeDiagnostics() {
        return runtimeDiagnostics;
    }

    public ObserverInteractionServices observerInteractions() {
        return observerInteractions;
    }

    public ObserverCoordinator observerLifecycle() {
        return observerCoordinator;
    }

    public AssetSendScheduler assetSendScheduler() {
        return assetSendScheduler;
    }

    public PanoramaService panoramaService() {
        return panoramaService;
    }

    /**
     * Passes mapOperations.canReloadMaps as a method reference rather than its current result, so
     * the export service decides when to evaluate it.
     */
    public CompletableFuture<Path> exportMap(final String id) {
        return packageExports.export(id, mapOperations::canReloadMaps);
    }

    public LanListing lanListing() {
        return lanListing.snapshot();
    }

    public void publishLanListing() {
        lanListing.publish();
    }

    public MatchMapSourceAccess matchMapSources() {
        return matchMapSources;
    }

    public PlayerWorldAccess worldAccess() {
        return worldAccess;
    }

    public LobbyRuntimeAccess lobbyAccess() {
        return lobbyAccess;
    }

    public EditorAcousticOperations editorAcoustics() {
        return editorAcoustics;
    }

    public LobbyReleaseAdministration lobbyReleaseAdministration() {
        return lobbyReleaseAdministration;
    }

    /**
     * A player qualifies only when all three checks fail. For example, a player with no map
     * session and no preview, but whose tutorial blocks admission, gets false.
     */
    public boolean eligibleForNextMatch(final UUID player) {
        return !mapAdmin.hasActiveSession(player) && !previews.hasMapPreview(player)
                && !tutorials.blocksAdmission(player);
    }

    public TutorialOrchestrator tutorials() {
        return tutorials;
    }

    public PlayerSpatialContexts spatialContexts() {
        return spatialContexts;
    }

    public SpatialBoundaryService boundaries() {
        return boundaries;
    }

    public PublicLobbyCoordinator publicLobby() {
        return publicLobby;
    }

    public PlayerSceneTransitionService scenes() {
        return scenes;
    }

    LobbyReleaseStore lobbyReleases() {
        return lobbyReleases;
    }

    public record FailedStartCleanupStatus(
            MatchId matchId,
            String runtimeId,
            int failures,
            long queuedTicks,
            long nextRetryTicks,
            String lastFailure) {}

    public record AncillaryCleanupStatus(
            MatchId matchId,
            int failures,
            long queuedTicks,
            long nextRetryTicks,
            List<String> pendingSteps,
            String lastFailure) {}

    public MatchAdministrationServices matchAdministration() {
        return matchAdministration;
    }

    public MatchClientLifecyclePublisher lifecycle() {
        return lifecycle;
    }

    /**
     * The lambda reads the reference on every send, so setting a new sender redirects all later
     * packets. If the reference holds null at send time, the call throws a NullPointerException.
     */
    static MatchPacketSender packetRouter(final AtomicReference<MatchPacketSender> sender) {
        return (player, payload) -> sender.get().send(player, payload);
    }

    public NextMatchRoleAdministration nextMatchRoles() {
        return nextMatchRoles;
    }

    /**
     * Does nothing on a server that is not hosted.
     */
    void startHostedAdvertisement() {

        if (hostedMaps != null) {

            hostedMaps.start();
        }
    }

    /**
     * Because the constructor pairs the two, true here also means hostedMaps is non-null.
     */
    public boolean installedSources() {
        return hostedContext != null;
    }

    /**
     * Discovery requests are dropped silently when no hosted map service exists. The refresh,
     * select and cancel delegates below behave the same way.
     */
    public void discoverHostedMapLedger(
            final ServerPlayer actor,
            final SelectionLedgerPayload.Discover request) {

        if (hostedMaps != null) {

            hostedMaps.discover(actor, request);
        }
    }

    public void refreshHostedMapLedger(
            final ServerPlayer actor,
            final SelectionLedgerPayload.Refresh request) {

        if (hostedMaps != null) {

            hostedMaps.refresh(actor, request);
        }
    }

    public void selectHostedMap(
            final ServerPlayer actor, final SelectHostedMapPayload command) {

        if (hostedMaps != null) {

            hostedMaps.select(actor, command);
        }
    }

    public void cancelHostedMap(
            final ServerPlayer actor,
            final HostedMapProgressPayload.Cancel command) {

        if (hostedMaps != null) {

            hostedMaps.cancel(actor, command);
        }
    }

    /**
     * A server without installed sources never restricts. A hosted server restricts any player
     * whose room presence is not active.
     */
    public boolean privateWaitingRestricted(final ServerPlayer player) {
        return installedSources() && !roomPresence.active(player.getUUID());
    }

    /**
     * Reads hostedContext directly, so it throws a NullPointerException when no installed sources
     * exist.
     */
    UUID hostedOwner() {
        return hostedContext.owner();
    }

    boolean stopping() {
        return stopping.get();
    }

    public UUID roomEpoch() {
        return roomPresence.epoch();
    }

    /**
     * Setup applications are told first, then the configuration coordinator.
     */
    void setupDisconnected(final UUID player) {
        setupApplications.disconnected(player);
        configuration.disconnected(player);
    }

    UUID lastReferenceMatchId() {
        return configuration.lastReferenceMatchId();
    }

    /**
     * Installed packages are refused outright. Otherwise, the package export service must also
     * confirm it is idle before editing can go ahead.
     */
    void requireEditableSources() {

        if (installedSources()) {
            throw new IllegalStateException("Installed packages cannot be edited or deleted");
        }

        packageExports.requireIdle();
    }

    /**
     * The constructor only wires existing owners. It creates nothing except the spatial boundary
     * service, whose projector needs the match runtime captured here.
     */
    GameManager(
            final GameManagerComposition.ServerOwners serverOwners,
            final GameManagerComposition.MatchOwners matchOwners,
            final GameManagerComposition.RoomOwners roomOwners,
            final GameManagerComposition.WorldOwners worldOwners) {

        // Each group is required before any of its accessors are called, so a null group fails
        // with a NullPointerException here and not partway through wiring.
        Objects.requireNonNull(serverOwners);
        Objects.requireNonNull(matchOwners);
        Objects.requireNonNull(roomOwners);
        Objects.requireNonNull(worldOwners);

        // Parsed as (context == null) != (maps == null), so it throws when exactly one of the two
        // is null. For example, a hosted context with no map service is rejected, while both null
        // or both present are accepted.
        if (serverOwners.hostedContext() == null != (roomOwners.hostedMaps() == null)) {
            throw new IllegalArgumentException("Hosted context and map owner must be present together");
        }

        server = serverOwners.server();
        hostedContext = serverOwners.hostedContext();
        stopping = serverOwners.stopping();
        packetSender = serverOwners.packetSender();
        routedPacketSender = serverOwners.routedPacketSender();
        nextTick = serverOwners.nextTick();
        diagnostics = serverOwners.diagnostics();
        runtimeDiagnostics = serverOwners.runtimeDiagnostics();
        supervisor = serverOwners.supervisor();
        participantNetwork = serverOwners.participantNetwork();
        commandVisibility = serverOwners.commandVisibility();
        spatialContexts = serverOwners.spatialContexts();
        spatialAssets = serverOwners.spatialAssets();
        assetSendScheduler = serverOwners.assetSendScheduler();

        matchRuntime = matchOwners.matchRuntime();

        // The lambda captures this local instead of the non-final field, which pins the projector
        // to the runtime owner present at construction.
        final var matches = matchRuntime;
        // The projector's session supplier returns the active session when a match is active,
        // otherwise the pending session, and null when neither exists.
        boundaries = new SpatialBoundaryService(
                server,
                spatialContexts,
                new MatchBoundaryProjector(
                        server,
                        () -> {
                            if (matches.active() != null) {
                                return matches.active().session();
                            }
                            return matches.pending() == null ? null : matches.pending().session();
                        },
                        worldOwners.publicLobby(),
                        worldOwners.scenes(),
                        matchOwners.observers(),
                        worldOwners.editorRuntimes()));

        matchAccess = matchOwners.matchAccess();

        startup = matchOwners.startup();

        matchPortals = matchOwners.matchPortals();

        shutdown = matchOwners.shutdown();

        matchActions = matchOwners.matchActions();

        locatorPolicy = matchOwners.locatorPolicy();

        observers = matchOwners.observers();

        visibility = matchOwners.visibility();

        observerCoordinator = matchOwners.observerCoordinator();

        observerInteractions = matchOwners.observerInteractions();

        tabs = matchOwners.tabs();

        hands = matchOwners.hands();

        itemThrows = matchOwners.itemThrows();

        voice = matchOwners.voice();

        sessions = matchOwners.sessions();

        recaps = matchOwners.recaps();

        matchAdministration = matchOwners.matchAdministration();

        configuration = roomOwners.configuration();

        roomPresence = roomOwners.roomPresence();

        waitingVoice = roomOwners.waitingVoice();

        publishedCartography = roomOwners.publishedCartography();

        setupApplications = roomOwners.setupApplications();

        setupAccess = roomOwners.setupAccess();

        connections = roomOwners.connections();

        previews = roomOwners.previews();

        mapOperations = roomOwners.mapOperations();

        automaticObservers = roomOwners.automaticObservers();

        waitingRoster = roomOwners.waitingRoster();

        waitingRosterStore = roomOwners.waitingRosterStore();

        hostedMaps = roomOwners.hostedMaps();

        content = roomOwners.content();

        rosterAllocator = roomOwners.rosterAllocator();

        rosterPlanner = roomOwners.rosterPlanner();

        rosterConfigurationValidator = roomOwners.rosterConfigurationValidator();

        rosterAnalysis = roomOwners.rosterAnalysis();

        roleSynergyValidator = roomOwners.roleSynergyValidator();

        rosterEditor = roomOwners.rosterEditor();

        matchPresets = roomOwners.matchPresets();

        lobbySetupAccess = roomOwners.lobbySetupAccess();

        lifecycle = roomOwners.lifecycle();

        nextMatchRoles = roomOwners.nextMatchRoles();

        lobbyCartography = roomOwners.lobbyCartography();

        waitingAccess = roomOwners.waitingAccess();

        maps = worldOwners.maps();

        matchMapSources = worldOwners.matchMapSources();

        mapAdmin = worldOwners.mapAdmin();

        editorWorlds = worldOwners.editorWorlds();

        editorRuntimes = worldOwners.editorRuntimes();

        editorAcoustics = worldOwners.editorAcoustics();

        worldAccess = worldOwners.worldAccess();

        lobbyAccess = worldOwners.lobbyAccess();

        worldHost = worldOwners.worldHost();

        publicLobby = worldOwners.publicLobby();

        lobbyReleases = worldOwners.lobbyReleases();

        lobbyReleaseAdministration = worldOwners.lobbyReleaseAdministration();

        worldConfigPath = worldOwners.worldConfigPath();

        tutorials = worldOwners.tutorials();

        scenes = worldOwners.scenes();

        templateStore = worldOwners.templateStore();

        acousticArtifacts = worldOwners.acousticArtifacts();

        panoramas = worldOwners.panoramas();

        panoramaService = worldOwners.panoramaService();

        packageExports = worldOwners.packageExports();

        lanListing = worldOwners.lanListing();

        recovery = worldOwners.recovery();

        mapStorage = worldOwners.mapStorage();

        deletionTransactions = worldOwners.deletionTransactions();

        mapSaveTransactions = worldOwners.mapSaveTransactions();

        mapRecovery = worldOwners.mapRecovery();
    }

    public ParticipantNetworkRuntime participantNetwork() {
        return participantNetwork;
    }

    /**
     * Each server tick runs the supervisor before the tutorial orchestrator.
     */
    public void tick() {

        supervisor.tick();

        tutorials.tick();
    }

    public MatchAudienceService observers() {
        return observers;
    }

    public PlayerVisibilityService visibility() {
        return visibility;
    }

    public boolean isActiveMatchLevel(final Level level) {
        return matchAccess.activeLevel(level);
    }

    public HandStateService hands() {
        return hands;
    }

    public MatchThrowService itemThrows() {
        return itemThrows;
    }

    public VoicePolicyService voice() {
        return voice;
    }

    /**
     * Any session reported by the match access counts as PLAYING, and no session means WAITING.
     */
    public GameState state() {
        return session() == null ? GameState.WAITING : GameState.PLAYING;
    }

    public GameSession session() {
        return matchAccess.session();
    }

    /**
     * A fault is ignored for a stale or null session. It is marked and logged only once per match
     * id, so a second failure in the same match returns early without logging.
     */
    public void recordItemCommitFault(final GameSession expected, final ItemCommitFailureException failure) {

        if (expected == null || session() != expected) {
            return;
        }

        // The raw id value is compared, because that is the form the match runtime stores for the
        // faulted match.
        final var matchId = expected.matchId().value();
        if (matchId.equals(matchRuntime.faultedMatchId())) {
            return;
        }

        matchRuntime.markFaulted(matchId, "Item commit failed");
        Veiled.LOGGER.error("Authoritative item commit failed", failure);
    }

    /**
     * Mutation permission currently applies exactly the same check as match health.
     */
    public boolean matchMutationsAllowed(final GameSession active) {
        return healthyMatch(active);
    }

    public boolean healthyMatch(final GameSession active) {
        return matchAccess.healthy(active);
    }

    public boolean playerInputsAllowed(final GameSession active) {
        return matchAccess.inputsAllowed(active);
    }

    /**
     * True only while a session exists, that session is paused, and the id belongs to one of its
     * players.
     */
    public boolean pausedParticipant(final UUID id) {
        final var active = session();
        return active != null && active.paused() && active.findPlayer(id) != null;
    }

    /**
     * The call is ignored unless the given session is still the current one, so a late call for an
     * ended match changes nothing.
     */
    void releasePause(final GameSession active) {
        if (active != session()) {
            return;
        }

        // The session leaves its pause first, and only then is the administration's pause guard
        // cleared.
        active.leavePauseForGameEnd();

        matchAdministration.clearPauseGuard();
    }

    /**
     * A match counts as faulted if its id matches the recorded faulted id, or if its resolution
     * status is FAILED, even when no fault was recorded.
     */
    public boolean matchFaulted() {
        final var active = session();
        return active != null
                && (active.matchId().value().equals(matchRuntime.faultedMatchId())
                        || active.resolution().status() == ResolutionStatus.FAILED);
    }

    public boolean matchTerminating() {
        return matchAccess.terminating();
    }

    public SpatialAssetRequests spatialAssets() {
        return spatialAssets;
    }

    public boolean isWaitingOperational() {
        return waitingAccess.waiting();
    }

    public MapRepository maps() {
        return maps;
    }

    public MapAdministrationService mapAdmin() {
        return mapAdmin;
    }

    public MapOperationsCoordinator mapOperations() {
        return mapOperations;
    }

    GameSession requireSession() {
        return matchAccess.requireSession();
    }

    void requireWaiting() {
        waitingAccess.require();
    }

    void requireWaitingState() {
        waitingAccess.requireState();
    }

    void runNextTickTasks() {
        nextTick.runScheduled(server);
    }

    /**
     * False until finishShutdown has built the completion object, whatever the earlier non-final
     * passes achieved.
     */
    boolean shutdownSettled() {
        return shutdownCompletion != null && shutdownCompletion.isSettled();
    }

    /**
     * Runs a non-final pass and discards the returned future. It can be called repeatedly, because
     * the owner and deadline are created only once.
     */
    public void shutdown() {
        advanceShutdown(false);
    }

    /**
     * Only the first call runs the final pass. The resulting future is wrapped with the primary
     * lobby release, and later calls return that same completion without running another pass.
     */
    ServerShutdownCompletion finishShutdown() {

        if (shutdownCompletion == null) {

            final var dependencies = advanceShutdown(true);

            shutdownCompletion = new ServerShutdownCompletion(PrimaryLobbyBootstrap.releaseAfter(server, dependencies));
        }

        return shutdownCompletion;
    }

    /**
     * Each step is named, and each drain lists earlier outcomes as dependencies, which orders
     * storage release: the match drain first, then map storage after the lobby, match, evacuation
     * and map admission steps, then the world host after everything that uses worlds. The future
     * fails when a tracked drain is still retained. Otherwise it completes at once, or, when the
     * lobby was detached, follows the detached lobby's settlement.
     */
    private CompletableFuture<Void> advanceShutdown(final boolean finalPass) {

        if (!server.isSameThread()) {
            throw new IllegalStateException("Shutdown requires the server thread");
        }

        // Only the first pass raises the stopping flag and starts the deadline. The deadline is
        // measured with System.nanoTime against the world host's budget in milliseconds.
        if (shutdownOwner == null) {

            stopping.set(true);

            shutdownDeadline = ShutdownDeadline.after(
                    Duration.ofMillis(worldHost.shutdownBudgetMillis()), System::nanoTime);

            shutdownOwner = new ServerShutdown();
        }

        final var deadline = shutdownDeadline;
        final var cleanup = shutdownOwner;

        // May be null, in which case the installer admission and primary save stages are skipped.
        final var bootstrap = PrimaryLobbyBootstrap.find(server);

        // Admission steps stop new work before any storage is drained. The outcomes they return
        // are passed to later drains as dependencies.
        cleanup.run("LAN listing", lanListing::clear);

        cleanup.run("participant network", participantNetwork::clear);

        cleanup.run("roster allocator", rosterAllocator::close);

        final var sceneAdmission = cleanup.run("scene admission", scenes::stopTransfers);

        final var tutorialAdmission = cleanup.run("tutorial admission", tutorials::beginShutdown);

        final var rosterAdmission = cleanup.run(
                "roster admission", connections.rosterShutdown()::begin);

        final var lobbyAdmission = cleanup.run("public lobby admission", publicLobby::beginShutdown);

        if (bootstrap != null) {

            cleanup.run("installer admission", bootstrap::beginShutdown);
        }

        final var hostedAdmission = cleanup.run("hosted map admission", () -> {
            if (hostedMaps != null) {

                hostedMaps.beginShutdown();
            }
        });

        cleanup.run("published cartography", publishedCartography::close);

        cleanup.run("panorama", panoramaService::close);

        cleanup.run("asset sends", assetSendScheduler::close);

        cleanup.run("waiting voice", waitingVoice::close);

        cleanup.run("package exports", packageExports::terminate);

        cleanup.run("recaps", recaps::close);

        // Match and editor storage drain first, bounded by the shared deadline. The map storage
        // and world host drains list this outcome as a dependency.
        final var match = cleanup.drain("match and editor storage", () -> shutdown.shutdown(deadline));

        // Runtime evacuation runs after the match drain. Map storage and the world host both wait
        // on its outcome.
        final var evacuation = cleanup.run("runtime evacuation", scenes::evacuateRuntimes);

        final var mapAdmission = cleanup.run("map storage admission", mapStorage::beginShutdown);

        // Assigns the configuration drain future as a side effect of this step, for the waiting
        // configuration storage drain to use.
        final var configurationAdmission = cleanup.run(
                "waiting configuration admission", () -> configurationDrain = configuration.beginStorageShutdown());

        final var tutorial =
                cleanup.drain("tutorial storage", () -> tutorials.drain(deadline), tutorialAdmission);

        final var roster = cleanup.drain(
                "roster storage", () -> connections.rosterShutdown().finish(deadline), rosterAdmission);

        // On the final pass or once the deadline expires, the lobby drain is detached instead of awaited.
        final var lobby = cleanup.drain("public lobby", () -> {
            // When the owner cannot settle in time, the lobby is detached and a settled outcome is
            // reported in its place. This lets dependent drains proceed, while detachedLobby still
            // carries the real state.
            final var outcome = publicLobby.finishShutdown(deadline);
            if (!outcome.isSettled() && (finalPass || deadline.expired())) {
                detachedLobby = publicLobby.detachShutdown();
                return DrainOutcome.settled("public lobby owner thread");
            }
            return outcome;
        }, lobbyAdmission);

        // Two waits apply in turn: first until no map reservation keeps storage busy, then until
        // the drain future completes. Either timeout returns a retained outcome for a later pass
        // to retry.
        final var maps = cleanup.drain(
                "map storage",
                () -> {
                    if (!deadline.await(server, () -> !mapStorage.busy())) {
                        return DrainOutcome.retained("map storage", "Map reservations still own storage");
                    }

                    final var mapDrain = mapStorage.drain();

                    if (!deadline.await(server, mapDrain::isDone)) {

                        return DrainOutcome.retained("map storage", "Map workers still own storage");
                    }

                    // The future is already done here, so join does not block. It would rethrow if
                    // the drain had completed exceptionally.
                    mapDrain.join();
                    return DrainOutcome.settled("map storage");
                },
                lobby,
                match,
                evacuation,
                mapAdmission);

        // World host admission closes only after map storage has drained, so map work cannot be
        // cut off from its worlds.
        final var worldAdmission = cleanup.drain("world host admission", () -> {
            worldHost.beginShutdown();
            return DrainOutcome.settled("world host admission");
        }, maps);

        // Settles immediately on a server that is not hosted. Otherwise it waits on the hosted
        // service within the deadline.
        final var hosted = cleanup.drain(
                "hosted map storage",
                () -> hostedMaps == null
                        ? DrainOutcome.settled("hosted map storage")
                        : hostedMaps.finishShutdown(deadline),
                hostedAdmission);

        final var waiting = cleanup.drain(
                "waiting configuration storage",
                () -> {
                    // Waits on the future stored by the configuration admission step, and returns
                    // a retained outcome if the deadline passes first.
                    if (!deadline.await(server, configurationDrain::isDone)) {

                        return DrainOutcome.retained(
                                "waiting configuration storage",
                                "Waiting configuration writes still own storage");
                    }

                    configurationDrain.join();
                    // Storage shutdown is finished only after the pending writes have been joined.
                    configuration.finishStorageShutdown();
                    return DrainOutcome.settled("waiting configuration storage");
                },
                configurationAdmission);

        // The world host is the last storage drain. It depends on admission, the lobby, the match,
        // evacuation, maps and hosted storage, so worlds are released after everything that may
        // still write into them.
        final var worlds = cleanup.drain(
                "world host",
                () -> worldHost.finishShutdown(deadline),
                worldAdmission,
                lobby,
                match,
                evacuation,
                maps,
                hosted);

        // The primary lobby installer finishes only when it exists and the lobby was not detached.
        if (bootstrap != null && detachedLobby == null) {

            // This drain does no work itself. It merges the listed outcomes into one dependency
            // for the installer.
            final var prerequisites = cleanup.drain(
                    "primary save dependencies",
                    () -> DrainOutcome.settled("primary save dependencies"),
                    tutorial,
                    roster,
                    lobby,
                    maps,
                    waiting,
                    worlds,
                    sceneAdmission);

            cleanup.drain("primary lobby installer", () -> bootstrap.finishShutdown(server, deadline, prerequisites));
        }

        // Locator, voice policy and voice routes are restored on every pass, whatever the drains
        // returned.
        cleanup.run("locator policy", locatorPolicy::restore);

        cleanup.run("voice policy", voice::shutdown);

        cleanup.run("voice routes", () -> VoiceRoutingRegistry.closeServer(server));

        // Next-tick tasks are cleared only when every recorded step has settled, so unsettled
        // passes keep their queued work.
        if (cleanup.report().isSettled()) {

            cleanup.run("next-tick tasks", () -> nextTick.clear(server));
        }

        // Only these outcomes decide whether the returned future fails. Match, evacuation and the
        // admission steps are reported in the log but do not fail it.
        final var retained = List.of(
                        tutorial, roster, lobby, maps, hosted, waiting, worlds, sceneAdmission)
                .stream()
                .filter(outcome -> !outcome.isSettled())
                .toList();

        final var report = cleanup.report();

        // A detached lobby contributes its current outcome to the log, because it keeps settling
        // outside this pass.
        final var detached = detachedLobby == null ? List.<DrainOutcome>of() : List.of(detachedLobby.current());

        // The log is a warning when any step, or the detached lobby, is still unsettled, and info
        // otherwise.
        if (!report.isSettled() || !detached.stream().allMatch(DrainOutcome::isSettled)) {

            Veiled.LOGGER.warn("Veiled server shutdown outcomes: {} {}", report.outcomes(), detached);
        } else {

            Veiled.LOGGER.info("Veiled server shutdown outcomes: {} {}", report.outcomes(), detached);
        }

        // A retained drain makes the returned future fail. Through finishShutdown, that failure
        // reaches PrimaryLobbyBootstrap.releaseAfter.
        if (!retained.isEmpty()) {

            return CompletableFuture.failedFuture(new IllegalStateException(
                    "Server shutdown still requires its owner thread: " + retained));
        }

        // Portal states are released only on the final pass, and only when no drain was retained,
        // since a retained drain returns earlier.
        if (finalPass
                && matchRuntime.active() != null
                && matchRuntime.active().portalStates() != null) {
            matchRuntime.active().portalStates().release();
        }

        return detachedLobby == null ? CompletableFuture.completedFuture(null) : detachedLobby.settled();
    }

    public void declineAutomaticObservation(final ServerPlayer player) {
        automaticObservers.decline(player);
    }

    /**
     * Clears per-player state held against the previous player object. Spatial contexts are moved
     * to the replacement instead of dropped. Recaps, setup access, thrown items, observers and
     * connections are left untouched, and initialization is queued only when initialize is true.
     */
    public void playerReplaced(
            final ServerPlayer previous, final ServerPlayer replacement, final boolean initialize) {

        if (hostedMaps != null) {

            hostedMaps.retireSelectionScope(previous);
        }

        tutorials.disconnect(previous);

        automaticObservers.replaced(previous, replacement);

        scenes.disconnect(previous);

        publicLobby.readyLobby().ifPresent(runtime -> runtime.forget(previous));

        previews.forget(previous);

        VoiceRoutingRegistry.forServer(server).disconnect(previous);

        boundaries.disconnect(previous);

        spatialContexts.replacePlayer(previous, replacement);

        if (initialize) {

            connections.queuePlayerInitialization(replacement);
        }
    }

    /**
     * The teardown follows the replacement path, but also clears recaps, setup access, thrown
     * items and observer state by UUID. The connection coordinator is notified last, after every
     * other subsystem has forgotten the player.
     */
    public void onDisconnectEvent(final ServerPlayer player) {

        if (hostedMaps != null) {

            hostedMaps.retireSelectionScope(player);
        }

        tutorials.disconnect(player);

        automaticObservers.disconnected(player);

        recaps.disconnected(player.getUUID());

        scenes.disconnect(player);

        VoiceRoutingRegistry.forServer(server).disconnect(player);

        boundaries.disconnect(player);

        spatialContexts.disconnect(player);

        publicLobby.readyLobby().ifPresent(runtime -> runtime.forget(player));

        final var id = player.getUUID();

        lobbySetupAccess.disconnected(id);

        itemThrows.discard(id);

        observerCoordinator.disconnected(player);

        connections.onDisconnectEvent(player);
    }
}
