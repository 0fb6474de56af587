/*
 * Moves a match from the waiting room to an active game in two halves. The synchronous startGame
 * validates the setup, allocates and checks a role roster, registers a PendingMatchStart and
 * begins asynchronous world creation and chunk preparation. finishPendingMatchStart is then called
 * repeatedly and advances that pending start one gate at a time: voice handoff, rule preparation,
 * participant initialization in small batches, client load acknowledgements and finally
 * activation. The one PendingMatchStart held by the runtime owner carries all state between those
 * calls. Every failure, cancellation or stage timeout records one terminal outcome on the trace,
 * aborts the pending start and goes through the shutdown coordinator's failed-start cleanup.
 */
package net.dornerex.veiled.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.config.model.GameConfigResolver;
import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.config.validation.ConfigValidationIssue;
import net.dornerex.veiled.config.validation.ConfigValidator;
import net.dornerex.veiled.config.validation.GameConfigValidator;
import net.dornerex.veiled.config.validation.MatchGameConfigValidator;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.debug.performance.StartupOutcome;
import net.dornerex.veiled.debug.performance.StartupTrace;
import net.dornerex.veiled.game.content.core.abilities.policy.HitmanEligibleRoles;
import net.dornerex.veiled.game.content.core.roles.setup.HitmanRoleSetup;
import net.dornerex.veiled.game.content.role.roster.model.RoleRoster;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;
import net.dornerex.veiled.game.content.role.roster.model.RosterSamplingRules;
import net.dornerex.veiled.game.content.role.roster.search.RosterPreflight;
import net.dornerex.veiled.game.content.setup.MatchSetupPlan;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.error.GameRuleException;
import net.dornerex.veiled.game.session.random.RandomDomain;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchId;
import net.dornerex.veiled.game.session.state.MatchParameters;
import net.dornerex.veiled.infrastructure.acoustic.access.MatchPortalAccessService;
import net.dornerex.veiled.infrastructure.acoustic.access.MatchPortalStateController;
import net.dornerex.veiled.infrastructure.voice.SpatialVoiceSnapshot;
import net.dornerex.veiled.infrastructure.world.ResolvedMatchSource;
import net.dornerex.veiled.infrastructure.world.api.MatchWorlds;
import net.dornerex.veiled.infrastructure.world.preparation.MatchPreparationProgress;
import net.dornerex.veiled.infrastructure.world.preparation.MatchPreparationStage;
import net.dornerex.veiled.infrastructure.world.preparation.PreparationLimits;
import net.dornerex.veiled.infrastructure.world.preparation.PreparedMatchRuntime;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.map.runtime.RuntimeMap;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.map.validation.ValidationIssue;
import net.dornerex.veiled.network.VeiledNetworking;
import net.dornerex.veiled.network.payload.match.MatchClientLoadingPayload;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupSnapshotPayload;
import net.dornerex.veiled.server.admin.NextMatchRoleAssignments;
import net.dornerex.veiled.server.connection.ClientReadinessTracker;
import net.dornerex.veiled.server.connection.ParticipantInitializationQueue;
import net.dornerex.veiled.server.diagnostic.OperationContext;
import net.dornerex.veiled.server.lifecycle.ActiveMatch;
import net.dornerex.veiled.server.lifecycle.MatchRuntimeOwner;
import net.dornerex.veiled.server.match.GameSessionFactory;
import net.dornerex.veiled.server.match.MatchLocatorPolicy;
import net.dornerex.veiled.server.runtime.MatchMapSourceAccess;
import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.dornerex.veiled.server.setup.GameStartCheck;
import net.dornerex.veiled.server.setup.WaitingRoster;
import net.dornerex.veiled.server.spatial.PlayerSceneTransitionService;
import net.dornerex.veiled.server.spatial.VoiceRoutingRegistry;
import net.dornerex.veiled.telemetry.CaptureOrigin;
import net.dornerex.veiled.telemetry.TelemetryHub;
import net.dornerex.veiled.telemetry.TraceLink;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

public final class MatchStartupCoordinator {
    /**
     * Setup, roster, workspace and output collaborators, set once by bind; startGame and
     * checkStart dereference it without a null check, so bind must run before either.
     */
    private MatchStartupPorts.Ports ports;
    /**
     * Server-scoped services and callbacks shared by every start this coordinator drives.
     */
    private final Runtime runtime;

    /**
     * Mutable state of one in-flight start. startGame passes the server as the executor, so the
     * async continuations in prepare run as server tasks, alongside the tick-driven finisher that
     * reads and writes the same fields.
     */
    public static final class PendingMatchStart {
        private final MatchId matchId;
        private final UUID initiatedBy;
        /**
         * Starts at CREATING_RUNTIME so it matches the RUNTIME_CREATE trace stage that startGame
         * opens first.
         */
        private MatchPreparationProgress progress = MatchPreparationProgress.stage(MatchPreparationStage.CREATING_RUNTIME);
        private final LongSupplier clock;
        /**
         * Reset on every stage change, so timedOut measures time spent in the current stage, not
         * the whole start.
         */
        private long stageStartedNanos;
        private StartupTrace trace;
        /**
         * Null until the first outcome is recorded; finishOutcome keeps only that first one.
         */
        private StartupOutcome terminalOutcome;
        /**
         * Stays null until the one-time setup block in finishPendingMatchStart completes, and that
         * null check is what reruns the block on later ticks.
         */
        private ParticipantInitializationQueue initialization;
        /**
         * Keeps scene leave, voice routing attach and prepareRules to a single run while later
         * ticks keep waiting for the journal.
         */
        private boolean rulesPrepared;
        private ClientReadinessTracker readiness;
        /**
         * Set by abortPreparation; after that updateProgress ignores calls and the world-creation
         * continuation releases the world instead of preparing it.
         */
        private boolean stopped;
        private GameSession session;
        private RuntimeMap runtime;
        private PreparedMatchRuntime prepared;
        private CompletableFuture<Void> ready;
        private List<UUID> participants = List.of();
        /**
         * An empty pin snapshot, so a pending start made through the short constructors still has
         * a value to hand to consumeRoles.
         */
        private NextMatchRoleAssignments.Snapshot rolePins = new NextMatchRoleAssignments.Snapshot(0L, Map.of());

        List<UUID> participants() {
            return participants;
        }

        /**
         * Convenience constructor with no initiator and tick 0.
         */
        PendingMatchStart(MatchId matchId) {
            this(matchId, null, 0L);
        }

        PendingMatchStart(MatchId matchId, UUID initiatedBy, long tick) {
            this(matchId, initiatedBy, tick, System::nanoTime);
        }

        /**
         * Starts the stage timer from the given clock and a placeholder trace on the shared
         * registry with revision 0 and no participants; startGame replaces that trace with one
         * carrying the real registry, map revision and participant count.
         */
        PendingMatchStart(MatchId matchId, UUID initiatedBy, long tick, LongSupplier clock) {
            this.matchId = matchId;
            this.initiatedBy = initiatedBy;
            this.clock = clock;
            this.stageStartedNanos = clock.getAsLong();
            this.trace = new StartupTrace(PerformanceRegistry.shared, matchId.value(), 0L, 0);
        }

        /**
         * A stage change resets the stage timer, closes the previous trace stage and opens the new
         * one; repeated updates within one stage only replace the progress value. During
         * LOADING_CHUNKS the totals are also recorded as counters, so progress 30 of 120 sets
         * requiredChunks 120 and completedChunks 30.
         */
        void updateProgress(MatchPreparationProgress value, long tick) {
            if (stopped) return;
            if (value.stage() != progress.stage()) {
                stageStartedNanos = clock.getAsLong();
                if (trace != null) {
                    trace.finish(traceStage(progress.stage()));
                    trace.begin(traceStage(value.stage()));
                }
            }
            progress = value;
            if (trace != null && value.stage() == MatchPreparationStage.LOADING_CHUNKS) {
                trace.counter("requiredChunks", value.total());
                trace.counter("completedChunks", value.completed());
            }
        }

        /**
         * Returns false when an outcome is already recorded, which lets finishStartOutcome skip
         * completing the trace a second time; a null outcome throws.
         */
        boolean finishOutcome(StartupOutcome outcome) {
            if (terminalOutcome != null) return false;
            terminalOutcome = Objects.requireNonNull(outcome);
            return true;
        }

        MatchPreparationProgress progress() {
            return progress;
        }

        /**
         * Compares nanoseconds since the last stage change to the limit: a limit of 30000 ms is
         * 30,000,000,000 ns, and a limit of 0 is true on the first check.
         */
        boolean timedOut(long millis) {
            return clock.getAsLong() - stageStartedNanos
                    >= TimeUnit.MILLISECONDS.toNanos(millis);
        }

        /**
         * Any stage not listed here, such as PREPARING_SESSION or HANDING_OFF_VOICE, is traced
         * under SESSION_CREATE.
         */
        private static PerformanceStage traceStage(MatchPreparationStage stage) {
            return switch (stage) {
                case CREATING_RUNTIME -> PerformanceStage.RUNTIME_CREATE;
                case LOADING_CHUNKS -> PerformanceStage.CHUNK_PREPARE;
                case LOADING_ACOUSTICS -> PerformanceStage.ACOUSTIC_ARTIFACT_READ;
                case REMOVING_ROOM_BORDERS -> PerformanceStage.ROOM_BORDER_REMOVAL;
                case INITIALIZING_PARTICIPANTS -> PerformanceStage.PARTICIPANT_INITIALIZE;
                case WAITING_FOR_CLIENTS -> PerformanceStage.CLIENT_READINESS;
                default -> PerformanceStage.SESSION_CREATE;
            };
        }

        MatchId matchId() {
            return matchId;
        }

        GameSession session() {
            return session;
        }

        RuntimeMap runtime() {
            return runtime;
        }

        /**
         * Null until prepare has run; finishPendingMatchStart polls isDone on it each call.
         */
        CompletableFuture<Void> ready() {
            return ready;
        }

        /**
         * Overload that reports tick 0 for every progress update.
         */
        void prepare(MatchWorlds worlds, MapDefinition map,
                     BooleanSupplier cancelled,
                     Executor executor,
                     Function<PreparedMatchRuntime, GameSession> createSession) {
            prepare(worlds, map, cancelled, executor, createSession, () -> 0L);
        }

        /**
         * Overload without a resolved source, so the world is built from the map definition.
         */
        void prepare(MatchWorlds worlds, MapDefinition map,
                     BooleanSupplier cancelled,
                     Executor executor,
                     Function<PreparedMatchRuntime, GameSession> createSession,
                     LongSupplier currentTick) {
            prepare(worlds, map, null, cancelled, executor, createSession, currentTick);
        }

        /**
         * Chains world creation, chunk preparation and session creation, with both continuations
         * on the given executor, and stores the chain in ready. The chain ends with a null result
         * when it stops early, and session is then left null.
         */
        void prepare(MatchWorlds worlds,
                     MapDefinition fallback,
                     ResolvedMatchSource source,
                     BooleanSupplier cancelled,
                     Executor executor,
                     Function<PreparedMatchRuntime, GameSession> createSession,
                     LongSupplier currentTick) {
            // A resolved source takes precedence; the fallback map is used only when source is
            // null.
            CompletableFuture<RuntimeMap> creation = source == null
                    ? worlds.createMatchWorldAsync(fallback, matchId)
                    : worlds.createMatchWorldAsync(source, matchId);
            ready = creation
                    .thenComposeAsync(world -> {
                        // Stored before the stopped check so that an abort running later can still
                        // find and cancel this world.
                        runtime = world;
                        // An abort that ran while the world was still being created could not
                        // cancel it, so the world is cancelled and released here instead.
                        if (stopped) {
                            worlds.cancelPreparation(world);
                            worlds.release(world);
                            return CompletableFuture.completedFuture(null);
                        }
                        updateProgress(MatchPreparationProgress.stage(MatchPreparationStage.LOADING_CHUNKS),
                                currentTick.getAsLong());
                        // A cancelled start yields a null result, which the next stage treats as
                        // nothing to do. Progress callbacks from chunk preparation are
                        // re-dispatched to the executor so updateProgress runs there rather than
                        // on the preparing thread.
                        return cancelled.getAsBoolean()
                                ? CompletableFuture.completedFuture(null)
                                : worlds.prepareMatchWorld(world, progress -> executor.execute(
                                        () -> updateProgress(progress, currentTick.getAsLong())));
                    }, executor)
                    .thenAcceptAsync(result -> {
                        // Leaves prepared and session unset when preparation was skipped, stopped
                        // or cancelled.
                        if (result == null || stopped || cancelled.getAsBoolean()) return;
                        prepared = result;
                        updateProgress(MatchPreparationProgress.stage(MatchPreparationStage.PREPARING_SESSION),
                                currentTick.getAsLong());
                        // Session creation is timed on its own, apart from the trace stages.
                        try (var ignored = PerformanceTimer.start(PerformanceStage.SESSION_CREATE)) {
                            session = createSession.apply(result);
                        }
                    }, executor);
        }
    }

    /**
     * Server-wide services and hooks. eligible is rechecked before participants are set up,
     * consumeRoles receives the role pins only after a successful activation, and activated runs
     * after the start bookkeeping has finished.
     */
    record Runtime(MinecraftServer server,
                   MatchWorlds worlds,
                   MatchRuntimeOwner matches,
                   MatchMapSourceAccess sources,
                   GameSessionFactory sessions,
                   MatchLocatorPolicy locator,
                   WaitingRoomCoordinator room,
                   WaitingVoiceService voice,
                   PlayerSceneTransitionService scenes,
                   Runnable requireWaiting,
                   Predicate<UUID> eligible,
                   MatchShutdownCoordinator shutdown,
                   Runnable bookChanged,
                   Consumer<NextMatchRoleAssignments.Snapshot> consumeRoles,
                   Consumer<UUID> activated) {
    }

    /**
     * Ports are not available yet; bind supplies them.
     */
    MatchStartupCoordinator(Runtime runtime) {
        this.runtime = runtime;
    }

    /**
     * Binding is once only; a second call throws instead of swapping collaborators under a running
     * start.
     */
    void bind(MatchStartupPorts.Ports ports) {
        if (this.ports != null) throw new IllegalStateException("Startup inputs already bound");
        this.ports = Objects.requireNonNull(ports);
    }

    /**
     * Starts with no initiator, so no player receives progress, failure or cancellation messages.
     */
    public void startGame() {
        startGame(null);
    }

    /**
     * Starts only if the current setup revision still matches the revision the caller reviewed.
     */
    public void startGame(UUID initiatedBy, long expectedSetupRevision) {
        // The waiting-state check runs before the revision is read, so the comparison applies only
        // while in the waiting room.
        runtime.requireWaiting().run();
        long actual = ports.setup().configuration().setupSnapshot(SetupSnapshotPayload.PUSH).revision();
        // Reviewing revision 7 while the setup is now at revision 8 throws CONFIGURATION_STALE and
        // starts nothing.
        if (actual != expectedSetupRevision) {
            throw new GameRuleException("CONFIGURATION_STALE");
        }
        startGame(initiatedBy);
    }

    /**
     * Empty when no start is pending; otherwise the current stage with its completed and total
     * counts.
     */
    public Optional<MatchPreparationProgress> matchPreparationProgress() {
        return runtime.matches().pending() == null ? Optional.empty() : Optional.of(runtime.matches().pending().progress());
    }

    /**
     * Validates the start, allocates the roster and begins asynchronous match world preparation;
     * the remaining start steps are finished on server ticks.
     */
    public void startGame(UUID initiatedBy) {
        // Storage and saving checks run before checkStart, so these conditions surface as direct
        // exceptions instead of collected issues.
        if (ports.setup().storageBusy()) {
            throw new IllegalStateException("Map storage is busy");
        }
        runtime.requireWaiting().run();
        if (ports.setup().saving()) {
            throw VeiledOperationException.translated("error.veiled.setup.saving");
        }
        // Runs the full start check again; any ERROR issue blocks the start and is carried in the
        // thrown validation exception.
        GameStartCheck check = checkStart();
        if (!check.ready()) {
            throw VeiledOperationException.validation("error.veiled.match.start_blocked", check.issues());
        }
        ports.roster().resetHands();
        // Immutable copies taken from the check, so the session-creation callback later sees this
        // moment's roster even if the waiting room changes during preparation.
        List<UUID> participants = List.copyOf(check.players());
        Set<UUID> connectedParticipants = Set.copyOf(check.connectedPlayers());
        Map<UUID, String> participantNames = Map.copyOf(check.playerNames());
        long rosterStarted = System.nanoTime();
        var startConfig = ports.setup().configuration().waitingConfig();
        var rosterConfiguration = startConfig.roster().configuration();
        // One fresh seed per start. The roster Random is derived from it through the ROSTER
        // domain, and the same seed goes to the setup plan and the session.
        long matchSeed = new SplittableRandom().nextLong();
        MapDefinition map = runtime.sources().requireMatchMap(startConfig.mapId());
        GameConfig effectiveConfig = ports.setup().configuration().resolveGameConfig(map, startConfig.gameOverrides());
        MatchParameters parameters = MatchParameters.snapshot(effectiveConfig, rosterConfiguration);
        // A sampled roster is accepted when no hitman can appear, when the contract is private and
        // this roster has no hitman, or when it has at least the target count of hitman-eligible
        // roles. With a public contract and 3 targets, a roster with only 2 eligible roles is
        // rejected. The key string records the three inputs, for example hitman:true:false:3.
        boolean hitmanPossible = rosterConfiguration.possibleRoleIds().contains("hitman");
        boolean publicHitmanContract = parameters.roleRules().get(CoreRoleRuleSettings.HITMAN_PUBLIC_TARGET_LIST);
        int hitmanTargetCount = parameters.roleRules().get(CoreRoleRuleSettings.HITMAN_TARGET_LIST_LENGTH);
        RosterSamplingRules samplingRules = new RosterSamplingRules(
                roster -> !hitmanPossible
                        || (!publicHitmanContract && !roster.containsRole("hitman"))
                        || HitmanEligibleRoles.hitmanEligibleRoles(roster).size()
                        >= hitmanTargetCount,
                "hitman:" + hitmanPossible + ":" + publicHitmanContract + ":" + hitmanTargetCount);
        // The pin snapshot is read once; the same snapshot drives allocation, the preflight check
        // and the consumeRoles call after activation.
        NextMatchRoleAssignments.Snapshot rolePins = ports.roster().roles().nextRoleAssignmentsSnapshot();
        RoleRoster preparedRoster = ports.roster().allocator().allocate(
                participants, rosterConfiguration, rolePins.roleIds(), samplingRules,
                new Random(RandomDomain.ROSTER.seed(matchSeed)));
        MatchSetupPlan setupPlan = HitmanRoleSetup.planForRoster(
                rosterConfiguration, parameters, ports.roster().content(), preparedRoster, matchSeed);
        // The allocated roster is validated again against configuration, content, participants and
        // pins, and any error aborts the start before a match id exists.
        List<String> rosterErrors = RosterPreflight.validateAssignments(
                rosterConfiguration, preparedRoster, ports.roster().content(), participants, rolePins.roleIds());
        if (!rosterErrors.isEmpty()) {
            throw new IllegalStateException("RosterPlanner produced an invalid roster: " + rosterErrors);
        }
        // Compatibility findings on the chosen roster are only logged and never block the start.
        for (var synergy : ports.roster().synergy().analyzeSelected(
                preparedRoster, rosterConfiguration, parameters.roleRules())) {
            Veiled.LOGGER.info("Starting roster compatibility: {} {}", synergy.code(), synergy.arguments());
        }
        // A hitman target list longer than villagers plus burdeners cannot be filled; for example
        // 4 targets against 2 villagers and 1 burdener throws here.
        if (rosterConfiguration.possibleRoleIds().contains("hitman")
                && parameters.roleRules().get(CoreRoleRuleSettings.HITMAN_TARGET_LIST_LENGTH)
                > preparedRoster.actualCounts().villagers() + preparedRoster.actualCounts().burdeners()) {
            throw new IllegalStateException("Preflight accepted a Hitman contract that the allocated roster cannot satisfy");
        }
        ports.output().performance().record(PerformanceStage.ROSTER_PREPARE, System.nanoTime() - rosterStarted);
        MatchId matchId = MatchId.create();
        // The server tick is recorded as the start tick, and the initiator is kept for messages.
        PendingMatchStart pending = new PendingMatchStart(
                matchId, initiatedBy, runtime.server().getTickCount());
        pending.participants = participants;
        pending.rolePins = rolePins;
        // Replaces the placeholder trace with one tied to the performance output, the map revision
        // and the participant count.
        pending.trace = new StartupTrace(
                ports.output().performance(), matchId.value(), map.revision(), participants.size());
        pending.trace.begin(PerformanceStage.RUNTIME_CREATE);
        // Registered as pending before preparation starts, because the cancellation supplier below
        // compares against the owner's pending slot.
        runtime.matches().beginStart(pending);
        try {
            runtime.room().consumeReadiness();
            runtime.voice().refresh();
            // Cancellation is reported once another start replaces this one as pending or a
            // cancellation is requested; preparation continuations then run on the server as
            // executor.
            pending.prepare(runtime.worlds(), map, runtime.sources().retainMatchSource(),
                    () -> runtime.matches().pending() != pending || runtime.matches().cancellationRequested(),
                    runtime.server(), prepared -> {
                        // Runs on the server after the world is prepared. Connection flags are
                        // refreshed from the live player list because players may have joined or
                        // left during preparation.
                        runtime.locator().prepare(prepared.world().level(), effectiveConfig.locatorBarMode());
                        var session = runtime.sessions().create(
                                matchId, effectiveConfig, rosterConfiguration, participants,
                                connectedParticipants, participantNames, prepared, preparedRoster,
                                setupPlan, matchSeed);
                        for (GamePlayer participant : session.players()) {
                            participant.setConnected(runtime.server().getPlayerList()
                                    .getPlayer(participant.id()) != null);
                        }
                        return session;
                    }, () -> runtime.server().getTickCount());
        } catch (RuntimeException failure) {
            // A synchronous failure records FAILED, clears the pending slot and cleans up whatever
            // session or world exists. A cleanup failure is attached as suppressed, and the
            // original exception is rethrown to the caller.
            finishStartOutcome(pending, StartupOutcome.FAILED, failure);
            runtime.matches().abortStart(pending);
            RuntimeException cleanupFailure = runtime.shutdown().cleanupFailedStart(matchId,
                    pending.session(), pending.runtime(), runtime.server().getTickCount(), null);
            if (cleanupFailure != null) {
                failure.addSuppressed(cleanupFailure);
            }
            throw failure;
        }
    }

    /**
     * Advances the pending start by at most one gate per call; every early return is resumed on
     * the next call, and the deferred state lives in PendingMatchStart.
     */
    void finishPendingMatchStart(long tick) {
        PendingMatchStart pending = runtime.matches().pending();
        if (pending == null) {
            return;
        }
        // The timeout limit depends on the current stage, and the clock restarts on each stage
        // change.
        long limit = runtime.worlds().preparationTimeouts().forStage(pending.progress().stage());
        if (runtime.matches().cancellationRequested() || pending.timedOut(limit)) {
            abortPreparation(pending, tick, runtime.matches().cancellationRequested());
            return;
        }

        // Nothing more happens until the world and session future completes.
        if (!pending.ready().isDone()) {
            return;
        }
        boolean activated = false;
        try {
            // join rethrows an async failure or cancellation as a RuntimeException, which goes to
            // the failure path below.
            pending.ready().join();
            // A failed phase-chunk load is surfaced now, while a still-running one is awaited just
            // before activation.
            if (pending.prepared.phaseChunksReady().isCompletedExceptionally()) {
                pending.prepared.phaseChunksReady().join();
            }
            // This one-time setup runs again on later calls until initialization is set, and the
            // guards inside keep its steps from repeating.
            if (pending.initialization == null) {
                // A participant who lost eligibility while the world was being prepared fails the
                // whole start.
                if (pending.session().players().stream()
                        .anyMatch(player -> !runtime.eligible().test(player.id()))) {
                    throw new IllegalStateException("Match eligibility changed during preparation");
                }
                // Stays in HANDING_OFF_VOICE, rechecking each call, until voice handoff is ready
                // for every participant.
                if (!runtime.voice().handoffReady(pending.participants())) {
                    pending.updateProgress(MatchPreparationProgress.stage(
                            MatchPreparationStage.HANDING_OFF_VOICE), tick);
                    return;
                }
                // Online participants leave their current scene and are attached to the match
                // acoustic context in PENDING status before the session prepares its rules.
                if (!pending.rulesPrepared) {
                    VoiceRoutingRegistry routing = VoiceRoutingRegistry.forServer(runtime.server());
                    for (GamePlayer participant : pending.session().players()) {
                        ServerPlayer player = runtime.server().getPlayerList().getPlayer(participant.id());
                        if (player != null) {
                            runtime.scenes().leave(player);
                            routing.attach(player, player.getUUID(), pending.prepared.acoustics().contextId(),
                                    SpatialVoiceSnapshot.Status.PENDING, SpatialVoiceSnapshot.Role.PARTICIPANT);
                        }
                    }
                    pending.session().prepareRules();
                    pending.rulesPrepared = true;
                }
                // Readiness tracking and initialization wait for the session journal to be ready.
                if (!pending.session().journal().ready().isDone()) {
                    return;
                }
                pending.session().journal().ready().join();
                // Readiness covers every session player, while the initialization queue runs in
                // seat order.
                pending.readiness = new ClientReadinessTracker(
                        pending.matchId().value(), pending.session().players().stream()
                        .map(GamePlayer::id).toList());
                pending.initialization = new ParticipantInitializationQueue(
                        pending.session().playersBySeat().stream().map(GamePlayer::id).toList(),
                        pending.session()::initializeParticipant);
                pending.updateProgress(MatchPreparationProgress.stage(
                        MatchPreparationStage.INITIALIZING_PARTICIPANTS), tick);
            }
            PreparationLimits limits = runtime.worlds().preparationLimits();
            // Each call initializes participants within both a count limit and a time limit; a
            // false result means some remain, shown as progress such as 3 of 8.
            if (!pending.initialization.step(limits.participantsPerTick(), limits.participantNanosPerTick())) {
                pending.updateProgress(new MatchPreparationProgress(
                        MatchPreparationStage.INITIALIZING_PARTICIPANTS,
                        pending.initialization.completed(), pending.session().players().size(), ""), tick);
                return;
            }

            pending.updateProgress(MatchPreparationProgress.stage(
                    MatchPreparationStage.WAITING_FOR_CLIENTS), tick);
            // The position controller and boundaries are refreshed on every call spent waiting for
            // clients.
            pending.session().positionController().tick(tick);
            var boundaries = ServerRuntime.get(runtime.server()).boundaries();
            boundaries.refreshAll();
            // Only online participants are counted as required. With 6 participants, 1 offline and
            // 4 acknowledged inside the match level, progress is 4 of 5 and the start keeps
            // waiting.
            int required = 0;
            int received = 0;
            for (GamePlayer participant : pending.session().players()) {
                ServerPlayer player = runtime.server().getPlayerList().getPlayer(participant.id());
                participant.setConnected(player != null);
                if (player == null) {
                    continue;
                }
                required++;
                if (pending.readiness.acknowledged(participant.id())
                        && player.level() == pending.runtime().level()) {
                    received++;
                    continue;
                }
                // An acknowledgement from a player who is not in the match level is stale;
                // drop it so a new loading request is sent.
                if (pending.readiness.acknowledged(participant.id())) {
                    // Forgetting the acknowledgement also clears its token, so the request below
                    // can be sent again.
                    pending.readiness.forget(participant.id());
                }
                var boundary = boundaries.installed(player);
                // A loading request is sent only when none is outstanding and the player's
                // boundary is installed; otherwise it is retried on a later call. Chunk
                // coordinates come from the floored house position shifted by 4, so x = -17.5
                // floors to -18 and gives chunk -2.
                if (pending.readiness.token(participant.id()) == null && boundary.isPresent()) {
                    long token = pending.readiness.request(participant.id());
                    var house = pending.session().slot(participant).house();
                    ServerPlayNetworking.send(player, new MatchClientLoadingPayload(
                            pending.matchId().value(), pending.runtime().level().dimension().identifier().toString(),
                            Mth.floor(house.x()) >> 4,
                            Mth.floor(house.z()) >> 4,
                            token, boundary.get().contextId().value(),
                            boundary.get().contextSequence(), boundary.get().boundaryRevision()));
                }
            }
            pending.updateProgress(new MatchPreparationProgress(
                    MatchPreparationStage.WAITING_FOR_CLIENTS, received, required, ""), tick);
            // Activation waits for every online participant and for phase chunk loading.
            if (received < required) {
                return;
            }
            if (!pending.prepared.phaseChunksReady().isDone()) {
                return;
            }
            pending.prepared.phaseChunksReady().join();
            // Activation begins: clear the shutdown coordinator's finish-retry state.
            runtime.shutdown().requireNoTermination();
            runtime.shutdown().finishRetryFailures = 0;
            runtime.shutdown().finishRetryNotBeforeTick = 0L;
            // The trace moves to MATCH_ACTIVATE by hand, because progress reporting has no
            // activation stage.
            pending.trace.finish(PerformanceStage.CLIENT_READINESS);
            pending.trace.begin(PerformanceStage.MATCH_ACTIVATE);

            // Portal access and portal state are built over the prepared acoustic topology, with
            // the set of house rooms taken from the prepared positions.
            var access = new MatchPortalAccessService(pending.session(),
                    pending.prepared.acoustics().topology(), pending.runtime().level());
            var states = new MatchPortalStateController(pending.runtime().level(),
                    pending.prepared.acoustics().topology(), access.ownership(),
                    Set.copyOf(pending.prepared.positions().houseRooms().values()));
            // The active match is registered before session.activate, so a failure from here on
            // gets it back from abortStart for cleanup.
            runtime.matches().beginActivation(pending,
                    new ActiveMatch(pending.session(), pending.prepared, access, states));
            try (var ignored = PerformanceTimer.start(PerformanceStage.MATCH_ACTIVATE)) {
                pending.session().activate();
            }
            // States are synchronized first because access synchronization reads them.
            states.synchronize(pending.session().phase());
            access.synchronize(states, pending.session().phase());
            runtime.worlds().activatePreparedRuntime(pending.runtime());
            // Only participants that are initialized and already in the match level are marked activated.
            for (UUID id : pending.participants()) {
                // Players still outside the match level or not yet initialized are left out of the
                // room's activated set.
                ServerPlayer player = runtime.server().getPlayerList().getPlayer(id);
                if (player != null && pending.initialization.initialized(id) && player.level() == pending.runtime().level()) {
                    runtime.room().activated(id, pending.matchId().value());
                }
            }
            // Role pins are handed to consumeRoles only here; a failed or aborted start leaves
            // them for the next attempt.
            runtime.bookChanged().run();
            runtime.consumeRoles().accept(pending.rolePins);
            runtime.matches().activationSucceeded(pending);
            activated = true;
            finishStartOutcome(pending, StartupOutcome.COMPLETED, null);
        } catch (RuntimeException failure) {
            // Failure after the future completes: record FAILED, clear the pending or active
            // match, announce the end, clean up, then report to the initiator and the log.
            finishStartOutcome(pending, StartupOutcome.FAILED, failure);
            ActiveMatch failedActive = runtime.matches().abortStart(pending);
            runtime.bookChanged().run();
            ports.output().ended(pending.matchId().value());
            RuntimeException cleanup = runtime.shutdown().cleanupFailedStart(
                    pending.matchId(), pending.session(), pending.runtime(), tick, failedActive);
            // Skips self-suppression, because Throwable.addSuppressed rejects the same exception.
            if (cleanup != null && cleanup != failure) {
                failure.addSuppressed(cleanup);
            }
            reportStartFailure(pending, failure);
        }
        // The activated callback runs outside the try, so an exception from it does not go through
        // the failed-start cleanup.
        if (activated) {
            runtime.activated().accept(pending.matchId().value());
        }
    }

    void participantConnected(UUID player) {
        // Reacts only once initialization has begun and the player belongs to the session.
        PendingMatchStart pending = runtime.matches().pending();
        if (pending == null || pending.initialization == null
                || pending.session().findPlayer(player) == null) {
            return;
        }
        // A reconnecting participant has to be initialized and acknowledge readiness again.
        pending.readiness.forget(player);
        pending.initialization.reinitialize(player);
        pending.updateProgress(
                MatchPreparationProgress.stage(MatchPreparationStage.INITIALIZING_PARTICIPANTS),
                runtime.server().getTickCount());
    }

    void participantDisconnected(UUID player) {
        // Without a readiness tracker there is nothing to forget; later calls stop counting an
        // offline player as required anyway.
        PendingMatchStart pending = runtime.matches().pending();
        if (pending == null || pending.readiness == null) {
            return;
        }
        pending.readiness.forget(player);
    }

    public void clientReady(UUID playerId, UUID matchId, long token) {
        // Acknowledgements that arrive before tracking begins are dropped. Otherwise the tracker
        // decides acceptance from the match id, the token, initialization, online state, level and
        // whether the start is waiting for clients.
        PendingMatchStart pending = runtime.matches().pending();
        if (pending == null || pending.readiness == null || pending.initialization == null) {
            return;
        }
        ServerPlayer player = runtime.server().getPlayerList().getPlayer(playerId);
        pending.readiness.accept(playerId, matchId, token,
                pending.initialization.initialized(playerId), player != null,
                player != null && player.level() == pending.runtime().level(),
                pending.progress().stage() == MatchPreparationStage.WAITING_FOR_CLIENTS);
    }

    /**
     * Cancellation and timeout share one order: record the outcome, clear the pending slot, set
     * stopped, cancel world creation and any prepared world, cancel the ready future without
     * interrupting it, then clean up. A cancellation only tells the initiator and logs just on
     * cleanup failure; a timeout is reported as a failure and always logged.
     */
    private void abortPreparation(PendingMatchStart pending, long tick, boolean cancelled) {
        finishStartOutcome(pending, cancelled ? StartupOutcome.CANCELLED : StartupOutcome.TIMED_OUT,
                cancelled ? null : new TimeoutException());
        runtime.matches().abortStart(pending);
        pending.stopped = true;
        runtime.worlds().cancelMatchWorldCreation(pending.matchId());
        if (pending.runtime() != null) {
            runtime.worlds().cancelPreparation(pending.runtime());
        }
        pending.ready().cancel(false);
        RuntimeException cleanup = runtime.shutdown().cleanupFailedStart(pending.matchId(),
                pending.session(), pending.runtime(), tick, null);
        runtime.bookChanged().run();
        ports.output().ended(pending.matchId().value());
        String message = (cancelled ? "Map preparation cancelled" : "Map preparation timed out")
                + " during " + pending.progress().stage();
        if (cancelled) {
            notifyInitiator(pending, Component.translatable(
                    "command.veiled.match.preparation_cancelled", pending.progress().stage().name()));
        } else {
            reportStartFailure(pending, VeiledOperationException.translated(
                    "command.veiled.match.preparation_timeout", pending.progress().stage().name()));
        }
        if (cleanup != null) {
            Veiled.LOGGER.error(message, cleanup);
        } else if (!cancelled) {
            Veiled.LOGGER.error(message);
        }
    }

    /**
     * Does nothing without an initiator or when the initiator is offline. The message ends with an
     * underlined link that runs the match setup command.
     */
    private void notifyInitiator(PendingMatchStart pending, Component message) {
        if (pending.initiatedBy == null) return;
        ServerPlayer player = runtime.server().getPlayerList().getPlayer(pending.initiatedBy);
        if (player != null) {
            player.sendSystemMessage(message.copy().append(" ")
                    .append(Component.translatable("screen.veiled.setup.reopen").withStyle(style -> style
                            .withColor(ChatFormatting.AQUA)
                            .withUnderlined(true)
                            .withClickEvent(new ClickEvent.RunCommand("/veiled match setup")))));
        }
    }

    /**
     * Does nothing once an outcome is recorded. GameRuleException failures complete the trace
     * without a telemetry report. Any RuntimeException or LinkageError from tracing or telemetry
     * is swallowed and counted through schemaRejected, so it never replaces the start failure.
     */
    private static void finishStartOutcome(PendingMatchStart pending, StartupOutcome outcome,
                                           Throwable failure) {
        if (!pending.finishOutcome(outcome) || pending.trace == null) return;
        try {
            pending.trace.complete(outcome);
            if (failure != null && !(failure instanceof GameRuleException)) {
                var identity = pending.trace.identity();
                TelemetryHub.reportFailure("server.startup.failure",
                        CaptureOrigin.HANDLED_FAILURE,
                        Map.of("stage", pending.progress().stage().name(), "match_id", pending.matchId().value().toString(),
                                "operation_id", identity.operationId().toString()),
                        failure, new TraceLink(identity.traceId(), identity.spanId(),
                                identity.parentSpanId()));
            }
        } catch (RuntimeException | LinkageError ignored) {
            TelemetryHub.schemaRejected();
        }
    }

    /**
     * The initiator gets the failure only when online, and the log entry is always written with
     * the stage and cause.
     */
    private void reportStartFailure(PendingMatchStart pending, Throwable failure) {
        ServerPlayer player = pending.initiatedBy == null
                ? null : runtime.server().getPlayerList().getPlayer(pending.initiatedBy);
        if (player != null) {
            VeiledNetworking.sendFailure(player, "start_match",
                    new OperationContext(
                            "error.veiled.operation.start_match", List.of()), failure);
        }
        Veiled.LOGGER.error("Could not start match {} during {}", pending.matchId(),
                pending.progress().stage(), failure);
    }

    /**
     * Collects the issues that block a match start, or warn about it, for the current setup and roster.
     */
    public GameStartCheck checkStart() {
        // An active match throws instead of returning an issue, so callers in that state receive
        // no check result.
        if (runtime.matches().active() != null) {
            throw new GameRuleException("WAITING_STATE_REQUIRED");
        }
        WaitingRoster.Snapshot requested = ports.roster().requestedSnapshot();
        List<ValidationIssue> issues = new ArrayList<>();
        int roomSize = ports.roster().roomSize();
        // A room over 4096 players returns at once with this single issue, skipping all other
        // checks; a room of 5000 reports only this overflow.
        if (roomSize > 4096) {
            issues.add(new ValidationIssue(IssueSeverity.ERROR, "room.roster.overflow",
                    "players", List.of(Integer.toString(roomSize))));
            // This early result uses the requested snapshot, not the post-evidence snapshot used
            // at the end.
            return new GameStartCheck(requested.participants(), requested.connectedParticipants(),
                    requested.names(), issues);
        }
        // Evidence is ensured before its issues are read. Those issues use the requested
        // participants, while the later checks use the snapshot taken afterwards.
        ports.roster().ensureParticipationEvidence();
        ports.roster().participationEvidenceIssues(requested.participants()).forEach(code ->
                issues.add(error(code, "players")));
        WaitingRoster.Snapshot roster = ports.roster().snapshot();
        List<UUID> participants = roster.participants();
        // Offline participants give warnings only and do not block the start.
        for (UUID participant : participants) {
            if (!roster.connectedParticipants().contains(participant)) {
                issues.add(new ValidationIssue(IssueSeverity.WARNING,
                        "player.roster.offline_explicit", "players",
                        List.of(roster.names().getOrDefault(participant, participant.toString()))));
            }
        }
        if (runtime.shutdown().hasPendingCleanup()) {
            issues.add(error("game.cleanup.pending", "runtime"));
        }
        if (runtime.matches().pending() != null) {
            issues.add(error("game.start.pending", "runtime"));
        }
        // Uncertain storage hides the saving issue, so at most one of the two is reported.
        if (ports.setup().configuration().uncertain()) {
            issues.add(error("game.setup.storage_uncertain", "config"));
        } else if (ports.setup().saving()) {
            issues.add(error("game.setup.saving", "config"));
        }
        if (ports.workspaces().previewPending()) issues.add(error("map.preview.pending", "runtime"));
        if (ports.workspaces().previewActive()) issues.add(error("map.preview.active", "runtime"));
        if (ports.workspaces().previewCleanup()) issues.add(error("map.preview.cleanup", "runtime"));
        // Any number of waiting-config errors collapses into one game.config.invalid issue.
        if (!ConfigValidator.errors(ports.setup().configuration().waitingConfig()).isEmpty()) {
            issues.add(error("game.config.invalid", "config"));
        }
        // Null both when no map is selected and when the selected id does not resolve to a match
        // map, and either way gives map.selection.missing.
        MapDefinition map = ports.setup().configuration().waitingConfig().mapId() == null ? null
                : runtime.sources().matchMap(ports.setup().configuration().waitingConfig().mapId());
        if (map == null) {
            issues.add(error("map.selection.missing", "mapId"));
        }
        if (ports.workspaces().editorActive()) {
            issues.add(error("map.edit.active", "runtime"));
        }
        // An editor that is registered but not active is reported with its own code.
        if (ports.workspaces().editorRegistered() && !ports.workspaces().editorActive()) {
            issues.add(error("map.edit.runtime_registered", "runtime"));
        }
        if (ports.workspaces().editorCleanup()) {
            issues.add(error("map.cleanup.pending", "runtime"));
        }
        if (ports.workspaces().editorPreparing()) {
            issues.add(error("map.edit.pending", "runtime"));
        }
        // The player count comes from the snapshot taken after evidence was ensured.
        int playerCount = participants.size();
        if (!ports.roster().roles().validateNextRoleAssignments().isEmpty()) {
            issues.add(error("game.admin_role_assignments.invalid", "adminRoleAssignments"));
        }
        var rosterConfiguration = ports.setup().configuration().waitingConfig().roster().configuration();
        // Roster configuration issues become errors, while role synergy issues become warnings.
        ports.setup().configuration().validateRosterConfiguration(rosterConfiguration, playerCount).issues().forEach(issue ->
                issues.add(new ValidationIssue(IssueSeverity.ERROR, issue.code(), "roster", issue.arguments())));
        ports.setup().configuration().roleSynergyIssues(rosterConfiguration, playerCount).forEach(issue ->
                issues.add(new ValidationIssue(IssueSeverity.WARNING, issue.code(), "roster", issue.arguments())));
        var waitingRoster = ports.setup().configuration().waitingConfig().roster();
        // The preset check runs only for an adapting roster that names a source preset.
        if (waitingRoster.automaticallyAdapt() && waitingRoster.sourcePresetId() != null) {
            var preset = ports.roster().content().presets().get(waitingRoster.sourcePresetId());
            if (preset == null || !preset.supports(playerCount)) {
                // An adapting roster needs a source preset that supports the current player count.
                issues.add(new ValidationIssue(IssueSeverity.ERROR,
                        "roster.preset.unsupported", "presetId",
                        List.of(waitingRoster.sourcePresetId(), Integer.toString(playerCount))));
            }
        }
        // A map of another kind gets only the kind error; map, config and hitman checks run only
        // for match maps.
        if (map != null && map.kind() != MapKind.MATCH) {
            issues.add(error("map.kind.match_required", "mapId"));
        } else if (map != null) {
            issues.addAll(ports.setup().configuration().matchMapIssues(map, playerCount));
            // The effective config is the map defaults with the waiting overrides applied, and its
            // issue codes are prefixed with game_config.
            GameConfig effective = GameConfigResolver.resolve(
                    map.gameDefaults(), ports.setup().configuration().waitingConfig().gameOverrides());
            List<ConfigValidationIssue> configIssues = GameConfigValidator.issues(effective);
            configIssues.forEach(issue -> issues.add(new ValidationIssue(IssueSeverity.ERROR,
                    "game_config." + issue.code(), issue.settingId(), issue.arguments())));
            List<ConfigValidationIssue> matchConfigIssues = MatchGameConfigValidator
                    .issues(effective, rosterConfiguration, playerCount);
            matchConfigIssues.forEach(issue -> issues.add(new ValidationIssue(IssueSeverity.ERROR,
                    "game_config." + issue.code(), issue.settingId(), issue.arguments())));
            // The hitman contract check runs only when the config has no issues and no match issue
            // already concerns the hitman, so one problem is not reported twice.
            if (configIssues.isEmpty() && matchConfigIssues.stream()
                    .noneMatch(issue -> issue.code().startsWith("hitman_"))) {
                issues.addAll(hitmanContractIssues(rosterConfiguration, playerCount, effective));
            }
        }
        return new GameStartCheck(
                participants, roster.connectedParticipants(), roster.names(), issues);
    }

    /**
     * Returns no issue when no hitman can appear or the waiting config has errors. Otherwise the
     * contract length is compared with the fewest hitman-eligible slots the roster allows: 4
     * targets against at least 3 eligible slots gives contract_too_large with arguments 4 and 3.
     */
    private List<ValidationIssue> hitmanContractIssues(
            RosterConfiguration rosterConfiguration,
            int playerCount,
            GameConfig effectiveConfig) {
        if (!rosterConfiguration.possibleRoleIds().contains("hitman")
                || !ConfigValidator.errors(ports.setup().configuration().waitingConfig()).isEmpty()) {
            return List.of();
        }
        MatchParameters parameters = MatchParameters.snapshot(effectiveConfig, rosterConfiguration);
        int contractLength = parameters.roleRules().get(CoreRoleRuleSettings.HITMAN_TARGET_LIST_LENGTH);
        int minimumEligible = ports.setup().configuration()
                .minimumHitmanEligibleSlots(rosterConfiguration, playerCount);
        if (contractLength > minimumEligible) {
            return List.of(new ValidationIssue(IssueSeverity.ERROR,
                    "game.hitman.contract_too_large",
                    "hitmanTargetListLength", List.of(
                    Integer.toString(contractLength), Integer.toString(minimumEligible))));
        }
        return List.of();
    }

    /**
     * Runs the full check and keeps only the diagnostics of ERROR issues, so warnings never appear
     * here.
     */
    public List<String> startErrors() {
        return checkStart().issues().stream()
                .filter(issue -> issue.severity() == IssueSeverity.ERROR)
                .map(ValidationIssue::diagnostic).toList();
    }

    /**
     * Builds an ERROR issue with no arguments for the given code and path.
     */
    static ValidationIssue error(String code, String path) {
        return new ValidationIssue(IssueSeverity.ERROR, code, path);
    }
}
