/*
 * Builds the server-side game runtime in one static factory and returns a GameManager that holds
 * every part in four grouped records. Coordinators, stores and services are created in dependency
 * order and connected through method references and lambdas, so most collaborators read shared
 * state such as the stopping flag, the match runtime, the room epoch or the current session at
 * each call rather than once at wiring time. Several coordinators are built nearly empty and get
 * their full collaborators through bind calls at the end, once everything they need exists. Each
 * resource that needs closing is handed to the AssemblyRollback as soon as it exists. All periodic
 * work is collected into one ServerOperationalSupervisor.
 */
package net.dornerex.veiled.server;

import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.config.model.WaitingRosterConfigurationEditor;
import net.dornerex.veiled.config.presets.MatchPresetRepository;
import net.dornerex.veiled.debug.MatchAuditStore;
import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.role.roster.search.RosterAllocator;
import net.dornerex.veiled.game.content.role.roster.search.RosterAnalysisService;
import net.dornerex.veiled.game.content.role.roster.search.RosterConfigurationValidator;
import net.dornerex.veiled.game.content.role.roster.search.RosterPlanner;
import net.dornerex.veiled.game.content.role.synergy.RoleSynergyValidator;
import net.dornerex.veiled.game.mechanics.meeting.HandStateService;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.infrastructure.acoustic.storage.AcousticArtifactStore;
import net.dornerex.veiled.infrastructure.voice.VoicePolicyService;
import net.dornerex.veiled.infrastructure.world.WorldHost;
import net.dornerex.veiled.infrastructure.world.preparation.MinecraftWorldHost;
import net.dornerex.veiled.infrastructure.world.template.WorldTemplateStore;
import net.dornerex.veiled.map.authoring.MapAdministrationService;
import net.dornerex.veiled.map.authoring.MapEditorService;
import net.dornerex.veiled.map.persistence.MapDeletionTransactionStore;
import net.dornerex.veiled.map.persistence.MapRepository;
import net.dornerex.veiled.map.persistence.MapRevisionCommitter;
import net.dornerex.veiled.map.persistence.MapSaveRecovery;
import net.dornerex.veiled.map.persistence.MapSaveTransactionStore;
import net.dornerex.veiled.map.persistence.MapStorageCoordinator;
import net.dornerex.veiled.map.persistence.PanoramaStore;
import net.dornerex.veiled.map.publication.PublicationFaultInjector;
import net.dornerex.veiled.map.runtime.EditorRuntimeRegistry;
import net.dornerex.veiled.map.runtime.MapEditorWorldController;
import net.dornerex.veiled.network.view.setup.room.LobbyStatusView;
import net.dornerex.veiled.server.admin.NextMatchRoleAdministration;
import net.dornerex.veiled.server.assembly.AssemblyRollback;
import net.dornerex.veiled.server.assembly.ContentServices;
import net.dornerex.veiled.server.assembly.EditorServices;
import net.dornerex.veiled.server.assembly.ServerStorageServices;
import net.dornerex.veiled.server.assembly.StorageServices;
import net.dornerex.veiled.server.assembly.WorldServices;
import net.dornerex.veiled.server.audience.MatchAudienceService;
import net.dornerex.veiled.server.connection.network.ParticipantNetworkRuntime;
import net.dornerex.veiled.server.diagnostic.ServerDiagnostics;
import net.dornerex.veiled.server.hosting.HostedServerContext;
import net.dornerex.veiled.server.hosting.lan.ServerLanListingProjection;
import net.dornerex.veiled.server.hosting.map.HostedMapService;
import net.dornerex.veiled.server.item.physical.MatchThrowService;
import net.dornerex.veiled.server.lifecycle.ClientStateReconciler;
import net.dornerex.veiled.server.lifecycle.MatchRuntimeOwner;
import net.dornerex.veiled.server.lifecycle.ServerOperationalSupervisor;
import net.dornerex.veiled.server.lifecycle.WaitingAccess;
import net.dornerex.veiled.server.lobby.LobbyAdministrationService;
import net.dornerex.veiled.server.lobby.LobbyAvailability;
import net.dornerex.veiled.server.lobby.LobbyReleaseAdministration;
import net.dornerex.veiled.server.lobby.LobbyReleaseStore;
import net.dornerex.veiled.server.lobby.LobbyStatusProjector;
import net.dornerex.veiled.server.lobby.PublicLobbyCoordinator;
import net.dornerex.veiled.server.match.GameSessionFactory;
import net.dornerex.veiled.server.match.MatchActionAdmission;
import net.dornerex.veiled.server.match.MatchAdministrationServices;
import net.dornerex.veiled.server.match.MatchLocatorPolicy;
import net.dornerex.veiled.server.match.MatchPortalOperations;
import net.dornerex.veiled.server.match.MatchTickCoordinator;
import net.dornerex.veiled.server.match.MinecraftPresentation;
import net.dornerex.veiled.server.observer.ObserverCoordinator;
import net.dornerex.veiled.server.observer.ObserverInteractionServices;
import net.dornerex.veiled.server.photography.PhotoStorageLease;
import net.dornerex.veiled.server.presentation.CommandVisibilitySynchronizer;
import net.dornerex.veiled.server.presentation.LobbySetupAccessPublisher;
import net.dornerex.veiled.server.presentation.MatchClientLifecyclePublisher;
import net.dornerex.veiled.server.presentation.MatchPacketSender;
import net.dornerex.veiled.server.presentation.PlayerVisibilityService;
import net.dornerex.veiled.server.recap.ServerRecapDelivery;
import net.dornerex.veiled.server.runtime.AssetSendScheduler;
import net.dornerex.veiled.server.runtime.LobbyRuntimeAccess;
import net.dornerex.veiled.server.runtime.MapBoundaryController;
import net.dornerex.veiled.server.runtime.MapPackageExportService;
import net.dornerex.veiled.server.runtime.MapRecoveryCoordinator;
import net.dornerex.veiled.server.runtime.MatchMapSourceAccess;
import net.dornerex.veiled.server.runtime.PlayerWorldAccess;
import net.dornerex.veiled.server.runtime.RuntimeDiagnostics;
import net.dornerex.veiled.server.runtime.ServerNextTickQueue;
import net.dornerex.veiled.server.runtime.VeiledPermissions;
import net.dornerex.veiled.server.setup.KnownPlayerDirectory;
import net.dornerex.veiled.server.setup.LobbyRosterPersistence;
import net.dornerex.veiled.server.setup.WaitingRoster;
import net.dornerex.veiled.server.setup.WaitingRosterStore;
import net.dornerex.veiled.server.spatial.PlayerSceneTransitionService;
import net.dornerex.veiled.server.spatial.PlayerSpatialContexts;
import net.dornerex.veiled.tutorial.TutorialOrchestrator;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Wires focused coordinators without giving them a reference to the facade. */
public final class GameManagerComposition {
    /**
     * Server-wide owners handed to GameManager. The compact constructor rejects null for most
     * components, but hostedContext, participantNetwork and diagnostics are not checked, and
     * hostedContext is null whenever create ran without a hosting context.
     */
    record ServerOwners(MinecraftServer server, HostedServerContext hostedContext, AtomicBoolean stopping,
            AtomicReference<MatchPacketSender> packetSender, MatchPacketSender routedPacketSender,
            ServerNextTickQueue nextTick, ParticipantNetworkRuntime participantNetwork, ServerDiagnostics diagnostics,
            RuntimeDiagnostics runtimeDiagnostics, ServerOperationalSupervisor supervisor,
            CommandVisibilitySynchronizer commandVisibility, PlayerSpatialContexts spatialContexts,
            SpatialAssetRequests spatialAssets, AssetSendScheduler assetSendScheduler) {
        ServerOwners {
            Objects.requireNonNull(server);
            Objects.requireNonNull(stopping);
            Objects.requireNonNull(packetSender);
            Objects.requireNonNull(routedPacketSender);
            Objects.requireNonNull(nextTick);
            Objects.requireNonNull(runtimeDiagnostics);
            Objects.requireNonNull(supervisor);
            Objects.requireNonNull(commandVisibility);
            Objects.requireNonNull(spatialContexts);
            Objects.requireNonNull(spatialAssets);
            Objects.requireNonNull(assetSendScheduler);
        }
    }

    /**
     * Match-scoped owners. The compact constructor requires every one of the eighteen components
     * to be non-null, so GameManager can use any of them without null checks.
     */
    record MatchOwners(MatchRuntimeOwner matchRuntime, MatchRuntimeOwner.Access matchAccess,
            MatchStartupCoordinator startup, MatchPortalOperations matchPortals, MatchShutdownCoordinator shutdown,
            MatchActionAdmission matchActions, MatchLocatorPolicy locatorPolicy, MatchAudienceService observers,
            PlayerVisibilityService visibility, ObserverCoordinator observerCoordinator,
            ObserverInteractionServices observerInteractions, PlayerTabPresentationService tabs, HandStateService hands,
            MatchThrowService itemThrows, VoicePolicyService voice, GameSessionFactory sessions,
            ServerRecapDelivery recaps, MatchAdministrationServices matchAdministration) {
        MatchOwners {
            Objects.requireNonNull(matchRuntime);
            Objects.requireNonNull(matchAccess);
            Objects.requireNonNull(startup);
            Objects.requireNonNull(matchPortals);
            Objects.requireNonNull(shutdown);
            Objects.requireNonNull(matchActions);
            Objects.requireNonNull(locatorPolicy);
            Objects.requireNonNull(observers);
            Objects.requireNonNull(visibility);
            Objects.requireNonNull(observerCoordinator);
            Objects.requireNonNull(observerInteractions);
            Objects.requireNonNull(tabs);
            Objects.requireNonNull(hands);
            Objects.requireNonNull(itemThrows);
            Objects.requireNonNull(voice);
            Objects.requireNonNull(sessions);
            Objects.requireNonNull(recaps);
            Objects.requireNonNull(matchAdministration);
        }
    }

    /**
     * Waiting-room, setup and roster owners. The compact constructor checks every component except
     * hostedMaps, which create may receive as null, so code that reads hostedMaps from this record
     * must handle null.
     */
    record RoomOwners(WaitingConfigurationCoordinator configuration, WaitingRoomCoordinator roomPresence,
            WaitingVoiceService waitingVoice, PublishedCartographyService publishedCartography,
            SetupApplicationService setupApplications, SetupAvailabilityService setupAccess,
            PlayerConnectionCoordinator connections, MapPreviewCoordinator previews,
            MapOperationsCoordinator mapOperations, PrivateMatchObserverPlacement<ServerPlayer> automaticObservers,
            WaitingRoster waitingRoster, WaitingRosterStore waitingRosterStore, HostedMapService hostedMaps,
            ContentCatalog content, RosterAllocator rosterAllocator, RosterPlanner rosterPlanner,
            RosterConfigurationValidator rosterConfigurationValidator, RosterAnalysisService rosterAnalysis,
            RoleSynergyValidator roleSynergyValidator, WaitingRosterConfigurationEditor rosterEditor,
            MatchPresetRepository matchPresets, LobbySetupAccessPublisher lobbySetupAccess,
            MatchClientLifecyclePublisher lifecycle, NextMatchRoleAdministration nextMatchRoles,
            UpcomingMatchCartography lobbyCartography, WaitingAccess waitingAccess) {
        RoomOwners {
            Objects.requireNonNull(configuration);
            Objects.requireNonNull(roomPresence);
            Objects.requireNonNull(waitingVoice);
            Objects.requireNonNull(publishedCartography);
            Objects.requireNonNull(setupApplications);
            Objects.requireNonNull(setupAccess);
            Objects.requireNonNull(connections);
            Objects.requireNonNull(previews);
            Objects.requireNonNull(mapOperations);
            Objects.requireNonNull(automaticObservers);
            Objects.requireNonNull(waitingRoster);
            Objects.requireNonNull(waitingRosterStore);
            Objects.requireNonNull(content);
            Objects.requireNonNull(rosterAllocator);
            Objects.requireNonNull(rosterPlanner);
            Objects.requireNonNull(rosterConfigurationValidator);
            Objects.requireNonNull(rosterAnalysis);
            Objects.requireNonNull(roleSynergyValidator);
            Objects.requireNonNull(rosterEditor);
            Objects.requireNonNull(matchPresets);
            Objects.requireNonNull(lobbySetupAccess);
            Objects.requireNonNull(lifecycle);
            Objects.requireNonNull(nextMatchRoles);
            Objects.requireNonNull(lobbyCartography);
            Objects.requireNonNull(waitingAccess);
        }
    }

    /**
     * World, map-storage and editor owners. The compact constructor requires every component to be
     * non-null, including worldConfigPath.
     */
    record WorldOwners(MapRepository maps, MatchMapSourceAccess matchMapSources, MapAdministrationService mapAdmin,
            MapEditorWorldController editorWorlds, EditorRuntimeRegistry editorRuntimes,
            EditorAcousticOperations editorAcoustics, PlayerWorldAccess worldAccess, LobbyRuntimeAccess lobbyAccess,
            WorldHost worldHost, PublicLobbyCoordinator publicLobby, TutorialOrchestrator tutorials,
            LobbyReleaseStore lobbyReleases, LobbyReleaseAdministration lobbyReleaseAdministration,
            Path worldConfigPath, PlayerSceneTransitionService scenes, WorldTemplateStore templateStore,
            AcousticArtifactStore acousticArtifacts, PanoramaStore panoramas, PanoramaService panoramaService,
            MapPackageExportService packageExports, ServerLanListingProjection lanListing, MapSaveRecovery recovery,
            MapStorageCoordinator mapStorage, MapDeletionTransactionStore deletionTransactions,
            MapSaveTransactionStore mapSaveTransactions, MapRecoveryCoordinator mapRecovery) {
        WorldOwners {
            Objects.requireNonNull(maps);
            Objects.requireNonNull(matchMapSources);
            Objects.requireNonNull(mapAdmin);
            Objects.requireNonNull(editorWorlds);
            Objects.requireNonNull(editorRuntimes);
            Objects.requireNonNull(editorAcoustics);
            Objects.requireNonNull(worldAccess);
            Objects.requireNonNull(lobbyAccess);
            Objects.requireNonNull(worldHost);
            Objects.requireNonNull(publicLobby);
            Objects.requireNonNull(tutorials);
            Objects.requireNonNull(lobbyReleases);
            Objects.requireNonNull(lobbyReleaseAdministration);
            Objects.requireNonNull(worldConfigPath);
            Objects.requireNonNull(scenes);
            Objects.requireNonNull(templateStore);
            Objects.requireNonNull(acousticArtifacts);
            Objects.requireNonNull(panoramas);
            Objects.requireNonNull(panoramaService);
            Objects.requireNonNull(packageExports);
            Objects.requireNonNull(lanListing);
            Objects.requireNonNull(recovery);
            Objects.requireNonNull(mapStorage);
            Objects.requireNonNull(deletionTransactions);
            Objects.requireNonNull(mapSaveTransactions);
            Objects.requireNonNull(mapRecovery);
        }
    }

    /**
     * Only the static create method is used, so no instance is ever made.
     */
    private GameManagerComposition() {
    }

    /**
     * Builds and connects the runtime. A null context marks a server that is not hosted, and many
     * flags below are derived from context != null. hostedMaps may also be null, and every use
     * below guards it. The body must keep its order: each object is created before anything
     * captures it, and every bind call comes after all of that coordinator's collaborators exist.
     * If a step throws, create ends there; closers for resources built up to that point have
     * already been given to the rollback.
     */
    public static GameManager create(MinecraftServer server, HostedServerContext context, AssemblyRollback rollback,
            ContentServices contentServices, StorageServices storageServices, MapStorageCoordinator mapStorage,
            HostedMapService hostedMaps, WorldServices world, EditorServices editor, MatchRuntimeOwner runtime,
            ServerNextTickQueue nextTick) {
        // Dependency-free services come first because later constructors and lambdas capture them.
        MatchLocatorPolicy locatorPolicy = new MatchLocatorPolicy();
        MatchAudienceService observers = new MatchAudienceService();
        PlayerVisibilityService visibility = new PlayerVisibilityService(observers);
        HandStateService hands = new HandStateService();
        MatchThrowService itemThrows = new MatchThrowService();
        // Starts false and is never set in this method. Every stopping::get captured below reads
        // the same flag, which GameManager receives through ServerOwners.
        AtomicBoolean stopping = new AtomicBoolean();
        PlayerSpatialContexts spatialContexts = new PlayerSpatialContexts();
        CommandVisibilitySynchronizer commandVisibility = new CommandVisibilitySynchronizer();
        // The network send starts as ServerPlayNetworking::send and is held in an AtomicReference
        // so the target can be replaced later. Services receive only the routed sender built from
        // this reference, and the reference itself goes into ServerOwners.
        AtomicReference<MatchPacketSender> packetSender =
                new AtomicReference<>(ServerPlayNetworking::send);
        MatchPacketSender routedPacketSender = GameManager.packetRouter(packetSender);
        // Checked before the first use of server by the asset scheduler; the nine previous steps
        // never touch it.
        Objects.requireNonNull(server);
        var matchRuntime = Objects.requireNonNull(runtime);
        var assetSendScheduler = new AssetSendScheduler(server);
        // The scheduler is registered with the rollback right after construction. Its closer
        // always reports true.
        rollback.own(() -> {
            assetSendScheduler.close();
            return true;
        });
        // Built empty; its ports are bound near the end of create. Until then, others capture only
        // its termination and failed-start-cleanup queries, which are evaluated at call time.
        var shutdown = new MatchShutdownCoordinator();
        // The failed-start-cleanup supplier reads pendingFailedStartCleanup each time it runs, so
        // it reflects the shutdown coordinator's current state, not its state now.
        var matchAccess = new MatchRuntimeOwner.Access(
                matchRuntime,
                shutdown::terminationRequested,
                () -> shutdown.pendingFailedStartCleanup != null);
        // Action admission depends on three live checks: the current session, whether termination
        // was requested and whether the session is healthy.
        var matchActions = new MatchActionAdmission(matchAccess::session, shutdown::terminationRequested,
                matchAccess::healthy);
        // Room presence is created without collaborators and bound at the end; only its epoch and
        // projection methods are captured before that.
        var roomPresence = new WaitingRoomCoordinator();
        var connections = new PlayerConnectionCoordinator(server, hands);
        // The tab service reads the room epoch and active match lazily, so later epoch changes are
        // seen without rewiring.
        var tabs = new PlayerTabPresentationService(server, matchAccess::session, observers, roomPresence::epoch,
                matchRuntime::active);
        // The runtime-id supplier calls orElseThrow on the shutdown coordinator's failed-start
        // cleanup status. Invoking it when no such status is present throws
        // NoSuchElementException.
        var waitingAccess = new WaitingAccess(
                matchRuntime,
                matchAccess,
                stopping::get,
                () -> shutdown.failedStartCleanupStatus().orElseThrow().runtimeId());
        // Built only with storage, waiting access and hosted maps. Its content and room
        // collaborators arrive through bind near the end, and its waiting config is initialized
        // only after that.
        var configuration = new WaitingConfigurationCoordinator(
                storageServices.waitingStore(),
                waitingAccess::require,
                waitingAccess::requireState,
                server,
                hostedMaps);
        // && binds tighter than ||, so saving is blocked when configuration.blocked() is true or
        // hostedMaps is present and blocked. With hostedMaps null and configuration not blocked,
        // the result is false and hostedMaps is never dereferenced.
        waitingAccess.bindSaving(
                () -> configuration.blocked() || hostedMaps != null && hostedMaps.blocked(),
                configuration::uncertain);
        // Configuration storage is closed through the rollback, and the closer always reports
        // true.
        rollback.own(() -> {
            configuration.closeStorage();
            return true;
        });
        // Portal use is gated by the active match, whether inputs are allowed and the audience's
        // observing state.
        var matchPortals = new MatchPortalOperations(matchRuntime::active, matchAccess::inputsAllowed,
                observers::observing);
        // Lifecycle packets go through the routed sender, and result references are retained
        // through the configuration coordinator.
        var lifecycle = new MatchClientLifecyclePublisher(server, routedPacketSender,
                configuration::retainResultReference);
        // Administrative services receive the session accessors plus a thread guard and an
        // active-level test.
        MatchAdministrationServices matchAdministration = new MatchAdministrationServices(
                server,
                matchAccess::session,
                matchAccess::requireSession,
                matchAccess::healthy,
                matchAccess::terminating,
                () -> {
                    // Called before administrative mutations; it throws IllegalStateException on
                    // any thread other than the server's own.
                    if (!server.isSameThread()) {
                        throw new IllegalStateException("Administrative mutations require server thread");
                    }
                },
                itemThrows,
                player -> matchAccess.activeLevel(player.level()));
        // Recap delivery shares the asset scheduler and routed sender with cartography and
        // panorama delivery below.
        var recaps = new ServerRecapDelivery(server, roomPresence::epoch, matchAccess::session,
                matchAccess::terminating, observers, assetSendScheduler, routedPacketSender);
        var diagnostics = ServerRuntime.diagnostics(server);
        var waitingRosterStore = storageServices.rosterStore();
        var waitingRoster = storageServices.roster();
        var rosterFiles = storageServices.rosterFiles();
        // The player directory is built from the roster files' name and identity stores.
        var knownPlayers = new KnownPlayerDirectory(rosterFiles.names(), rosterFiles.identities());
        // When a roster document is loaded, its preferences replace the waiting roster's
        // preferences.
        var rosterPersistence = new LobbyRosterPersistence(
                server,
                rosterFiles,
                document -> waitingRoster.replacePreferences(document.preferences()));
        // Connections get roster storage here, before the roster-shutdown handle is requested on
        // the next line.
        connections.bindRosterStorage(rosterPersistence, knownPlayers);
        // rosterShutdown() is evaluated now, at registration; the closer is that object's poll
        // method, so the rollback receives whatever poll returns.
        rollback.own(connections.rosterShutdown()::poll);
        // Runs once during assembly, before any match start or shutdown coordinator is bound.
        MinecraftPresentation.clearStaleMatchTeam(server);
        // The content catalog and roster tools come prebuilt from contentServices and are shared
        // by configuration, startup and setup.
        ContentCatalog content = contentServices.content();
        WaitingRosterConfigurationEditor rosterEditor = contentServices.editor();
        RosterPlanner rosterPlanner = contentServices.planner();
        RosterAllocator rosterAllocator = contentServices.allocator();
        RosterAnalysisService rosterAnalysis = contentServices.analysis();
        RosterConfigurationValidator rosterConfigurationValidator = contentServices.validator();
        RoleSynergyValidator roleSynergyValidator = contentServices.synergy();
        // The pending-match test is evaluated on each call, so role administration sees starts
        // that begin after wiring.
        var nextMatchRoles = new NextMatchRoleAdministration(
                server, content, rosterPlanner, configuration, connections,
                () -> matchRuntime.pending() != null, matchAccess::session);
        ServerStorageServices.Paths paths = storageServices.paths();
        // Presets are stored under the config directory at veiled/match-presets.json.
        var matchPresets = new MatchPresetRepository(
                paths.configDir().resolve("veiled/match-presets.json"));
        // Panoramas live under media/panoramas in the storage root. When storageRoot is null, the
        // game directory is used, so the path becomes gameDir/media/panoramas.
        var panoramas = new PanoramaStore((paths.storageRoot() == null
                ? paths.gameDir()
                : paths.storageRoot()).resolve("media/panoramas"));
        MapRepository maps = storageServices.maps();
        // The hosted-map suppliers return null when hostedMaps is absent. The world host,
        // templates and recovery are passed as references rather than values.
        var matchMapSources = new MatchMapSourceAccess(
                maps,
                context != null,
                () -> hostedMaps == null ? null : hostedMaps.source(),
                () -> hostedMaps == null ? null : hostedMaps.snapshot().selection(),
                world::host,
                storageServices.stores()::templates,
                world::recovery);
        Path worldConfigPath = paths.worldConfigPath();
        ServerStorageServices.WorldStores stores = storageServices.stores();
        WorldTemplateStore templateStore = stores.templates();
        AcousticArtifactStore acousticArtifacts = stores.acoustics();
        MapSaveTransactionStore mapSaveTransactions = stores.saves();
        // Package export is told whether the server is hosted and whether it is stopping, both
        // read at call time. The rollback terminates it, and the closer always reports true.
        var packageExports = new MapPackageExportService(
                server, maps, paths.mapsDir(), paths.worldRoot(), panoramas, mapSaveTransactions,
                () -> context != null, stopping::get);
        rollback.own(() -> {
            packageExports.terminate();
            return true;
        });
        MapDeletionTransactionStore deletionTransactions = storageServices.deletions();
        // Logs one summary of map discovery counts: published maps, valid drafts, legacy maps and
        // load problems.
        Veiled.LOGGER.info(
                "Map discovery: published={}, drafts={}, legacy={}, problems={}",
                maps.all().size(),
                maps.validDraftCount(),
                maps.legacyMaps().size(),
                maps.loadProblems().size());
        WorldHost worldHost = world.host();
        LobbyReleaseStore lobbyReleases = world.lobbyReleases();
        MapSaveRecovery recovery = world.recovery();
        MapRecoveryCoordinator mapRecovery = world.mapRecovery();
        PublicLobbyCoordinator publicLobby = world.publicLobby();
        // The waiting-player preparation hook is passed only when a hosting context exists;
        // otherwise the scene service receives null.
        var scenes = new PlayerSceneTransitionService(
                server,
                publicLobby,
                spatialContexts,
                context == null ? null : connections::prepareWaitingPlayer);
        ((MinecraftWorldHost) worldHost).configureScenes(scenes);
        var voice = new VoicePolicyService(server, observers);
        // Without a hosting context, sessions log to MatchAuditStore.defaultStore(); with one,
        // they log to the context's audit-log storage.
        var sessions = new GameSessionFactory(
                server, hands, worldHost::enterLobby,
                context == null ? MatchAuditStore.defaultStore()
                        : new MatchAuditStore(context.storage().auditLogs()),
                voice, content, rosterAnalysis);
        EditorRuntimeRegistry editorRuntimes = editor.runtimes();
        MapEditorService mapEditor = editor.editor();
        // Map administration is available only when all three hold: the server is not hosted, no
        // package export is in progress and the room is waiting. An export in progress alone makes
        // it unavailable.
        MapAdministrationService mapAdmin = new MapAdministrationService(
                mapEditor,
                () -> context == null && !packageExports.inProgress() && waitingAccess.waiting());
        // Revisions are committed through a committer built with PublicationFaultInjector.NONE and
        // the shared save-transaction store and recovery coordinator.
        MapEditorWorldController editorWorlds = new MapEditorWorldController(
                server, nextTick, mapAdmin, maps, worldHost,
                new MapRevisionCommitter(worldHost, acousticArtifacts, mapSaveTransactions,
                        mapStorage, server, mapRecovery, PublicationFaultInjector.NONE),
                editorRuntimes, panoramas);
        // The preview coordinator's inputs are fixed here; only the waiting check is a live
        // reference.
        var previews = new MapPreviewCoordinator(new MapPreviewCoordinator.Inputs(
                server, waitingAccess::require, context != null, mapAdmin,
                editorWorlds, maps, worldHost, lobbyReleases, scenes));
        // Guards edit and delete operations. It throws when the server is hosted, and otherwise
        // defers to packageExports.requireIdle(), so both conditions must pass before a map is
        // changed.
        Runnable editableGuard = () -> {
            if (context != null) {
                throw new IllegalStateException("Installed packages cannot be edited or deleted");
            }
            packageExports.requireIdle();
        };
        // Map operations receive storage owners, editing owners and room context as three port
        // groups, including the edit guard above.
        var mapOperations = new MapOperationsCoordinator(new MapOperationsPorts.Ports(
                new MapOperationsPorts.StorageOwners(
                        maps, mapStorage, deletionTransactions, mapSaveTransactions,
                        templateStore, acousticArtifacts, mapRecovery, worldHost),
                new MapOperationsPorts.EditingOwners(mapAdmin, editorWorlds, previews),
                new MapOperationsPorts.RoomContext(
                        server, configuration, context != null, waitingAccess::waiting,
                        shutdown::hasPendingCleanup, waitingAccess::require, editableGuard)));
        LobbyRuntimeAccess lobbyAccess = new LobbyRuntimeAccess(publicLobby, previews);
        // The first predicate applies only to hosted servers and holds for players not active in
        // the room. The last holds only for an admin observer on the active match level who has
        // the administer permission; because && short-circuits, the permission check runs only
        // after the two earlier tests pass.
        PlayerWorldAccess worldAccess = new PlayerWorldAccess(
                editorRuntimes, mapAdmin, lobbyAccess, observers, connections,
                player -> context != null && !roomPresence.active(player.getUUID()),
                matchAccess::activeLevel,
                player -> matchAccess.activeLevel(player.level())
                        && observers.adminObserver(player.getUUID())
                        && VeiledPermissions.canAdminister(player.createCommandSourceStack()));
        // Observer coordination gets a voice-refresh callback built from the server, match runtime
        // and audience.
        ObserverCoordinator observerCoordinator = ObserverAssembly.create(
                server, observers, visibility, tabs, matchAccess::requireSession, matchRuntime::active, mapAdmin,
                editorWorlds, previews, scenes, roomPresence, connections,
                voice::publishModeration,
                ObserverAssembly.voiceRefresh(server, matchRuntime, observers));
        // Automatic observer placement wraps an adapter with the same room, editor and preview
        // owners that observers use.
        var automaticObservers =
                new PrivateMatchObserverPlacement<ServerPlayer>(new PrivateMatchObserverAdapter(
                        server,
                        matchRuntime,
                        matchAccess,
                        stopping::get,
                        context != null,
                        observerCoordinator,
                        observers,
                        mapAdmin,
                        editorWorlds,
                        previews,
                        roomPresence));
        // A player counts as joining when a pending start exists and its participants include
        // them; with no pending start the predicate is false.
        var waitingVoice = new WaitingVoiceService(
                server, context != null, roomPresence,
                player -> {
                    MatchStartupCoordinator.PendingMatchStart pending = matchRuntime.pending();
                    return pending != null && pending.participants().contains(player);
                },
                observerCoordinator::pendingEvacuation);
        // A player may participate only when they have no active editor session and no map preview
        // open.
        Predicate<UUID> availableForParticipation =
                player -> !mapAdmin.hasActiveSession(player) && !previews.hasMapPreview(player);
        // Tutorial progress goes under the storage root when one is set; otherwise it goes under
        // the directory that holds the world config file.
        Path tutorialRoot = paths.storageRoot() == null
                ? worldConfigPath.getParent()
                : paths.storageRoot();
        // Tutorials share the lobby, world host and spatial contexts. Their change callback marks
        // role setup dirty and invalidates the room projection, so both views are rebuilt after
        // tutorial changes.
        var tutorials = new TutorialOrchestrator(
                server,
                worldHost,
                publicLobby,
                spatialContexts,
                tutorialRoot.resolve("tutorial-progress"),
                player -> {
                    // Admission to a tutorial requires that the server is not stopping, the player
                    // is available for participation, is not in the current session and is not a
                    // participant in a pending start. The first failing test decides the result.
                    GameSession session = matchAccess.session();
                    MatchStartupCoordinator.PendingMatchStart pending = matchRuntime.pending();
                    return !stopping.get()
                            && availableForParticipation.test(player)
                            && (session == null || session.findPlayer(player) == null)
                            && (pending == null || !pending.participants().contains(player));
                },
                () -> {
                    configuration.markRoleSetupDirty();
                    roomPresence.invalidateProjection();
                });
        // Combines participation availability with the tutorial block. Startup and connections
        // both use this one predicate, so they judge eligibility for the next match the same way.
        Predicate<UUID> eligibleForNextMatch = player ->
                availableForParticipation.test(player) && !tutorials.blocksAdmission(player);
        // Startup receives its runtime inputs now; its ports, which need configuration and later
        // services, are bound at the end.
        var startup = new MatchStartupCoordinator(new MatchStartupCoordinator.Runtime(
                server, worldHost, matchRuntime, matchMapSources, sessions, locatorPolicy,
                roomPresence, waitingVoice, scenes, waitingAccess::require,
                eligibleForNextMatch, shutdown, configuration::markBookReferenceDirty,
                nextMatchRoles::consume, automaticObservers::activated));
        // Observer interactions read the epoch, session, active level, pending evacuation and
        // termination state each time they run.
        var observerInteractions = new ObserverInteractionServices(
                server,
                roomPresence::epoch,
                matchAccess::session,
                observers,
                matchAccess::activeLevel,
                observerCoordinator::pendingEvacuation,
                shutdown::terminationRequested);
        // Editor acoustic operations may act only when the world-access rule allows editor
        // changes. Portal checks use the player's current level and the given position.
        var editorAcoustics = new EditorAcousticOperations(
                editorRuntimes, mapAdmin, worldHost, worldAccess::canModifyEditorWorld,
                matchRuntime::active, connections::knownPlayerName,
                (player, pos) -> matchPortals.mayUseMatchPortal(player, player.level(), pos));
        // Release administration first requires a waiting room, no map preview and an unused map
        // id, and it invalidates the room projection after changes.
        var lobbyReleaseAdministration = new LobbyReleaseAdministration(
                waitingAccess::require,
                mapOperations::requireNoMapPreview,
                mapOperations::requireUnusedMapId,
                editorWorlds,
                maps,
                mapAdmin,
                mapStorage,
                mapSaveTransactions,
                lobbyReleases,
                worldHost,
                worldConfigPath,
                server,
                roomPresence::invalidateProjection);
        // Setup applications group their inputs as room, configuration and roster records.
        var setupApplications = new SetupApplicationService(
                new SetupApplicationService.Room(
                        server, roomPresence::epoch, waitingAccess::waiting,
                        context != null, roomPresence, connections, startup),
                new SetupApplicationService.Configuration(
                        configuration, matchMapSources, mapAdmin),
                new SetupApplicationService.Roster(
                        content, rosterAnalysis, rosterEditor, matchPresets));
        // Setup availability sees live session, pending-start and failed-cleanup state alongside
        // the other coordinators.
        var setupAccess = new SetupAvailabilityService(
                server, waitingAccess::waiting,
                () -> matchAccess.session() != null, () -> matchRuntime.pending() != null,
                () -> shutdown.pendingFailedStartCleanup != null,
                publicLobby, scenes, context != null, mapAdmin, editorWorlds,
                previews, shutdown, configuration, matchMapSources,
                connections, nextMatchRoles, startup, roomPresence, routedPacketSender);
        // Published cartography reads the waiting map id and config revision lazily; the
        // hosted-map suppliers yield null when hostedMaps is absent.
        var publishedCartography = new PublishedCartographyService(
                new PublishedCartographyService.Inputs(
                        server,
                        context != null,
                        matchMapSources::matchMaps,
                        configuration::waitingConfigRevision,
                        () -> configuration.waitingConfig().mapId(),
                        setupAccess::canOpenLobbySetup,
                        () -> hostedMaps == null ? null : hostedMaps.snapshot().selection(),
                        () -> hostedMaps == null ? null : hostedMaps.source(),
                        roomPresence::epoch,
                        routedPacketSender,
                        assetSendScheduler));
        // Cartography publishing is closed through the rollback, and the closer always reports
        // true.
        rollback.own(() -> {
            publishedCartography.close();
            return true;
        });
        // The upcoming-map supplier returns null when no map id is chosen; otherwise it looks up
        // that id in the match map sources.
        var lobbyCartography = new UpcomingMatchCartography(
                server,
                () -> {
                    String map = configuration.waitingConfig().mapId();
                    return map == null ? null : matchMapSources.matchMap(map);
                },
                mapAdmin::hasActiveSession,
                matchAccess::activeLevel,
                assetSendScheduler);
        // Lobby setup access is published through the room, gated by canOpenLobbySetup and the
        // inventory restriction.
        var lobbySetupAccess = new LobbySetupAccessPublisher(
                server, roomPresence::publish, setupAccess::canOpenLobbySetup,
                worldAccess::inventoryRestricted, routedPacketSender);
        // Spatial asset requests go to previews, the public lobby, the session or upcoming
        // cartography.
        var spatialAssets = new SpatialAssetRequests(
                spatialContexts,
                previews,
                publicLobby,
                matchAccess::session,
                lobbyCartography);
        // The LAN listing counts the server as healthy only when no start is pending and there is
        // either no session or a healthy one. For example, a pending start makes it false whatever
        // the session's state.
        var lanListing = new ServerLanListingProjection(
                server,
                context,
                roomPresence::epoch,
                publicLobby::availability,
                () -> matchRuntime.pending() == null && (matchAccess.session() == null
                        || matchAccess.healthy(matchAccess.session())),
                stopping::get,
                () -> matchAccess.session() != null);
        // The panorama service shares the asset scheduler and panorama store with map export and
        // editing.
        var panoramaService = new PanoramaService(
                server, routedPacketSender, hostedMaps, roomPresence::epoch,
                assetSendScheduler, mapEditor, panoramas,
                paths.panoramaUploadDir());
        // The panorama service is closed through the rollback, and the closer always reports true.
        rollback.own(() -> {
            panoramaService.close();
            return true;
        });
        // The reconciler publishes book references only when configuration reports them due, along
        // with any pending configuration.
        var reconciler = new ClientStateReconciler(
                matchAccess, shutdown::terminationRequested,
                () -> shutdown.pendingFailedStartCleanup != null, lifecycle,
                diagnostics, configuration::bookReferencePublicationDue,
                configuration::publishBookReference,
                configuration::publishPendingConfiguration);
        // Match ticks summarize failures through MatchShutdownCoordinator::summarizeFailure and
        // share the diagnostics and spatial contexts.
        var matchTicks = new MatchTickCoordinator(
                server, matchRuntime, shutdown::terminationRequested,
                MatchShutdownCoordinator::summarizeFailure, diagnostics,
                roomPresence::epoch, spatialContexts, observerCoordinator);
        // The one status object is shared by the supervisor and runtime diagnostics, so
        // diagnostics report the same failure count and last failure that the supervisor records.
        var supervisorStatus = new ServerOperationalSupervisor.Status();
        // The operational status is rebuilt on each query from the supervisor status and the match
        // runtime's fault fields.
        var runtimeDiagnostics = new RuntimeDiagnostics(
                worldHost, editorWorlds, previews, recovery, startup, shutdown, matchAccess::session,
                waitingAccess::waiting, nextTick::size,
                () -> new RuntimeDiagnostics.OperationalStatus(
                        supervisorStatus.failures(), supervisorStatus.lastFailure(),
                        matchRuntime.faultedMatchId(), matchRuntime.faultedReason()));
        var participantNetwork = new ParticipantNetworkRuntime();
        // All periodic work goes through one supervisor in four groups: room operations, match
        // operations, persistence recovery and match recovery. When hostedMaps is null, the hosted
        // persistence tick and progress publisher are passed as null.
        var supervisor = new ServerOperationalSupervisor(
                server,
                diagnostics,
                supervisorStatus,
                new ServerOperationalSupervisor.Operations(
                new ServerOperationalSupervisor.RoomOperations(
                        roomPresence::enforceWaiting,
                        waitingVoice::refresh,
                        tick -> itemThrows.cleanup(matchAccess.session(), tick),
                        lobbyCartography::tick,
                        worldHost::tick,
                        publicLobby::tick,
                        scenes::tick,
                        tick -> {
                            // Brush and editor worlds advance on every call, while world
                            // validation refreshes only when the tick is a multiple of 40, for
                            // example at 0, 40 and 80.
                            mapAdmin.tickWorldBrush();
                            editorWorlds.tick();
                            if (tick % 40L == 0L) {
                                mapAdmin.refreshWorldValidation();
                            }
                        },
                        () -> {
                            // Pending previews are finished and hand cleanup is processed before
                            // empty deferred previews and editor cleanups are released.
                            previews.finishPendingPreviews();
                            connections.processPendingHandCleanup();
                            previews.releaseEmptyDeferredPreviews();
                            editorWorlds.releaseEmptyDeferredCleanup();
                        },
                        connections::processPendingConnections,
                        () -> {
                            // Automatic observers receive the server's own tick count rather than
                            // a supervisor tick argument.
                            observerCoordinator.tick();
                            automaticObservers.tick(server.getTickCount());
                        },
                        lobbySetupAccess::publish,
                        publishedCartography::tick,
                        connections::enforceInventories,
                        tick -> {
                            // Waiting ownership is checked only when the tick is a multiple of
                            // 200, while role setup changes are flushed on every call.
                            if (tick % 200L == 0L) {
                                runtimeDiagnostics.verifyWaitingOwnership("waiting");
                            }
                            configuration.flushRoleSetupChanges();
                        },
                        () -> commandVisibility.synchronize(server)),
                new ServerOperationalSupervisor.MatchOperations(
                        startup::finishPendingMatchStart,
                        matchAccess::session,
                        matchTicks::tick,
                        matchAdministration::hasPauseGuard,
                        matchAdministration::enforcePause,
                        matchAdministration::clearPauseGuard,
                        shutdown::terminationRequested,
                        matchTicks::portals,
                        active -> MapBoundaryController.enforce(server, active,
                                matchRuntime.active().runtimeMap()),
                        matchTicks::acoustics,
                        () -> commandVisibility.synchronize(server))),
                new ServerOperationalSupervisor.Recovery(
                        new ServerOperationalSupervisor.PersistenceRecovery(
                                configuration::tickPersistence,
                                hostedMaps == null ? null : hostedMaps::tickPersistence,
                                () -> PhotoStorageLease.drainCompletions(matchAccess.session()),
                                recaps::tick,
                                reconciler::tick,
                                () -> participantNetwork.tick(server, matchAccess.session()),
                                panoramaService::tick,
                                assetSendScheduler::tick,
                                hostedMaps == null ? null : hostedMaps::publishProgress),
                        new ServerOperationalSupervisor.MatchRecovery(
                                matchTicks::advanceTerminal,
                                shutdown::tickTermination,
                                shutdown::retryFailedStartCleanup,
                                shutdown::retryDetachedCleanups)));

        // Configuration gets its content and room collaborators here, after setup access, startup,
        // map admin and storage all exist.
        configuration.bind(
                new WaitingConfigurationCoordinator.Content(
                        content,
                        rosterConfigurationValidator,
                        roleSynergyValidator,
                        rosterEditor,
                        rosterAnalysis,
                        maps,
                        worldHost,
                        worldHost::hasCompiledAcoustics,
                        matchPresets,
                        matchMapSources),
                new WaitingConfigurationCoordinator.Room(
                        server,
                        waitingAccess::require,
                        waitingAccess::requireState,
                        waitingAccess::waiting,
                        matchAccess::session,
                        context != null,
                        roomPresence,
                        connections,
                        setupAccess,
                        startup,
                        mapAdmin,
                        mapStorage,
                        routedPacketSender));
        // The waiting config is initialized only after bind, so the content and room collaborators
        // are already attached.
        configuration.initializeWaitingConfig(storageServices.dedicatedWaiting());
        // Startup ports are assembled from configuration, roster allocation, previews and
        // diagnostics, all built above.
        startup.bind(MatchStartupPorts.assemble(
                configuration, mapStorage, hostedMaps, connections, nextMatchRoles,
                rosterAllocator, content, roleSynergyValidator, previews, mapAdmin,
                editorWorlds, runtimeDiagnostics, lifecycle));
        // Shutdown ports are bound last among the match coordinators because they reach startup,
        // observers, recaps, tabs and administration.
        shutdown.bind(MatchShutdownPorts.assemble(
                matchRuntime, server, startup, observerCoordinator, locatorPolicy,
                worldHost, editorWorlds, previews, recaps, waitingVoice, configuration,
                lifecycle, tabs, connections, runtimeDiagnostics, matchAdministration));
        // Room ports receive the owner only when hosted, otherwise null, plus the lobby port built
        // by lobbyRoomPort.
        roomPresence.bind(WaitingRoomPorts.assemble(
                server, configuration, connections, setupAccess, matchMapSources,
                matchPresets, observers, observerCoordinator, worldHost::waitingAnchor,
                waitingVoice, routedPacketSender, matchRuntime, matchAccess,
                roomPresence, shutdown, hostedMaps, context != null,
                context == null ? null : context.owner(), stopping::get,
                lobbyRoomPort(
                        server, publicLobby, scenes, roomPresence, stopping::get, tutorials,
                        mapAdmin, previews, lobbyReleaseAdministration)));
        // Connections receive the same eligibility predicate that startup uses, plus waiting
        // access.
        connections.bind(PlayerConnectionPorts.assemble(
                matchAccess, matchRuntime, waitingRoster, configuration, startup,
                matchAdministration, voice, lifecycle, observers, observerCoordinator,
                tabs, recaps, roomPresence, worldAccess, scenes,
                worldHost::waitingAnchor, automaticObservers, previews,
                editorWorlds, setupApplications, context != null,
                waitingAccess::require, eligibleForNextMatch));
        // Tutorials are attached separately, after the connection ports are bound.
        connections.bindTutorials(tutorials);
        // Hosted maps are bound only when present; with no hosted maps there is nothing to bind.
        if (hostedMaps != null) {
            hostedMaps.bind(new HostedMapService.Capabilities(
                    roomPresence::epoch,
                    waitingAccess::waiting,
                    configuration,
                    routedPacketSender));
        }
        // The same instances built above go into the four owner records; hostedContext and
        // hostedMaps may be null here.
        return new GameManager(new ServerOwners(server, context, stopping, packetSender,
                routedPacketSender, nextTick,
                participantNetwork, diagnostics, runtimeDiagnostics, supervisor, commandVisibility,
                spatialContexts, spatialAssets, assetSendScheduler),
                new MatchOwners(matchRuntime, matchAccess, startup, matchPortals, shutdown, matchActions, locatorPolicy,
                        observers, visibility, observerCoordinator, observerInteractions, tabs, hands, itemThrows,
                        voice, sessions, recaps, matchAdministration),
                new RoomOwners(configuration, roomPresence, waitingVoice, publishedCartography, setupApplications,
                        setupAccess, connections, previews, mapOperations, automaticObservers, waitingRoster,
                        waitingRosterStore, hostedMaps, content, rosterAllocator, rosterPlanner,
                        rosterConfigurationValidator, rosterAnalysis, roleSynergyValidator, rosterEditor,
                        matchPresets, lobbySetupAccess, lifecycle, nextMatchRoles, lobbyCartography, waitingAccess),
                new WorldOwners(maps, matchMapSources, mapAdmin, editorWorlds, editorRuntimes,
                        editorAcoustics, worldAccess,
                        lobbyAccess, worldHost, publicLobby, tutorials, lobbyReleases,
                        lobbyReleaseAdministration,
                        worldConfigPath, scenes, templateStore, acousticArtifacts, panoramas, panoramaService,
                        packageExports, lanListing, recovery, mapStorage, deletionTransactions, mapSaveTransactions,
                        mapRecovery));
    }

    /**
     * Adapts the public lobby, scenes, editor sessions and previews to the room's lobby port. The
     * administration service and projector are created once per call, and the returned port reuses
     * them.
     */
    private static WaitingRoomPorts.Lobby lobbyRoomPort(
            MinecraftServer server, PublicLobbyCoordinator lobby, PlayerSceneTransitionService scenes,
            WaitingRoomCoordinator room, BooleanSupplier stopping, TutorialOrchestrator tutorials,
            MapAdministrationService maps, MapPreviewCoordinator previews,
            LobbyReleaseAdministration releases) {
        // room.epoch() is called once here and its result is passed on, unlike the epoch method
        // references captured elsewhere in create.
        LobbyAdministrationService administration = new LobbyAdministrationService(server, lobby, room.epoch(), stopping);
        // The projector combines lobby, administration, tutorial and release state into each
        // player's status view.
        LobbyStatusProjector projector = new LobbyStatusProjector(lobby, administration, tutorials, releases);
        return new WaitingRoomPorts.Lobby() {
            @Override
            public LobbyAvailability availability() {
                return lobby.availability();
            }

            @Override
            public boolean inPublicLobby(ServerPlayer player) {
                // True only when a ready lobby exists and contains the player; with no ready lobby
                // the Optional is empty and the answer is false.
                return lobby.readyLobby().filter(runtime -> runtime.contains(player)).isPresent();
            }

            @Override
            public boolean inRecovery(ServerPlayer player) {
                return scenes.inRecovery(player);
            }

            @Override
            public boolean isFallbackWaiting(ServerPlayer player) {
                return scenes.isFallbackWaiting(player);
            }

            @Override
            public boolean editor(UUID player) {
                // Editor presence means an active map administration session for that player id.
                return maps.hasActiveSession(player);
            }

            @Override
            public boolean preview(UUID player) {
                return previews.hasMapPreview(player);
            }

            @Override
            public LobbyStatusView view(ServerPlayer player, LobbyAvailability availability) {
                // Views are produced by the single projector built when this port was created.
                return projector.view(player, availability);
            }

            @Override
            public LobbyAdministrationService administration() {
                // Always returns the instance created with this port, so callers share one
                // administration service.
                return administration;
            }
        };
    }
}
