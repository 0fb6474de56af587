/*
 * Starts a match in two phases: startGame validates the lobby, fixes a match seed, allocates the
 * roster and launches asynchronous world preparation, and finishPendingMatchStart then advances
 * that preparation each time it is called. Async stages create the runtime world, load the map,
 * and build the GameSession on the server executor. Later calls step participant initialization
 * within a per-tick budget, ask each online participant's client to load and acknowledge, and
 * activate the session once every online participant is ready and phase chunks are loaded. The
 * fields pendingMatchStart, cancelPendingMatchStart and activeMatch hold the shared state.
 * Connection and client-ready callbacks adjust readiness while a start is pending, and any failure
 * or abort clears the pending start and runs the shutdown cleanup.
 */
package net.dornerex.veiled.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.acoustic.AcousticVoiceSnapshot;
import net.dornerex.veiled.acoustic.access.MatchPortalAccessService;
import net.dornerex.veiled.acoustic.access.MatchPortalStateController;
import net.dornerex.veiled.config.ConfigValidationIssue;
import net.dornerex.veiled.config.ConfigValidator;
import net.dornerex.veiled.config.GameConfig;
import net.dornerex.veiled.config.GameConfigResolver;
import net.dornerex.veiled.config.GameConfigValidator;
import net.dornerex.veiled.config.MatchGameConfigValidator;
import net.dornerex.veiled.config.RosterPreset;
import net.dornerex.veiled.config.WaitingRosterConfig;
import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.debug.performance.StartupTrace;
import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.MatchId;
import net.dornerex.veiled.game.MatchParameters;
import net.dornerex.veiled.game.RandomDomain;
import net.dornerex.veiled.game.core.CoreNextRoleSetup;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.role.RoleRoster;
import net.dornerex.veiled.game.role.RosterConfiguration;
import net.dornerex.veiled.game.role.RosterPreflight;
import net.dornerex.veiled.game.setup.MatchSetupPlan;
import net.dornerex.veiled.map.MapDefinition;
import net.dornerex.veiled.map.PositionRegion;
import net.dornerex.veiled.map.RuntimeMap;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.map.validation.ValidationIssue;
import net.dornerex.veiled.network.VeiledNetworking;
import net.dornerex.veiled.network.payload.MatchClientLoadingPayload;
import net.dornerex.veiled.server.diagnostic.OperationContext;
import net.dornerex.veiled.voice.VeiledVoiceRouting;
import net.dornerex.veiled.world.MatchPreparationProgress;
import net.dornerex.veiled.world.MatchPreparationStage;
import net.dornerex.veiled.world.PreparationLimits;
import net.dornerex.veiled.world.PreparedMatchRuntime;
import net.dornerex.veiled.world.WorldHost;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;

/** Prepares the match world, its participants and their clients before a match becomes active. */
final class MatchStartupCoordinator {
    private final GameManager manager;
    /**
     * Assigned only after the session is activated and portal state is synchronized; cleared again
     * if any later activation step throws.
     */
    ActiveMatch activeMatch;
    /**
     * Non-null while a start is in progress; checkStart reports game.start.pending while it is
     * set, so a second start is refused.
     */
    PendingMatchStart pendingMatchStart;
    /**
     * Read through the cancellation supplier given to prepare and by finishPendingMatchStart;
     * reset to false when a start begins and when preparation is aborted.
     */
    boolean cancelPendingMatchStart;

    MatchStartupCoordinator(GameManager manager) {
        this.manager = manager;
    }

/**
 * Without an initiator, failures are only logged, because notifyInitiator and reportStartFailure
 * have no player to message.
 */
void startGame() {
    startGame(null);
}

void startGame(UUID initiatedBy) {
    // Requires the waiting state before any validation or allocation runs.
    manager.requireWaiting();
    final GameStartCheck check = checkStart();
    // Start is refused with the collected issues attached, so the caller sees every reason at
    // once.
    if (!check.ready()) throw VeiledOperationException.validation("error.veiled.match.start_blocked", check.issues());
	manager.connections.resetHands();
    // Immutable snapshots: later changes to the waiting roster do not alter the participants,
    // connections or names given to the session.
    final List<UUID> participants = List.copyOf(check.players());
    final Set<UUID> connectedParticipants = Set.copyOf(check.connectedPlayers());
    final Map<UUID, String> participantNames = Map.copyOf(check.playerNames());
    final long rosterStarted = System.nanoTime();
    final RosterConfiguration rosterConfig = manager.configuration.waitingConfig.roster().configuration();
    // One fresh seed per match; the roster Random is derived from it through RandomDomain.ROSTER,
    // so the allocation follows from matchSeed.
    final long matchSeed = new SplittableRandom().nextLong();
    final MapDefinition map = manager.maps.require(manager.configuration.waitingConfig.mapId());
    final GameConfig config = manager.configuration.resolveGameConfig(map, manager.configuration.waitingConfig.gameOverrides());
    final MatchParameters matchParameters = MatchParameters.snapshot(config, rosterConfig);
    // The setup plan is computed before allocation because its public hitman contract role ids
    // become forced roles for the allocator.
    final MatchSetupPlan matchSetup = CoreNextRoleSetup.planBeforeRoster(rosterConfig, matchParameters, manager.content, participants.size(), matchSeed, manager.rosterPlanner);
    final List<RoleDefinition> forcedRoles = matchSetup.publicHitmanContractRoleIds().stream().map(manager.content::role).toList();
    final RoleRoster roster = manager.rosterAllocator.allocate(
        participants, rosterConfig, forcedRoles, new Random(RandomDomain.ROSTER.seed(matchSeed)));
    final List<String> rosterErrors = RosterPreflight.validate(rosterConfig, roster, manager.content);
    // Preflight runs again on the allocated roster; any error stops the start before a world is
    // created.
    if (!rosterErrors.isEmpty()) throw new IllegalStateException("RosterPlanner produced an invalid roster: " + rosterErrors);
    // Compatibility warnings are only logged and never block the start.
    manager.roleSynergyValidator.analyzeSelected(roster, rosterConfig, matchParameters.roleRules()).forEach(warning ->
        Veiled.LOGGER.info("Starting roster compatibility: {} {}", warning.code(), warning.arguments()));
    // The hitman target list must fit the villagers plus burdeners actually allocated: a length of
    // 4 with 2 villagers and 1 burdener gives 4 > 3 and throws.
    if (rosterConfig.possibleRoleIds().contains("hitman") && matchParameters.roleRules().get(CoreRoleRuleSettings.HITMAN_TARGET_LIST_LENGTH) > roster.actualCounts().villagers() + roster.actualCounts().burdeners()) throw new IllegalStateException("Preflight accepted a Hitman contract that the allocated roster cannot satisfy");
    manager.performance().record(PerformanceStage.ROSTER_PREPARE, System.nanoTime() - rosterStarted);
    final MatchId matchId = MatchId.create();
    final PendingMatchStart pendingStart = new PendingMatchStart(matchId, initiatedBy, manager.server.getTickCount());
    // Replaces the constructor's placeholder trace, which carries revision 0 and no participant
    // count, with the real map revision and participant count.
    pendingStart.trace = new StartupTrace(manager.performance(), matchId.value(), map.revision(), participants.size());
    pendingStart.trace.begin(PerformanceStage.RUNTIME_CREATE);
    // Clears any leftover cancellation so that it cannot abort this new start.
    cancelPendingMatchStart = false;
    try {
        // The server is passed as the executor, so the async stages and the session factory below
        // run on it.
        pendingStart.prepare(
            manager.worldHost,
            map,
            () -> cancelPendingMatchStart,
            manager.server,
            world -> {
                // The locator policy is prepared on the match level before the session is created.
                manager.locatorPolicy.prepare(world.world().level(), config.locatorBarMode());
                final GameSession session = manager.sessions.create(
                    matchId, config, rosterConfig, participants, connectedParticipants, participantNames,
                    world, roster, matchSetup, matchSeed);
                // Connected flags reflect who is online when the session is created;
                // finishPendingMatchStart refreshes them later.
                session.players().forEach(player -> player.setConnected(manager.server.getPlayerList().getPlayer(player.id()) != null));
                return session;
            },
            manager.server::getTickCount);
        // Published only after prepare returns; failures in the async stages surface later through
        // ready() in finishPendingMatchStart.
        pendingMatchStart = pendingStart;
    } catch (final RuntimeException startFailure) {
        pendingStart.trace.complete(false);
        pendingMatchStart = null;
        // session() and runtime() may still be null here, depending on how far the async chain
        // got.
        final RuntimeException cleanupFailure = manager.shutdown.cleanupFailedStart(
            matchId, pendingStart.session(), pendingStart.runtime(), manager.server.getTickCount());
        // The cleanup failure is attached as suppressed so the original start failure stays the
        // primary exception.
        if (cleanupFailure != null) startFailure.addSuppressed(cleanupFailure);
        throw startFailure;
    }
}

/**
 * Does nothing without a pending start; each call advances preparation by at most one step, so
 * completion needs repeated calls with the current tick.
 */
void finishPendingMatchStart(final long currentTick) {
    final PendingMatchStart pendingStart = pendingMatchStart;
    if (pendingStart == null) return;
    // The timeout depends on the current stage, and timedOut measures from the last stage change,
    // so each stage gets its own budget.
    final long timeout = manager.worldHost.preparationTimeouts().forStage(pendingStart.progress().stage());
    if (cancelPendingMatchStart || pendingStart.timedOut(timeout)) {
        abortPreparation(pendingStart, currentTick, cancelPendingMatchStart);
        return;
    }
    // Returns while world creation, map preparation or session creation is still running.
    if (!pendingStart.ready().isDone()) return;
    try {
        // Rethrows any async failure as a RuntimeException, which the outer catch turns into
        // cleanup and a failure report.
        pendingStart.ready().join();
        // A failed phase-chunk future is rethrown at once; one still pending is checked again
        // before activation.
        if (pendingStart.prepared.phaseChunksReady().isCompletedExceptionally()) {
            pendingStart.prepared.phaseChunksReady().join();
        }
        // initialization is null only on the first call after ready() completes, so this setup
        // block runs once per start.
        if (pendingStart.initialization == null) {
            VeiledVoiceRouting.publish(new AcousticVoiceSnapshot(
                pendingStart.session().players().stream().map(GamePlayer::id).collect(Collectors.toUnmodifiableSet()),
                Map.of()));
            pendingStart.session().prepareRules();
            pendingStart.readiness = new ClientReadinessTracker(
                pendingStart.matchId().value(),
                pendingStart.session().players().stream().map(GamePlayer::id).toList());
            // Participants are initialized in seat order through the session's
            // initializeParticipant.
            pendingStart.initialization = new ParticipantInitializationQueue(
                pendingStart.session().playersBySeat().stream().map(GamePlayer::id).toList(),
                pendingStart.session()::initializeParticipant);
            pendingStart.updateProgress(MatchPreparationProgress.stage(MatchPreparationStage.INITIALIZING_PARTICIPANTS), currentTick);
        }
        final PreparationLimits limits = manager.worldHost.preparationLimits();
        // Initializes at most participantsPerTick participants within the nanosecond budget; while
        // step reports unfinished, progress shows completed out of total and the call returns to
        // continue later.
        if (!pendingStart.initialization.step(limits.participantsPerTick(), limits.participantNanosPerTick())) {
            pendingStart.updateProgress(new MatchPreparationProgress(MatchPreparationStage.INITIALIZING_PARTICIPANTS,
                pendingStart.initialization.completed(), pendingStart.session().players().size(), ""), currentTick);
            return;
        }
        pendingStart.updateProgress(MatchPreparationProgress.stage(MatchPreparationStage.WAITING_FOR_CLIENTS), currentTick);
        // The position controller keeps ticking while clients load.
        pendingStart.session().positionController().tick(currentTick);
        int required = 0, ready = 0;
        // Only online participants count toward required, so offline participants do not block
        // activation.
        for (final GamePlayer player : pendingStart.session().players()) {
            final ServerPlayer serverPlayer = manager.server.getPlayerList().getPlayer(player.id());
            player.setConnected(serverPlayer != null);
            if (serverPlayer == null) continue;
            required++;
            // Ready means acknowledged and already in the match level; an acknowledgment from a
            // player who is elsewhere is forgotten so a new request goes out.
            if (pendingStart.readiness.acknowledged(player.id()) && serverPlayer.level() == pendingStart.runtime().level()) {
                ready++;
                continue;
            }
            if (pendingStart.readiness.acknowledged(player.id())) pendingStart.readiness.forget(player.id());
            // A null token means no request is outstanding, so each loading payload is sent once
            // per request rather than on every call.
            if (pendingStart.readiness.token(player.id()) == null) {
                final long token = pendingStart.readiness.request(player.id());
                final PositionRegion house = pendingStart.session().slot(player).house();
                ServerPlayNetworking.send(serverPlayer, new MatchClientLoadingPayload(
                    pendingStart.matchId().value(), pendingStart.runtime().level().dimension().identifier().toString(),
                    Mth.floor(house.x()) >> 4, Mth.floor(house.z()) >> 4, token));
            }
        }
        pendingStart.updateProgress(new MatchPreparationProgress(
            MatchPreparationStage.WAITING_FOR_CLIENTS, ready, required, ""), currentTick);
        // With no online participants, required and ready are both 0, and the start proceeds.
        if (ready < required) return;
        if (!pendingStart.prepared.phaseChunksReady().isDone()) return;
        pendingStart.prepared.phaseChunksReady().join();
        // A start that reaches activation resets the shutdown retry counters.
        manager.shutdown.finishRetryFailures = 0;
        manager.shutdown.finishRetryNotBeforeTick = 0L;
        pendingStart.trace.finish(PerformanceStage.CLIENT_READINESS);
        pendingStart.trace.begin(PerformanceStage.MATCH_ACTIVATE);
        // The portal services are created before activation so the inner catch can release them if
        // activation or synchronization throws.
        final MatchPortalAccessService activePortalAccess = new MatchPortalAccessService(
            pendingStart.session(), pendingStart.prepared.acoustics().topology(), pendingStart.runtime().level());
        final MatchPortalStateController activePortalStates = new MatchPortalStateController(
            pendingStart.runtime().level(), pendingStart.prepared.acoustics().topology(), activePortalAccess.ownership(),
            Set.copyOf(pendingStart.prepared.positions().houseRooms().values()));
        try {
            // The timer scope measures only session activation.
            try (PerformanceTimer.Scope timer = PerformanceTimer.start(PerformanceStage.MATCH_ACTIVATE)) {
                pendingStart.session().activate();
            }
            // Portal states follow the session's phase as it stands right after activation.
            activePortalStates.synchronize(pendingStart.session().phase());
            activePortalAccess.synchronize();
            // activeMatch is set only after both synchronizations succeed.
            activeMatch = new ActiveMatch(pendingStart.session(), pendingStart.prepared, activePortalAccess, activePortalStates);
        } catch (final RuntimeException activationFailure) {
            // Releases the portal services, which activeMatch does not yet hold, then rethrows to
            // the outer catch for session and runtime cleanup.
            activePortalStates.release();
            activePortalAccess.release();
            throw activationFailure;
        }
        manager.configuration.publishBookReference();
        manager.worldHost.activatePreparedRuntime(pendingStart.runtime());
        pendingStart.trace.complete();
        // Clearing the pending start stops further calls from doing work.
        pendingMatchStart = null;
    } catch (final RuntimeException activationFailure) {
        pendingStart.trace.complete(false);
        pendingMatchStart = null;
        // activeMatch is set here only when the failure came after it was assigned, so its portal
        // services are released once, not twice.
        if (activeMatch != null && activeMatch.portalStates() != null) activeMatch.portalStates().release();
        if (activeMatch != null && activeMatch.portalAccess() != null) activeMatch.portalAccess().release();
        activeMatch = null;
        final RuntimeException cleanupFailure = manager.shutdown.cleanupFailedStart(
            pendingStart.matchId(), pendingStart.session(), pendingStart.runtime(), currentTick);
        // The identity check is needed because Throwable.addSuppressed rejects the exception
        // itself.
        if (cleanupFailure != null && cleanupFailure != activationFailure) activationFailure.addSuppressed(cleanupFailure);
        // The failure is reported and logged, not rethrown, so the caller's tick continues.
        reportStartFailure(pendingStart, activationFailure);
    }
}

/**
 * A participant who reconnects during preparation loses any acknowledgment and is queued for
 * initialization again. Moving the stage back to INITIALIZING_PARTICIPANTS also restarts that
 * stage's timeout clock through updateProgress. Before the queue exists, reconnects need no
 * handling here because connected flags are refreshed later.
 */
void participantConnected(final UUID participantId) {
    final PendingMatchStart pendingStart = pendingMatchStart;
    if (pendingStart == null || pendingStart.initialization == null) return;
    if (pendingStart.session().findPlayer(participantId) == null) return;
    pendingStart.readiness.forget(participantId);
    pendingStart.initialization.reinitialize(participantId);
    pendingStart.updateProgress(MatchPreparationProgress.stage(MatchPreparationStage.INITIALIZING_PARTICIPANTS), manager.server.getTickCount());
}

/**
 * An earlier acknowledgment must not count after a disconnect; once the player is offline, they
 * also drop out of the required count.
 */
void participantDisconnected(final UUID participantId) {
    final PendingMatchStart pendingStart = pendingMatchStart;
    if (pendingStart == null || pendingStart.readiness == null) return;
    pendingStart.readiness.forget(participantId);
}

/**
 * Passes the tracker the match id and token together with whether the player is initialized,
 * online, in the match level, and whether the start is waiting for clients.
 */
void clientReady(final UUID playerId, final UUID matchId, final long token) {
    final PendingMatchStart pendingStart = pendingMatchStart;
    // Acknowledgments that arrive before readiness tracking and initialization exist are ignored.
    if (pendingStart == null || pendingStart.readiness == null || pendingStart.initialization == null) return;
    final ServerPlayer player = manager.server.getPlayerList().getPlayer(playerId);
    pendingStart.readiness.accept(
        playerId, matchId, token, pendingStart.initialization.initialized(playerId),
        player != null, player != null && player.level() == pendingStart.runtime().level(),
        pendingStart.progress().stage() == MatchPreparationStage.WAITING_FOR_CLIENTS);
}

/**
 * Clears the pending start first and marks it stopped, so late async progress is ignored and a
 * world that arrives afterwards is released by prepare.
 */
private void abortPreparation(final PendingMatchStart pendingStart, final long currentTick, final boolean cancelled) {
    pendingMatchStart = null;
    cancelPendingMatchStart = false;
    pendingStart.stopped = true;
    if (pendingStart.trace != null) pendingStart.trace.complete(false);
    manager.worldHost.cancelMatchWorldCreation(pendingStart.matchId());
    if (pendingStart.runtime() != null) manager.worldHost.cancelPreparation(pendingStart.runtime());
    // false: the future is cancelled without interrupting running work.
    pendingStart.ready().cancel(false);
    final RuntimeException cleanupFailure = manager.shutdown.cleanupFailedStart(
        pendingStart.matchId(), pendingStart.session(), pendingStart.runtime(), currentTick);
    // The message names the stage that was in progress when the abort happened.
    final String message = (cancelled ? "Map preparation cancelled" : "Map preparation timed out") + " during " + pendingStart.progress().stage();
    // Cancellation only sends the initiator a chat message with a reopen link, while a timeout is
    // reported as a start failure.
    if (cancelled) notifyInitiator(pendingStart, Component.translatable(
        "command.veiled.match.preparation_cancelled", pendingStart.progress().stage().name()));
    else reportStartFailure(pendingStart, VeiledOperationException.translated(
        "command.veiled.match.preparation_timeout", pendingStart.progress().stage().name()));
    // A cleanup failure is always logged; otherwise only a timeout logs an error.
    if (cleanupFailure != null) Veiled.LOGGER.error(message, cleanupFailure); else if (!cancelled) Veiled.LOGGER.error(message);
}

/**
 * Appends a clickable, underlined link that runs /veiled match setup; nothing is sent when there
 * is no initiator or they are offline.
 */
private void notifyInitiator(final PendingMatchStart pendingStart, final Component message) {
    if (pendingStart.initiatedBy == null) return;
    final ServerPlayer player = manager.server.getPlayerList().getPlayer(pendingStart.initiatedBy);
    if (player != null) player.sendSystemMessage(message.copy().append(" ").append(Component.translatable("screen.veiled.setup.reopen")
        .withStyle(style -> style.withColor(ChatFormatting.AQUA).withUnderlined(true)
            .withClickEvent(new ClickEvent.RunCommand("/veiled match setup")))));
}

/**
 * Sends the failure to the initiator only when they are online; the log entry is written in every
 * case.
 */
private void reportStartFailure(final PendingMatchStart pendingStart, final Throwable failure) {
    final ServerPlayer player = pendingStart.initiatedBy == null
        ? null : manager.server.getPlayerList().getPlayer(pendingStart.initiatedBy);
    if (player != null) {
        VeiledNetworking.sendFailure(player, "start_match",
            new OperationContext("error.veiled.operation.start_match", List.of()), failure);
    }
    Veiled.LOGGER.error("Could not start match {} during {}", pendingStart.matchId(),
        pendingStart.progress().stage(), failure);
}

/**
 * Evaluates the explicit lobby roster and all start-only configuration constraints.
 */
GameStartCheck checkStart() {
    // An existing session is a rule violation and is thrown, not collected as an issue.
    if (manager.session() != null) throw new GameRuleException("WAITING_STATE_REQUIRED");
    final WaitingRoster.Snapshot waiting = manager.connections.waitingRosterSnapshot();
    final List<UUID> players = waiting.participants();
    final List<ValidationIssue> issues = new ArrayList<>();
    // Offline explicit participants are warnings only, named by their lobby name or by their UUID
    // string when no name is known.
    players.stream()
        .filter(player -> !waiting.connectedParticipants().contains(player))
        .forEach(player -> issues.add(new ValidationIssue(
            IssueSeverity.WARNING, "player.roster.offline_explicit", "players",
            List.of(waiting.names().getOrDefault(player, player.toString())))));
    if (manager.shutdown.hasPendingCleanup()) issues.add(error("game.cleanup.pending", "runtime"));
    if (pendingMatchStart != null) issues.add(error("game.start.pending", "runtime"));
    if (!manager.previews.pendingPreviews.isEmpty()) issues.add(error("map.preview.pending", "runtime"));
    if (!manager.previews.mapPreviews.isEmpty()) issues.add(error("map.preview.active", "runtime"));
    if (!manager.previews.deferredPreviewCleanup.isEmpty()) issues.add(error("map.preview.cleanup", "runtime"));
    if (!ConfigValidator.errors(manager.configuration.waitingConfig).isEmpty()) issues.add(error("game.config.invalid", "config"));
    final MapDefinition selectedMap = manager.configuration.waitingConfig.mapId() == null
        ? null : manager.maps.get(manager.configuration.waitingConfig.mapId());
    if (selectedMap == null) issues.add(error("map.selection.missing", "mapId"));
    if (manager.mapAdmin.hasActiveSessions()) issues.add(error("map.edit.active", "runtime"));
    // Registered editor runtimes without an active edit session get their own error; when sessions
    // are active, only map.edit.active is reported.
    if (manager.editorWorlds.hasRegisteredRuntimes() && !manager.mapAdmin.hasActiveSessions()) {
        issues.add(error("map.edit.runtime_registered", "runtime"));
    }
    if (manager.editorWorlds.hasDeferredCleanup()) issues.add(error("map.cleanup.pending", "runtime"));
    if (manager.editorWorlds.hasPendingPreparation()) issues.add(error("map.edit.pending", "runtime"));
    final int participantCount = players.size();
    final RosterConfiguration roster = manager.configuration.waitingConfig.roster().configuration();
    // Roster configuration issues become errors, and role synergy issues only warnings.
    manager.configuration.validateRosterConfiguration(roster, participantCount).issues().forEach(issue ->
        issues.add(new ValidationIssue(IssueSeverity.ERROR, issue.code(), "roster", issue.arguments())));
    manager.configuration.roleSynergyIssues(roster, participantCount).forEach(issue ->
        issues.add(new ValidationIssue(IssueSeverity.WARNING, issue.code(), "roster", issue.arguments())));
    final WaitingRosterConfig waitingRoster = manager.configuration.waitingConfig.roster();
    // An auto-adapting roster needs its source preset to exist and to support the participant
    // count; a missing preset is reported the same way.
    if (waitingRoster.automaticallyAdapt() && waitingRoster.sourcePresetId() != null) {
        final RosterPreset sourcePreset = manager.content.presets().get(waitingRoster.sourcePresetId());
        if (sourcePreset == null || !sourcePreset.supports(participantCount)) {
            issues.add(new ValidationIssue(IssueSeverity.ERROR, "roster.preset.unsupported", "presetId",
                List.of(waitingRoster.sourcePresetId(), Integer.toString(participantCount))));
        }
    }
    if (selectedMap != null) {
        issues.addAll(manager.configuration.matchMapIssues(selectedMap, participantCount));
        // The effective config is resolved from the selected map's defaults plus the waiting
        // overrides.
        final GameConfig effectiveConfig = GameConfigResolver.resolve(
            selectedMap.gameDefaults(), manager.configuration.waitingConfig.gameOverrides());
        final List<ConfigValidationIssue> gameIssues = GameConfigValidator.issues(effectiveConfig);
        gameIssues.forEach(issue -> issues.add(new ValidationIssue(
            IssueSeverity.ERROR, "game_config." + issue.code(), issue.settingId(), issue.arguments())));
        final List<ConfigValidationIssue> matchGameIssues = MatchGameConfigValidator.issues(
            effectiveConfig, roster, participantCount);
        matchGameIssues.forEach(issue -> issues.add(new ValidationIssue(
            IssueSeverity.ERROR, "game_config." + issue.code(), issue.settingId(), issue.arguments())));
        // Produce the start-specific diagnostic only when the waiting game settings are otherwise
        // startable. Invalid scalar values are reported directly and are the root cause; a valid
        // but oversized contract is then reported with its maximum safe value.
        if (gameIssues.isEmpty() && matchGameIssues.stream().noneMatch(issue -> issue.code().startsWith("hitman_"))) {
            issues.addAll(hitmanContractIssues(roster, participantCount, effectiveConfig));
        }
    }
    return new GameStartCheck(players, waiting.connectedParticipants(), waiting.names(), issues);
}

/**
 * Returns nothing when hitman cannot appear or the waiting config has errors. Otherwise it
 * compares the contract length with the minimum number of eligible slots: a length of 5 against a
 * maximum of 3 yields one error with arguments "5" and "3".
 */
private List<ValidationIssue> hitmanContractIssues(
        final RosterConfiguration roster, final int participantCount, final GameConfig effectiveConfig) {
    if (!roster.possibleRoleIds().contains("hitman")
            || !ConfigValidator.errors(manager.configuration.waitingConfig).isEmpty()) return List.of();
    final int contractLength = MatchParameters.snapshot(effectiveConfig, roster)
        .roleRules().get(CoreRoleRuleSettings.HITMAN_TARGET_LIST_LENGTH);
    final int maximumContractLength = manager.configuration.minimumHitmanEligibleSlots(roster, participantCount);
    if (contractLength <= maximumContractLength) return List.of();
    return List.of(new ValidationIssue(
        IssueSeverity.ERROR, "game.hitman.contract_too_large", "hitmanTargetListLength",
        List.of(Integer.toString(contractLength), Integer.toString(maximumContractLength))));
}

/**
 * Only errors are returned, as diagnostics; warnings such as offline participants are dropped.
 */
List<String> startErrors() {
    return checkStart().issues().stream()
        .filter(issue -> issue.severity() == IssueSeverity.ERROR)
        .map(ValidationIssue::diagnostic)
        .toList();
}

static ValidationIssue error(final String diagnostic, final String path) {
    return new ValidationIssue(IssueSeverity.ERROR, diagnostic, path);
}

    /**
     * The two-argument constructor leaves both portal services null, so users must check them as
     * finishPendingMatchStart does.
     */
    record ActiveMatch(
            GameSession session,
            PreparedMatchRuntime runtime,
            MatchPortalAccessService portalAccess,
            MatchPortalStateController portalStates) {
        ActiveMatch(final GameSession session, final PreparedMatchRuntime runtime) {
            this(session, runtime, null, null);
        }

        RuntimeMap runtimeMap() {
            return runtime.world();
        }
    }

    /**
     * Mutated both by tasks run on the executor during prepare and by finishPendingMatchStart.
     */
    static final class PendingMatchStart {
        private final MatchId matchId;
        private final UUID initiatedBy;
        /**
         * Each start begins in CREATING_RUNTIME; the stage changes through updateProgress.
         */
        private MatchPreparationProgress progress = MatchPreparationProgress.stage(MatchPreparationStage.CREATING_RUNTIME);
        private final LongSupplier clock;
        private long stageStartedNanos;
        private StartupTrace trace;
        private ParticipantInitializationQueue initialization;
        private ClientReadinessTracker readiness;
        /**
         * Once set, updateProgress ignores all updates and prepare releases any world that arrives
         * afterwards.
         */
        private boolean stopped;
        private GameSession session;
        private RuntimeMap runtime;
        private PreparedMatchRuntime prepared;
        private CompletableFuture<Void> ready;

        PendingMatchStart(final MatchId matchId) {
            this(matchId, null, 0);
        }

        PendingMatchStart(final MatchId matchId, final UUID initiatedBy, final long currentTick) {
            this(matchId, initiatedBy, currentTick, System::nanoTime);
        }

        /**
         * The clock is injectable; stage timing and timeouts read it.
         */
        PendingMatchStart(final MatchId matchId, final UUID initiatedBy, final long currentTick, final LongSupplier clock) {
            this.matchId = matchId;
            this.initiatedBy = initiatedBy;
            this.clock = clock;
            stageStartedNanos = clock.getAsLong();
            // A placeholder trace on the shared registry with revision 0 and count 0.
            trace = new StartupTrace(PerformanceRegistry.shared, matchId.value(), 0L, 0);
        }

        /**
         * On a stage change this resets the stage timer and moves the trace: LOADING_CHUNKS to
         * LOADING_ACOUSTICS finishes CHUNK_PREPARE and begins ACOUSTIC_ARTIFACT_READ. Updates
         * within the same stage keep the timer running.
         */
        void updateProgress(final MatchPreparationProgress progress, final long currentTick) {
            if (stopped) return;
            if (progress.stage() != this.progress.stage()) {
                stageStartedNanos = clock.getAsLong();
                if (trace != null) {
                    trace.finish(traceStage(this.progress.stage()));
                    trace.begin(traceStage(progress.stage()));
                }
            }
            this.progress = progress;
            // Chunk counters are recorded only for LOADING_CHUNKS progress.
            if (trace != null && progress.stage() == MatchPreparationStage.LOADING_CHUNKS) {
                trace.counter("requiredChunks", progress.total());
                trace.counter("completedChunks", progress.completed());
            }
        }

        private static PerformanceStage traceStage(final MatchPreparationStage stage) {
            return switch (stage) {
                case CREATING_RUNTIME -> PerformanceStage.RUNTIME_CREATE;
                case LOADING_CHUNKS -> PerformanceStage.CHUNK_PREPARE;
                case LOADING_ACOUSTICS -> PerformanceStage.ACOUSTIC_ARTIFACT_READ;
                case REMOVING_ROOM_BORDERS -> PerformanceStage.ROOM_BORDER_REMOVAL;
                case INITIALIZING_PARTICIPANTS -> PerformanceStage.PARTICIPANT_INITIALIZE;
                case WAITING_FOR_CLIENTS -> PerformanceStage.CLIENT_READINESS;
                // Stages without a case, such as PREPARING_SESSION, map to SESSION_CREATE.
                default -> PerformanceStage.SESSION_CREATE;
            };
        }

        MatchPreparationProgress progress() {
            return progress;
        }

        boolean timedOut(final long timeoutMillis) {
            // The comparison is inclusive: a 30000 ms timeout expires once 30,000,000,000 ns have
            // passed since the stage began.
            return clock.getAsLong() - stageStartedNanos >= TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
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

        CompletableFuture<Void> ready() {
            return ready;
        }

        void prepare(
                final WorldHost worldHost,
                final MapDefinition map,
                final BooleanSupplier cancelled,
                final Executor executor,
                final Function<PreparedMatchRuntime, GameSession> sessionFactory) {
            // Without a tick supplier, progress updates receive tick 0.
            prepare(worldHost, map, cancelled, executor, sessionFactory, () -> 0L);
        }

        void prepare(
                final WorldHost worldHost,
                final MapDefinition map,
                final BooleanSupplier cancelled,
                final Executor executor,
                final Function<PreparedMatchRuntime, GameSession> sessionFactory,
                final LongSupplier currentTick) {
            // World creation runs asynchronously; each later stage runs on the executor, and the
            // resulting future completes after session creation or after an early stop.
            ready = worldHost.createMatchWorldAsync(map, matchId)
                    .thenComposeAsync(runtime -> {
                        // Stored before the stopped check: an abort that already ran could not see
                        // this runtime, so it is cancelled and released here.
                        this.runtime = runtime;
                        if (stopped) {
                            worldHost.cancelPreparation(runtime);
                            worldHost.release(runtime);
                            return CompletableFuture.completedFuture(null);
                        }
                        updateProgress(
                                MatchPreparationProgress.stage(MatchPreparationStage.LOADING_CHUNKS),
                                currentTick.getAsLong());
                        // When cancelled but not yet stopped, the runtime is kept; the next
                        // finishPendingMatchStart call aborts and can then cancel it through
                        // runtime().
                        if (cancelled.getAsBoolean()) return CompletableFuture.completedFuture(null);
                        return worldHost.prepareMatchWorld(runtime,
                                progress -> executor.execute(() -> updateProgress(progress, currentTick.getAsLong())));
                    }, executor)
                    .thenAcceptAsync(prepared -> {
                        // A null prepared value comes from the stopped or cancelled paths above;
                        // in those cases no session is created.
                        if (prepared == null || stopped || cancelled.getAsBoolean()) return;
                        this.prepared = prepared;
                        updateProgress(
                                MatchPreparationProgress.stage(MatchPreparationStage.PREPARING_SESSION),
                                currentTick.getAsLong());
                        try (PerformanceTimer.Scope ignored = PerformanceTimer.start(PerformanceStage.SESSION_CREATE)) {
                            // The session factory runs only after prepared is stored, and the
                            // SESSION_CREATE timer measures it.
                            this.session = sessionFactory.apply(prepared);
                        }
                    }, executor);
        }
    }
}
