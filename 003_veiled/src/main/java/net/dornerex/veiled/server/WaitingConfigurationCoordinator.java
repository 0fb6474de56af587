/*
 * Keeps the waiting room's configuration (selected map, roster and game-setting overrides) and
 * turns each edit into a validated WaitingConfig candidate for a WaitingConfigurationCommit. The
 * commit owns the current config and its revision, and it persists either through a dedicated
 * store or, when a HostedMapService is present, through hosted commits. SetupProjectionBuilder and
 * SetupPublicationScheduler read room and content state through anonymous adapters that
 * dereference the Content and Room records only when called, so bind must run before any of those
 * callbacks fire. The coordinator also builds public book reference documents for the waiting
 * scope, the active match and the last finished match, keyed by room epoch and pruned on every
 * projection. Changes in the included participant count, seen during flushRoleSetupChanges, can
 * re-apply the roster's source preset for the new count.
 */
package net.dornerex.veiled.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.config.model.GameConfigOverrides;
import net.dornerex.veiled.config.model.GameConfigResolver;
import net.dornerex.veiled.config.model.WaitingConfig;
import net.dornerex.veiled.config.model.WaitingRosterConfig;
import net.dornerex.veiled.config.model.WaitingRosterConfigurationEditor;
import net.dornerex.veiled.config.persistence.DedicatedWaitingConfigStore;
import net.dornerex.veiled.config.persistence.WaitingConfigurationDocument;
import net.dornerex.veiled.config.presets.MatchPreset;
import net.dornerex.veiled.config.presets.MatchPresetRepository;
import net.dornerex.veiled.config.presets.RosterPreset;
import net.dornerex.veiled.config.settings.GameSettingCatalog;
import net.dornerex.veiled.config.settings.GameSettingKey;
import net.dornerex.veiled.config.settings.GameSettingOverrideChange;
import net.dornerex.veiled.config.validation.ConfigValidator;
import net.dornerex.veiled.config.validation.GameConfigValidator;
import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.core.roles.policies.CoreRolePublicRules;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;
import net.dornerex.veiled.game.content.role.roster.model.RosterCounts;
import net.dornerex.veiled.game.content.role.roster.search.RosterAnalysisService;
import net.dornerex.veiled.game.content.role.roster.search.RosterConfigurationValidator;
import net.dornerex.veiled.game.content.role.synergy.RoleSynergyIssue;
import net.dornerex.veiled.game.content.role.synergy.RoleSynergyKind;
import net.dornerex.veiled.game.content.role.synergy.RoleSynergyValidator;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchParameters;
import net.dornerex.veiled.game.session.state.RoleRuleValues;
import net.dornerex.veiled.infrastructure.persistence.AtomicDocumentStore;
import net.dornerex.veiled.infrastructure.world.WorldState;
import net.dornerex.veiled.infrastructure.world.api.TemplateWorlds;
import net.dornerex.veiled.map.authoring.MapAdministrationService;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.map.persistence.MapRepository;
import net.dornerex.veiled.map.persistence.MapStorageCoordinator;
import net.dornerex.veiled.map.publication.MapCompatibilityReport;
import net.dornerex.veiled.map.validation.ValidationIssue;
import net.dornerex.veiled.network.payload.documents.BookReferencePayload;
import net.dornerex.veiled.network.payload.setup.roster.RolePoolOperation;
import net.dornerex.veiled.network.payload.setup.settings.ApplyGameSettingOverridesPayload;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupSnapshotPayload;
import net.dornerex.veiled.network.projection.reference.BookReferenceProjector;
import net.dornerex.veiled.network.projection.reference.PublicMatchSettingsProjector;
import net.dornerex.veiled.network.projection.reference.PublicRuleProjector;
import net.dornerex.veiled.network.view.reference.BookReferenceView;
import net.dornerex.veiled.network.view.reference.PublicMatchSettingsView;
import net.dornerex.veiled.network.view.reference.PublicReferenceDocument;
import net.dornerex.veiled.network.view.reference.PublicRoleRuleView;
import net.dornerex.veiled.network.view.reference.PublicRuleArgumentView;
import net.dornerex.veiled.network.view.reference.ReferenceKey;
import net.dornerex.veiled.network.view.setup.room.MatchSetupView;
import net.dornerex.veiled.network.view.setup.roster.RosterSetupView;
import net.dornerex.veiled.network.view.setup.settings.GameSettingsView;
import net.dornerex.veiled.server.hosting.HostedRoomStateStore;
import net.dornerex.veiled.server.hosting.map.HostedMapService;
import net.dornerex.veiled.server.presentation.MatchPacketSender;
import net.dornerex.veiled.server.runtime.AdministrationAvailability;
import net.dornerex.veiled.server.runtime.MatchMapSourceAccess;
import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.dornerex.veiled.server.setup.PublicReferenceProjector;
import net.dornerex.veiled.server.setup.SetupProjectionBuilder;
import net.dornerex.veiled.server.setup.SetupPublicationScheduler;
import net.dornerex.veiled.server.setup.WaitingConfigurationCommit;
import net.dornerex.veiled.server.setup.WaitingRoster;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Construction and binding happen in two steps: the constructor builds the commit, projection and
 * publication collaborators, and bind later supplies the content and room inputs they read.
 */
public final class WaitingConfigurationCoordinator {
    /**
     * Game content and map-source dependencies that the projection adapter and validators read.
     * They are supplied once through bind.
     */
    record Content(
            ContentCatalog catalog,
            RosterConfigurationValidator validator,
            RoleSynergyValidator synergy,
            WaitingRosterConfigurationEditor editor,
            RosterAnalysisService analysis,
            MapRepository maps,
            TemplateWorlds worlds,
            Predicate<MapDefinition> compiledAcoustics,
            MatchPresetRepository presets,
            MatchMapSourceAccess sources) {
    }
    /**
     * Server and room hooks. requireWaiting and requireWaitingState are run as guards before edits
     * and projections; hosted selects the pinned-map validation rule and is reported to the
     * projection as installedSources.
     */
    record Room(
            MinecraftServer server,
            Runnable requireWaiting, Runnable requireWaitingState, BooleanSupplier waiting,
            Supplier<GameSession> session, boolean hosted,
            WaitingRoomCoordinator presence, PlayerConnectionCoordinator connections,
            SetupAvailabilityService availability, MatchStartupCoordinator startup,
            MapAdministrationService editors, MapStorageCoordinator storage, MatchPacketSender packets) {}
    /**
     * Null until bind, so any adapter callback or public method used before binding fails on
     * dereference.
     */
    private Content content;
    private Room room;
    private final HostedMapService hostedMaps;
    private final WaitingConfigurationCommit commit;
    private final SetupProjectionBuilder projection;
    private final SetupPublicationScheduler publication;
    /**
     * The last book reference built. It is reused while the inputs compare equal, and its revision
     * grows by one on each rebuild, starting at 0.
     */
    private BookReferenceView cachedBookReference;
    private BookInputs cachedBookInputs;
    /**
     * Set when the participant count changed while a write was in progress.
     * publishPendingConfiguration clears it and retries adaptation once writes are no longer
     * blocked.
     */
    private boolean rosterAdaptationPending;

    /**
     * Record equality compares all four components, so the book reference is rebuilt only when the
     * match id, roster, guaranteed roles or public rules differ. matchId is null for the waiting
     * scope.
     */
    private record BookInputs(UUID matchId, RosterConfiguration configuration, Set<String> setupGuaranteed,
                              List<PublicRoleRuleView> rules) {
    }

    /**
     * Holds projected reference documents keyed by room epoch and scope. referenceDocument prunes
     * it after every projection down to the waiting, current, last and active keys of the current
     * epoch.
     */
    private final PublicReferenceProjector references = new PublicReferenceProjector();
    /**
     * Set only by retainResultReference. It keeps a finished match's document from being pruned
     * and lets it be resent to players after the match ends.
     */
    private UUID lastReferenceMatchId;
    /**
     * The most recent match scope projected with an active session. It is never cleared here, so
     * that match's document stays retained for the current epoch.
     */
    private UUID activeReferenceMatchId;

    UUID lastReferenceMatchId() {
        return lastReferenceMatchId;
    }

    /**
     * Projects the waiting-scope document, or gets it back from the projector, which also prunes
     * stale documents, and reports that document's revision.
     */
    long waitingReferenceRevision() {
        return referenceDocument(null).revision();
    }

    /**
     * The match is remembered only if its document already exists under the current epoch.
     * Otherwise the previous value is kept.
     */
    void retainResultReference(UUID match) {
        if (references.get(new ReferenceKey(room.presence().epoch(), match)) != null) {
            lastReferenceMatchId = match;
        }
    }

    /**
     * Called for its side effect. It projects and stores the match-scope document and marks that
     * match as active, so later pruning keeps it.
     */
    void captureMatchReference(GameSession session) {
        referenceDocument(session);
    }

    /**
     * Requests carrying an epoch other than the room's current one are dropped, so a client
     * holding an old room identity receives nothing.
     */
    public void requestReferences(ServerPlayer player, UUID epoch) {
        if (!room.presence().epoch().equals(epoch)) {
            return;
        }
        publication.requestReferences(player);
    }

    void disconnected(UUID player) {
        publication.disconnected(player);
    }
    /**
     * A count of -1 differs from any real count, so the first participant change seen after
     * evidence is ready always reaches onParticipantCountChanged and can adapt the roster.
     */
    private List<PlayerConnectionCoordinator.WaitingPlayerStatus> previousParticipants = List.of();
    private int previousParticipantCount = -1;

    /**
     * hostedMaps may be null, which selects dedicated storage. The room and content inputs are not
     * needed here because every adapter reads them lazily.
     */
    WaitingConfigurationCoordinator(
            DedicatedWaitingConfigStore store,
            Runnable requireWaiting,
            Runnable requireWaitingState,
            MinecraftServer server,
            HostedMapService hostedMaps) {
        this.hostedMaps = hostedMaps;
        // The commit gets one validator for live edits and a more lenient one for loaded
        // documents. It also gets gameSettingsChanged as its change callback and the server's
        // managedBlock for blocking waits. The hosted commit hook is null in dedicated mode.
        commit = new WaitingConfigurationCommit(
                store,
                requireWaiting,
                requireWaitingState,
                this::validateWaitingConfiguration,
                this::validatePersistedWaitingConfiguration,
                this::gameSettingsChanged,
                server::managedBlock,
                hostedMaps == null ? null : new WaitingConfigurationCommit.HostedCommit() {
                    @Override
                    public CompletableFuture<Void> commit(WaitingConfig candidate, UUID operation, String digest) {
                        return hostedMaps.commit(candidate, operation, digest);
                    }

                    @Override
                    public CompletableFuture<Void> verify() {
                        return hostedMaps.verifySnapshot();
                    }
                });
        // Each override reads this coordinator's bound records at call time, so the builder always
        // sees the current map sources, room epoch and revisions.
        projection = new SetupProjectionBuilder(new SetupProjectionBuilder.Inputs() {
            @Override
            public ContentCatalog content() {
                return WaitingConfigurationCoordinator.this.content.catalog();
            }

            @Override
            public RosterConfigurationValidator rosterValidator() {
                return WaitingConfigurationCoordinator.this.content.validator();
            }

            @Override
            public RoleSynergyValidator synergyValidator() {
                return WaitingConfigurationCoordinator.this.content.synergy();
            }

            @Override
            public WaitingRosterConfigurationEditor rosterEditor() {
                return WaitingConfigurationCoordinator.this.content.editor();
            }

            @Override
            public MapRepository maps() {
                return WaitingConfigurationCoordinator.this.content.maps();
            }

            @Override
            public WorldState templateState(MapDefinition map) {
                return WaitingConfigurationCoordinator.this.content.worlds().templateState(map);
            }

            @Override
            public boolean hasCompiledAcoustics(MapDefinition map) {
                return WaitingConfigurationCoordinator.this.content.compiledAcoustics().test(map);
            }

            @Override
            public MatchPresetRepository matchPresets() {
                return WaitingConfigurationCoordinator.this.content.presets();
            }

            @Override
            public boolean installedSources() {
                return WaitingConfigurationCoordinator.this.room.hosted();
            }

            @Override
            public MapDefinition matchMap(String id) {
                return WaitingConfigurationCoordinator.this.content.sources().matchMap(id);
            }

            @Override
            public MapDefinition requireMatchMap(String id) {
                return WaitingConfigurationCoordinator.this.content.sources().requireMatchMap(id);
            }

            @Override
            public Collection<MapDefinition> matchMaps() {
                return WaitingConfigurationCoordinator.this.content.sources().matchMaps();
            }

            @Override
            public void requireWaitingState() {
                WaitingConfigurationCoordinator.this.room.requireWaitingState().run();
            }

            @Override
            public List<UUID> waitingParticipants() {
                return WaitingConfigurationCoordinator.this.room.connections().waitingParticipants();
            }

            @Override
            public WaitingRoster.Snapshot waitingRosterSnapshot() {
                return WaitingConfigurationCoordinator.this.room.connections().waitingRosterSnapshot();
            }

            @Override
            public List<PlayerConnectionCoordinator.WaitingPlayerStatus> waitingPlayerStatuses() {
                return WaitingConfigurationCoordinator.this.room.connections().waitingPlayerStatuses();
            }

            @Override
            public UUID roomEpoch() {
                return WaitingConfigurationCoordinator.this.room.presence().epoch();
            }

            @Override
            public long editorRevision() {
                return WaitingConfigurationCoordinator.this.room.presence().editorRevision();
            }

            @Override
            public long rosterRevision() {
                return WaitingConfigurationCoordinator.this.room.presence().rosterRevision();
            }

            @Override
            public AdministrationAvailability administrationAvailability() {
                // Passing null asks for availability that is not tied to a specific player.
                return WaitingConfigurationCoordinator.this.room.availability().administrationAvailability(null);
            }

            // When no issue code starts with "room.tutorial.", the assessment list is returned
            // unchanged. Otherwise any issue whose code has an entry in the affected map is
            // rebuilt. For example, "room.tutorial.x" with names [a, b] becomes
            // "room.tutorial.x.named" with those names as its arguments, and other issues pass
            // through as they are.
            @Override
            public List<ValidationIssue> startIssues() {
                var room = WaitingConfigurationCoordinator.this.room;
                var issues = room.availability().startAssessment();
                if (issues.stream().noneMatch(issue -> issue.code().startsWith("room.tutorial."))) {
                    return issues;
                }
                // Tutorial issues get a ".named" variant listing the affected participants.
                var affected = room.connections().affectedTutorialParticipants();
                return issues.stream().map(issue -> {
                    var names = affected.get(issue.code());
                    return names == null
                            ? issue
                            : new ValidationIssue(issue.severity(), issue.code() + ".named", issue.path(), names);
                }).toList();
            }
        }, commit::config, commit::revision, this::validateWaitingConfiguration, this::resolveGameConfig);
        // Adapter through which the scheduler reads tick, room state and players and sends
        // payloads. Like the projection adapter, it reads the bound records at call time.
        publication = new SetupPublicationScheduler(new SetupPublicationScheduler.Access() {
            @Override
            public long tick() {
                return WaitingConfigurationCoordinator.this.room.server().getTickCount();
            }

            @Override
            public boolean waiting() {
                return WaitingConfigurationCoordinator.this.room.waiting().getAsBoolean();
            }

            @Override
            public boolean activeMatch() {
                return WaitingConfigurationCoordinator.this.room.session().get() != null;
            }

            // Settings are available only when a map id is selected and that id still resolves to
            // a match map from the current sources.
            @Override
            public boolean settingsAvailable() {
                return WaitingConfigurationCoordinator.this.waitingConfig().mapId() != null
                        && WaitingConfigurationCoordinator.this.content.sources()
                        .matchMap(WaitingConfigurationCoordinator.this.waitingConfig().mapId()) != null;
            }

            @Override
            public int waitingPlayerCount() {
                return WaitingConfigurationCoordinator.this.room.connections().waitingPlayerCount();
            }

            @Override
            public List<ServerPlayer> players() {
                return WaitingConfigurationCoordinator.this.room.server().getPlayerList().getPlayers();
            }

            @Override
            public boolean administrator(ServerPlayer player) {
                return WaitingConfigurationCoordinator.this.room.availability().canOpenLobbySetup(player);
            }

            @Override
            public void send(ServerPlayer player, CustomPacketPayload payload) {
                WaitingConfigurationCoordinator.this.room.packets().send(player, payload);
            }

            // Pushed snapshots use SetupSnapshotPayload.PUSH as their request id instead of a
            // client-supplied one.
            @Override
            public SetupSnapshotPayload snapshot() {
                return WaitingConfigurationCoordinator.this.setupSnapshot(SetupSnapshotPayload.PUSH);
            }

            // Refreshes the waiting document and, during a match, the match document too, so that
            // both are current before references are sent.
            @Override
            public void prepareReferences() {
                WaitingConfigurationCoordinator.this.referenceDocument(null);
                if (WaitingConfigurationCoordinator.this.room.session().get() != null) {
                    WaitingConfigurationCoordinator.this.referenceDocument(WaitingConfigurationCoordinator.this.room.session().get());
                }
            }

            @Override
            public void sendReferences(ServerPlayer player) {
                WaitingConfigurationCoordinator.this.publishBookReference(player);
            }

            @Override
            public BookReferenceView bookReference() {
                return WaitingConfigurationCoordinator.this.bookReferenceView();
            }
        });
    }

    /**
     * Binding happens once. A second call throws IllegalStateException, and null arguments are
     * rejected by requireNonNull before either field is set.
     */
    void bind(Content content, Room room) {
        if (this.content != null || this.room != null) throw new IllegalStateException("Configuration inputs already bound");
        this.content = Objects.requireNonNull(content);
        this.room = Objects.requireNonNull(room);
    }

    /**
     * Runs only while waiting. The settings revision is sampled first, so gameSettingsChanged is
     * raised at the end only if nothing during this flush already advanced it.
     */
    void flushRoleSetupChanges() {
        if (!room.waiting().getAsBoolean()) {
            return;
        }
        var revisionBefore = projection.gameSettingsRevision();
        var participants = room.connections().waitingPlayerStatuses();
        // The baseline is updated only once participation evidence is ready. Until then a change
        // stays pending and is detected again on a later flush.
        if (!participants.equals(previousParticipants) && room.connections().participationEvidenceReady()) {
            // Only included participants count toward adaptation. Any other status change still
            // marks role setup dirty and republishes, but with an unchanged count
            // onParticipantCountChanged returns at once.
            var count = (int) participants.stream()
                    .filter(PlayerConnectionCoordinator.WaitingPlayerStatus::included)
                    .count();
            onParticipantCountChanged(previousParticipantCount, count);
            previousParticipants = participants;
            previousParticipantCount = count;
            publication.markRoleSetupDirty();
            invalidateSetupProjection();
        }
        // Waiting is checked again because the participant handling above can commit a new roster
        // before the dirty flag is consumed.
        if (!room.waiting().getAsBoolean()) {
            return;
        }
        // Consuming the dirty flag without a settings revision change raises gameSettingsChanged
        // once, so settings views and the book reference are refreshed.
        if (publication.takeRoleSetupDirty()) {
            if (projection.gameSettingsRevision() == revisionBefore) {
                gameSettingsChanged();
            }
        }
    }

    List<RoleSynergyIssue> roleSynergyIssues(RosterConfiguration configuration, int count) {
        return projection.roleSynergyIssues(configuration, count);
    }

    public RosterSetupView rosterSetupView() {
        return projection.rosterSetupView();
    }

    public MatchSetupView matchSetupView() {
        return projection.matchSetupView();
    }

    public GameSettingsView gameSettingsView() {
        return projection.gameSettingsView();
    }

    public GameSettingsView gameSettingsView(WaitingConfig candidate, int count) {
        return projection.gameSettingsView(candidate, count);
    }

    SetupSnapshotPayload setupSnapshot(UUID requestId) {
        return projection.setupSnapshot(requestId);
    }

    WorldState mapWorldState(MapDefinition map) {
        return projection.mapWorldState(map);
    }

    public MapCompatibilityReport analyzeMap(MapDefinition map, int count) {
        return projection.analyzeMap(map, count);
    }

    List<ValidationIssue> matchMapIssues(MapDefinition map, int count) {
        return projection.matchMapIssues(map, count);
    }

    /**
     * Each roster edit checks the waiting guard, derives a new roster from the current one through
     * the editor, and commits it with the map and overrides unchanged.
     */
    public void setRoleEnabled(String roleId, boolean enabled) {
        room.requireWaiting().run();
        commitRoster(content.editor().setRoleEnabled(waitingConfig().roster(), roleId, enabled));
    }

    public void setRosterCounts(RosterCounts counts) {
        room.requireWaiting().run();
        commitRoster(content.editor().setCounts(waitingConfig().roster(), counts));
    }

    public void applyRolePoolOperation(RolePoolOperation operation) {
        room.requireWaiting().run();
        // The switch expression has no default, so it must cover every RolePoolOperation constant.
        commitRoster(switch (operation) {
            case ENABLE_ALL -> content.editor().enableAll(waitingConfig().roster());
            case DISABLE_ALL -> content.editor().disableAll(waitingConfig().roster());
        });
    }

    /**
     * Goes through the logging commitWaitingConfig overload, so a write failure is logged and not
     * thrown to the caller.
     */
    void commitRoster(WaitingRosterConfig roster) {
        commitWaitingConfig(waitingConfig().withRoster(roster));
    }

    long waitingConfigRevision() {
        return commit.revision();
    }

    /**
     * In hosted mode the hosted snapshot's config and revision are used and the dedicated snapshot
     * is ignored. In both modes a loaded config is checked by the persisted-config validator
     * before the commit is initialised, so any failure it throws stops initialisation.
     */
    void initializeWaitingConfig(Optional<AtomicDocumentStore.Snapshot<WaitingConfigurationDocument>> dedicated) {
        if (hostedMaps != null) {
            HostedRoomStateStore.Snapshot snapshot = hostedMaps.snapshot();
            validatePersistedWaitingConfiguration(snapshot.config());
            commit.initializeHosted(snapshot.config(), snapshot.configRevision());
        } else {
            dedicated.ifPresent(snapshot -> validatePersistedWaitingConfiguration(snapshot.value().config()));
            commit.initialize(dedicated);
        }
    }

    Optional<WaitingConfigurationDocument> persistedOperation(UUID operationId) {
        return commit.persistedOperation(operationId);
    }

    /**
     * Replaces the current config and revision with the hosted snapshot's, without running either
     * validator here.
     */
    public void adoptHostedSnapshot(HostedRoomStateStore.Snapshot snapshot) {
        commit.adoptHosted(snapshot.config(), snapshot.configRevision());
    }

    /**
     * Fire-and-forget form. It logs any failure as a warning and still returns the original
     * future, so callers that wait on it also see the failure.
     */
    CompletableFuture<Void> commitWaitingConfig(WaitingConfig candidate) {
        var completion = commitWaitingConfig(candidate, null, null);
        completion.whenComplete((ignored, failure) -> {
            if (failure != null) {
                Veiled.LOGGER.warn("Waiting configuration write failed", failure);
            }
        });
        return completion;
    }

    /**
     * operation and digest are null for local edits. The commit passes them on to the hosted
     * commit, where one is present.
     */
    CompletableFuture<Void> commitWaitingConfig(WaitingConfig candidate, UUID operation, String digest) {
        return commit.commit(candidate, operation, digest);
    }

    boolean saving() {
        return commit.saving();
    }

    boolean blocked() {
        return commit.blocked();
    }

    boolean uncertain() {
        return commit.uncertain();
    }

    void tickPersistence() {
        commit.tick();
    }

    void closeStorage() {
        commit.close();
    }

    /**
     * Shutdown is two-phase: beginClose starts closing and returns a future, then
     * finishStorageShutdown gives the commit one more tick.
     */
    CompletableFuture<Void> beginStorageShutdown() {
        return commit.beginClose();
    }

    void finishStorageShutdown() {
        commit.tick();
    }

    /**
     * Test hooks that replace or restore the config directly through the commit and skip the
     * guards and validation used by the public edit methods.
     */
    void replaceWaitingConfigForTest(WaitingConfig candidate) {
        commit.replaceForTest(candidate);
    }

    void restoreWaitingConfigForTest(
            WaitingConfig candidate,
            Optional<AtomicDocumentStore.Snapshot<WaitingConfigurationDocument>> persisted) {
        commit.restoreForTest(candidate, persisted);
    }

    RosterConfigurationValidator.Result validateRosterConfiguration(RosterConfiguration configuration, int playerCount) {
        return content.validator().validate(configuration, playerCount);
    }

    /**
     * Delegates to the validator's minimumVillagerBurdenerSlots for the given roster and player
     * count.
     */
    int minimumHitmanEligibleSlots(RosterConfiguration configuration, int playerCount) {
        return content.validator().minimumVillagerBurdenerSlots(configuration, playerCount);
    }

    /**
     * The role ids that can occur in the current waiting roster. The role pool checks below derive
     * their answers from this set.
     */
    public Set<String> configuredRoleIds() {
        return waitingConfig().roster().configuration().possibleRoleIds();
    }

    BookReferenceView bookReferenceView() {
        return bookReferenceView(room.session().get());
    }

    /**
     * During a match the match's roster, public contract roles and match rules are used. Otherwise
     * the waiting roster is used with rules derived from the candidate analysis for the current
     * participant count. All inputs are computed on every call; only the projection is skipped
     * when they equal the cached ones, in which case the same view and revision come back.
     */
    private BookReferenceView bookReferenceView(GameSession active) {
        var configuration = active == null
                ? waitingConfig().roster().configuration()
                : active.rosterConfiguration();
        // The set is copied so that the cached inputs hold their own set, which compares by
        // contents.
        var setupGuaranteed = active == null ? Set.<String>of() :
                Set.copyOf(active.setupPlan().publicHitmanContractRoleIds());
        var publicRules = active == null
                ? candidatePublicRules(waitingConfig(), projection.candidateRosterAnalysis(waitingConfig(), room.connections().waitingParticipants().size()).synergy())
                : matchPublicRules(active, configuration);
        var inputs = new BookInputs(active == null ? null : active.matchId().value(), configuration, setupGuaranteed, publicRules);
        if (inputs.equals(cachedBookInputs)) return cachedBookReference;
        cachedBookReference = BookReferenceProjector.project(
                cachedBookReference == null ? 0 : cachedBookReference.revision() + 1, content.catalog(), configuration, setupGuaranteed, publicRules, content.analysis());
        cachedBookInputs = inputs;
        return cachedBookReference;
    }

    /**
     * Synergy issues for a match are computed from the public roster total and the match's own
     * role rules, then the interaction rule is added where needed.
     */
    private List<PublicRoleRuleView> matchPublicRules(GameSession active, RosterConfiguration configuration) {
        var rules = active.matchParameters().roleRules();
        var count = configuration.publicCounts().total();
        return addPublicInteractions(publicRules(rules), projection.cachedSynergyIssues(configuration, count, rules));
    }

    private static List<PublicRoleRuleView> publicRules(RoleRuleValues rules) {
        return PublicRuleProjector.project(CoreRolePublicRules.resolve(rules));
    }

    SetupProjectionBuilder.CandidateRosterAnalysis candidateRosterAnalysis(WaitingConfig candidate, int count) {
        return projection.candidateRosterAnalysis(candidate, count);
    }

    List<PublicRoleRuleView> candidatePublicRules(WaitingConfig candidate, List<RoleSynergyIssue> synergy) {
        return addPublicInteractions(lobbyPublicRoleRules(candidate), synergy);
    }

    /**
     * The hunter_snitch rule is appended once when at least one issue has mechanic "hunter_snitch"
     * and kind INTERACTION_RISK, however many match. With no such issue the base list is returned
     * as it is; otherwise an unmodifiable copy is returned.
     */
    static List<PublicRoleRuleView> addPublicInteractions(List<PublicRoleRuleView> base, List<RoleSynergyIssue> issues) {
        if (issues.stream().noneMatch(issue -> issue.mechanicId().equals("hunter_snitch") && issue.kind() == RoleSynergyKind.INTERACTION_RISK)) {
            return base;
        }
        var result = new ArrayList<>(base);
        result.add(new PublicRoleRuleView("hunter", "hunter_snitch",
                List.of(PublicRuleArgumentView.role("snitch", "snitch"))));
        return List.copyOf(result);
    }

    /**
     * With no map, a single placeholder rule "map_unselected" is returned. If resolving the map's
     * settings or role rules throws IllegalArgumentException or IllegalStateException, the
     * placeholder is "configuration_invalid".
     */
    private List<PublicRoleRuleView> lobbyPublicRoleRules(WaitingConfig candidate) {
        if (candidate.mapId() == null) return List.of(unresolvedPublicRoleRule("map_unselected"));
        try {
            var effective = resolveGameConfig(content.sources().requireMatchMap(candidate.mapId()), candidate.gameOverrides());
            return publicRules(MatchParameters.resolveRoleRules(effective, candidate.roster().configuration()));
        } catch (IllegalArgumentException | IllegalStateException invalidConfiguration) {
            return List.of(unresolvedPublicRoleRule("configuration_invalid"));
        }
    }

    /**
     * Placeholders have an empty role id and no arguments, so they carry only the rule id.
     */
    private static PublicRoleRuleView unresolvedPublicRoleRule(String ruleId) {
        return new PublicRoleRuleView("", ruleId, List.of());
    }

    void publishBookReference() {
        publication.publishBookReference();
    }

    void markBookReferenceDirty() {
        publication.markBookReferenceDirty();
    }

    /**
     * Both documents are projected before anything is sent, which also prunes the cache. The
     * player then gets presence, the waiting document, the active match document if any, and the
     * last finished match's document when it differs from the active match and is still cached.
     */
    void publishBookReference(ServerPlayer player) {
        var active = room.session().get();
        var waiting = referenceDocument(null);
        var match = active == null ? null : referenceDocument(active);
        room.presence().publish(player);
        room.packets().send(player, new BookReferencePayload(waiting));
        if (match != null) room.packets().send(player, new BookReferencePayload(match));
        if (lastReferenceMatchId != null && (active == null || !lastReferenceMatchId.equals(active.matchId().value()))) {
            var result = references.get(new ReferenceKey(room.presence().epoch(), lastReferenceMatchId));
            if (result != null) room.packets().send(player, new BookReferencePayload(result));
        }
    }

    /**
     * The scope is the WAITING constant or the match id. For the waiting scope, failure to resolve
     * settings, including having no map selected, yields null settings and the
     * "letter.veiled.rules.unresolved" issue in place of an exception.
     */
    private PublicReferenceDocument referenceDocument(GameSession active) {
        var scope = active == null ? BookReferencePayload.WAITING : active.matchId().value();
        PublicMatchSettingsView settings = null;
        List<String> issues = List.of();
        if (active == null) {
            try {
                settings = PublicMatchSettingsProjector.project(scope, effectiveGameConfig());
            } catch (IllegalArgumentException | IllegalStateException unresolved) {
                issues = List.of("letter.veiled.rules.unresolved");
            }
        } else {
            settings = PublicMatchSettingsProjector.project(active);
            activeReferenceMatchId = scope;
        }
        // After projecting, the cache keeps only the waiting key, this key and the last and active
        // match keys of the current epoch. After an epoch change, every document from older epochs
        // is therefore dropped on the next call.
        var key = new ReferenceKey(room.presence().epoch(), scope);
        var document = references.project(key, bookReferenceView(active), settings, issues);
        var retained = new HashSet<ReferenceKey>();
        retained.add(new ReferenceKey(room.presence().epoch(), BookReferencePayload.WAITING));
        retained.add(key);
        if (lastReferenceMatchId != null) retained.add(new ReferenceKey(room.presence().epoch(), lastReferenceMatchId));
        if (activeReferenceMatchId != null) retained.add(new ReferenceKey(room.presence().epoch(), activeReferenceMatchId));
        references.retain(retained);
        return document;
    }

    void publishLobbyPresence() {
        publication.publishLobbyPresence();
    }

    public WaitingConfig waitingConfig() {
        return commit.config();
    }

    public void selectMap(String id) {
        selectMap(id, false);
    }

    /**
     * Checks run in order: the waiting guard, no open editor on the map, the map exists, no
     * storage conflict, and the settings resolve. Unless clearOverrides is set, the current
     * overrides carry over, so overrides that are invalid on the new map reject the selection
     * before anything is committed.
     */
    public void selectMap(String id, boolean clearOverrides) {
        room.requireWaiting().run();
        if (room.editors().hasActiveSessionFor(id)) {
            throw VeiledOperationException.translated("error.veiled.map.select_blocked_while_editing");
        }
        MapDefinition map = content.sources().requireMatchMap(id);
        if (room.storage().conflicts(id, map.worldTemplateId())) {
            throw new IllegalStateException("Map storage is busy");
        }
        GameConfigOverrides next = clearOverrides ? GameConfigOverrides.none() : waitingConfig().gameOverrides();
        resolveGameConfig(map, next);
        WaitingConfig candidate = new WaitingConfig(id, waitingConfig().roster(), next);
        commitWaitingConfig(candidate);
    }

    /**
     * Only IllegalArgumentException from the editor is turned into the translated player-count
     * error. Other failures propagate unchanged.
     */
    public void applyPreset(String id, int targetPlayerCount) {
        room.requireWaiting().run();
        WaitingRosterConfig roster;
        try {
            roster = content.editor().applyPreset(id, targetPlayerCount);
        } catch (IllegalArgumentException failure) {
            throw VeiledOperationException.translated(
                    "error.veiled.roster.preset_player_count_unsupported", id, targetPlayerCount);
        }
        commitRoster(roster);
    }

    /**
     * The target count is the size of the waiting participant list, read only after participation
     * evidence is required.
     */
    public void applyPreset(String id) {
        room.connections().requireParticipationEvidence();
        applyPreset(id, room.connections().waitingParticipants().size());
    }

    public void applyMatchPreset(String id) {
        applyMatchPreset(content.presets().require(id));
    }

    /**
     * A preset without a map keeps the current selection. The target map must not be open in an
     * editor, and the currently selected map must also be stable. The roster comes from the preset
     * for the current participant count, and the preset's overrides replace the current ones
     * entirely.
     */
    void applyMatchPreset(MatchPreset preset) {
        room.requireWaiting().run();
        room.connections().requireParticipationEvidence();
        var roster = content.editor().applyPreset(preset.rosterPresetId(), room.connections().waitingParticipants().size());
        var mapId = preset.mapId() == null ? waitingConfig().mapId() : preset.mapId();
        if (mapId != null && room.editors().hasActiveSessionFor(mapId)) {
            throw VeiledOperationException.translated("error.veiled.map.select_blocked_while_editing");
        }
        requireSelectedMapDefaultsStable();
        commitWaitingConfig(new WaitingConfig(mapId, roster, preset.gameOverrides()));
    }

    /**
     * No-op when the count is unchanged or evidence is not ready. While a save is running or
     * hosted maps are blocked, the adaptation is only flagged for later.
     */
    void onParticipantCountChanged(int previousCount, int newCount) {
        if (previousCount == newCount || !room.connections().participationEvidenceReady()) return;
        // Adaptation waits until no write is in progress; publishPendingConfiguration retries it.
        if (saving() || hostedMaps != null && hostedMaps.blocked()) {
            rosterAdaptationPending = true;
            return;
        }
        adaptRoster(newCount);
    }

    /**
     * Adapts only a roster that opts in and names a source preset. If that preset is missing or
     * does not support the new count, for example a preset supporting 6 to 8 players when the
     * count rises to 9, the roster stays as it is.
     */
    private void adaptRoster(int newCount) {
        var roster = waitingConfig().roster();
        if (!roster.automaticallyAdapt() || roster.sourcePresetId() == null) return;

        RosterPreset preset = content.catalog().presets().get(roster.sourcePresetId());
        if (preset != null && preset.supports(newCount)) {
            commitRoster(content.editor().applyPreset(preset.id(), newCount));
        }
    }

    /**
     * Presets are reloaded only after the config reload completes normally. If the reload fails,
     * the preset reload is skipped and the returned future fails.
     */
    public CompletableFuture<Void> reloadConfig() {
        return commit.reload().thenRun(content.presets()::reload);
    }

    public CompletableFuture<Void> saveConfig() {
        return commit.save();
    }

    public CompletableFuture<Void> reconcileConfig() {
        return commit.reconcile();
    }

    /**
     * True when the catalog holds at least one role that the current roster cannot produce.
     */
    public boolean hasRolesToEnable() {
        return content.catalog().roles().keySet().stream().anyMatch(role -> !configuredRoleIds().contains(role));
    }

    public boolean hasRolesToDisable() {
        return !configuredRoleIds().isEmpty();
    }

    /**
     * True when at least one catalog setting has a non-null override value.
     */
    public boolean hasGameOverrides() {
        GameConfigOverrides overrides = waitingConfig().gameOverrides();
        return GameSettingCatalog.all().stream().anyMatch(key -> key.overrideValue(overrides) != null);
    }

    /**
     * Throws IllegalStateException when no map is selected. referenceDocument relies on that to
     * report unresolved rules instead of failing.
     */
    public GameConfig effectiveGameConfig() {
        if (waitingConfig().mapId() == null) throw new IllegalStateException("No map selected");
        return resolveGameConfig(content.sources().requireMatchMap(waitingConfig().mapId()), waitingConfig().gameOverrides());
    }

    /**
     * Also runs as the commit's change callback. It refreshes the settings projection and
     * schedules setup and book reference republication.
     */
    void gameSettingsChanged() {
        projection.gameSettingsChanged();
        publication.invalidateSetup();
        publication.markBookReferenceDirty();
    }

    public void invalidateSetupProjection() {
        publication.invalidateSetup();
        projection.invalidate();
    }

    boolean bookReferencePublicationDue(long tick) {
        return publication.bookReferencePublicationDue(tick);
    }

    void publishSetupBaseline(ServerPlayer player) {
        publication.publishSetupBaseline(player);
    }

    /**
     * Runs only while waiting. A deferred roster adaptation is retried once evidence is ready and
     * neither the commit nor hosted maps are blocked, before pending configuration is published.
     */
    void publishPendingConfiguration(long tick) {
        if (!room.waiting().getAsBoolean()) return;
        if (rosterAdaptationPending
                && room.connections().participationEvidenceReady()
                && !blocked()
                && (hostedMaps == null || !hostedMaps.blocked())) {
            rosterAdaptationPending = false;
            adaptRoster(room.connections().waitingParticipants().size());
        }
        publication.publishPendingConfiguration(tick);
    }

    /**
     * Only MATCH maps are accepted. The map's defaults are merged with the overrides, and the
     * result is validated before it is returned, so callers use this both to compute settings and
     * as a validity check.
     */
    public GameConfig resolveGameConfig(MapDefinition map, GameConfigOverrides overrides) {
        if (map.kind() != MapKind.MATCH) throw new IllegalArgumentException("Match map required");
        var config = GameConfigResolver.resolve(map.gameDefaults(), overrides);
        GameConfigValidator.validate(config);
        return config;
    }

    /**
     * Override edits are refused while the selected map has an open editor session, because the
     * defaults they apply to could still change.
     */
    void requireSelectedMapDefaultsStable() {
        String mapId = waitingConfig().mapId();
        if (mapId != null && room.editors().hasActiveSessionFor(mapId)) {
            throw VeiledOperationException.translated("error.veiled.map.finish_edit_before_overrides");
        }
    }

    /**
     * A hosted room's map is pinned: the candidate's map id must equal the hosted map id, and two
     * nulls count as equal. A known map must resolve with the candidate's overrides. An unknown
     * map is allowed in hosted rooms but must resolve in dedicated ones. Every possible role id is
     * looked up in the catalog.
     */
    void validateWaitingConfiguration(WaitingConfig candidate) {
        ConfigValidator.validate(candidate);
        if (room.hosted() && !Objects.equals(content.sources().hostedMapId(), candidate.mapId())) {
            throw VeiledOperationException.translated("error.veiled.setup.hosted_map_pinned");
        }
        if (candidate.mapId() != null) {
            var map = content.sources().matchMap(candidate.mapId());
            if (map != null) {
                resolveGameConfig(map, candidate.gameOverrides());
            } else if (!room.hosted()) {
                content.sources().requireMatchMap(candidate.mapId());
            }
        }
        for (String roleId : candidate.roster().configuration().possibleRoleIds()) {
            content.catalog().role(roleId);
        }
    }

    /**
     * More lenient than live validation. A missing map or settings that fail to resolve are only
     * logged and the selection is kept, while structural and role lookup failures still propagate.
     */
    void validatePersistedWaitingConfiguration(WaitingConfig candidate) {
        ConfigValidator.validate(candidate);
        for (String roleId : candidate.roster().configuration().possibleRoleIds()) {
            content.catalog().role(roleId);
        }
        if (candidate.mapId() == null) {
            return;
        }
        var map = content.sources().matchMap(candidate.mapId());
        if (map == null) {
            Veiled.LOGGER.warn(
                    "Saved map selection '{}' is unavailable. The selection is being retained.",
                    candidate.mapId());
            return;
        }
        try {
            resolveGameConfig(map, candidate.gameOverrides());
        } catch (RuntimeException failure) {
            Veiled.LOGGER.warn(
                    "Selected map '{}' has invalid settings. The selection is being retained.",
                    candidate.mapId(),
                    failure);
        }
    }

    public void setGameOverride(GameSettingKey key, String raw) {
        applyGameOverrideChanges(List.of(new GameSettingOverrideChange.Set(key, raw)));
    }

    /**
     * The id-based form applies a single change directly. The key-based forms above go through the
     * batch path instead.
     */
    public void setGameOverride(String id, String raw) {
        var next = GameSettingCatalog.require(id).setOverride(waitingConfig().gameOverrides(), raw);
        saveGameOverrides(next);
    }

    /**
     * Each change becomes a payload change: Clear sets the clear flag with an empty value, and Set
     * carries its raw text.
     */
    public void applyGameOverrideChanges(List<GameSettingOverrideChange> changes) {
        var definitions = changes.stream()
                .map(change -> new ApplyGameSettingOverridesPayload.Change(change.key().id(),
                        change instanceof GameSettingOverrideChange.Clear,
                        change instanceof GameSettingOverrideChange.Set set ? set.raw() : ""))
                .toList();
        applyGameSettingChanges(definitions);
    }

    /**
     * Changes are applied in order onto the current overrides and committed together. A repeated
     * setting id or an unknown id throws before anything is saved, so a batch is never partly
     * committed.
     */
    public void applyGameSettingChanges(List<ApplyGameSettingOverridesPayload.Change> changes) {
        var next = waitingConfig().gameOverrides();
        var seen = new HashSet<String>();
        for (var change : changes) {
            if (!seen.add(change.setting())) throw new IllegalArgumentException("Duplicate setting change");
            var definition = GameSettingCatalog.require(change.setting());
            next = change.clear() ? definition.clearOverride(next) : definition.setOverride(next, change.value());
        }
        saveGameOverrides(next);
    }

    public void clearGameOverride(GameSettingKey key) {
        applyGameOverrideChanges(List.of(new GameSettingOverrideChange.Clear(key)));
    }

    public void clearGameOverride(String id) {
        var next = GameSettingCatalog.require(id).clearOverride(waitingConfig().gameOverrides());
        saveGameOverrides(next);
    }

    /**
     * Every override edit passes the waiting guard and the editor check before validation and
     * commit.
     */
    private void saveGameOverrides(net.dornerex.veiled.config.model.GameConfigOverrides next) {
        room.requireWaiting().run();
        requireSelectedMapDefaultsStable();
        commitValidatedOverrides(next);
    }

    public void clearGameOverrides() {
        room.requireWaiting().run();
        requireSelectedMapDefaultsStable();
        GameConfigOverrides next = GameConfigOverrides.none();
        commitValidatedOverrides(next);
    }

    /**
     * The new overrides are resolved against the selected map before the candidate is committed,
     * so invalid values are rejected without changing the stored config.
     */
    private void commitValidatedOverrides(GameConfigOverrides next) {
        resolveGameConfig(content.sources().requireMatchMap(waitingConfig().mapId()), next);
        WaitingConfig candidate = waitingConfig().withGameOverrides(next);
        commitWaitingConfig(candidate);
    }

    /**
     * Ignored during an active match. Otherwise role setup is marked dirty and the setup
     * projection is invalidated so it is rebuilt and republished.
     */
    void markRoleSetupDirty() {
        if (room.session().get() == null) {
            publication.markRoleSetupDirty();
            invalidateSetupProjection();
        }
    }

}
