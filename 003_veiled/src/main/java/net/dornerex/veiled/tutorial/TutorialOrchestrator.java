/*
 * Runs lobby tutorials on the server thread. A player's action goes through request, which checks
 * the client's context sequence, then run. run binds an Operation to an Attachment (lobby runtime,
 * context id, context sequence, voice epoch) and saves a checkpoint through the repository;
 * guidance is shown only once that save reports COMMITTED. tick advances the repository, retires
 * operations whose attachment no longer matches, watches each active operation's region to advance
 * or finish its lesson, and then sends each lobby occupant a status payload only when it differs
 * from the last one sent. Admission answers come from the loaded checkpoint. beginShutdown stops
 * new work and retires every operation, and drain then waits for checkpoint writes to settle.
 */
package net.dornerex.veiled.tutorial;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.infrastructure.voice.SpatialVoiceSnapshot;
import net.dornerex.veiled.infrastructure.world.WorldHost;
import net.dornerex.veiled.network.payload.spatial.LobbyTutorialActionPayload;
import net.dornerex.veiled.network.payload.spatial.LobbyTutorialStatusPayload;
import net.dornerex.veiled.server.lifecycle.DrainOutcome;
import net.dornerex.veiled.server.lifecycle.ShutdownDeadline;
import net.dornerex.veiled.server.lobby.PublicLobbyCoordinator;
import net.dornerex.veiled.server.lobby.PublicLobbyRuntime;
import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.dornerex.veiled.server.spatial.PlayerSpatialContexts;
import net.dornerex.veiled.server.spatial.VoiceRoutingRegistry;
import net.dornerex.veiled.spatial.GuidanceTarget;
import net.dornerex.veiled.spatial.SpatialContextId;
import net.dornerex.veiled.spatial.SpatialContextKind;
import net.dornerex.veiled.spatial.SpatialContextUpdate;
import net.dornerex.veiled.spatial.SpatialContextView;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Drives lobby tutorial progress. Durable progress must commit before
 * guidance or completion feedback are applied; status projection to clients
 * is non-blocking and never recorded as progress. Every operation is bound to
 * the lobby spatial context and voice attachment it was started in.
 */
public final class TutorialOrchestrator {
    private final MinecraftServer server;
    private final PublicLobbyCoordinator lobby;
    private final PlayerSpatialContexts contexts;
    /**
     * Checked on every attach; when it rejects a player, that player gets no attachment, so no
     * action runs and any live operation becomes stale.
     */
    private final Predicate<UUID> mayStart;
    /**
     * Owns checkpoint loading and writing; each save reports its SaveOutcome later through a
     * callback.
     */
    private final TutorialProgressRepository progress;

    /** Tutorial-derived admission state of a player. */
    public enum Admission { ALLOWED, ACTIVE, UNSUPPORTED_ACTIVE, PENDING, INVALID, UNAVAILABLE }

    /**
     * Value equality over all four components lets current() treat a new lobby runtime, context,
     * context sequence or voice epoch as a stale run.
     */
    private record Attachment(
            PublicLobbyRuntime lobby,
            SpatialContextId context,
            long sequence,
            long voiceEpoch
    ) {}

    private record Reset(TutorialProgress candidate, CompletableFuture<Boolean> result) {}

    /**
     * One player's run of one step. active is set only after its checkpoint commits; inside holds
     * the previous tick's containment; firstObservation marks the first tick after commit.
     */
    private static final class Operation {
        final ServerPlayer player;
        final Attachment attachment;
        final TutorialLessonRegistry.Lesson lesson;
        final TutorialLessonRegistry.Step step;
        final TutorialLessonRegistry.Region region;
        boolean active;
        boolean inside;
        boolean firstObservation;
        GuidanceTarget guidance;

        Operation(
                ServerPlayer player,
                Attachment attachment,
                TutorialLessonRegistry.Lesson lesson,
                TutorialLessonRegistry.Step step
        ) {
            this.player = player;
            this.attachment = attachment;
            this.lesson = lesson;
            this.step = step;
            // The region is fixed from the attached lobby's release definition when the operation
            // is built; a lobby change also breaks the attachment.
            this.region = TutorialLessonRegistry.region(
                    attachment.lobby().release().definition(),
                    step.requirement()
            );
        }

        /**
         * Reads the live position on each call, unlike the inside field.
         */
        boolean inside() {
            return region.contains(player.getX(), player.getY(), player.getZ());
        }
    }

    /**
     * At most one operation per player; begin retires the previous one before replacing it.
     */
    private final Map<UUID, Operation> operations = new HashMap<>();
    /**
     * Identity keys tie each last-sent payload to one ServerPlayer instance, so a reconnected
     * player, who has a new instance, is sent status again.
     */
    private final Map<ServerPlayer, LobbyTutorialStatusPayload> delivered =
            new IdentityHashMap<>();
    /**
     * Replaced as a whole by retainRequested and read by tick to decide which players' progress
     * stays loaded.
     */
    private Set<UUID> requested = Set.of();
    /**
     * Set by beginShutdown and never cleared here; while set, attach returns null, so every
     * operation counts as stale.
     */
    private boolean stopping;

    public TutorialOrchestrator(
            MinecraftServer server,
            WorldHost worlds,
            PublicLobbyCoordinator lobby,
            PlayerSpatialContexts contexts,
            Path directory,
            Predicate<UUID> mayStart,
            Runnable eligibilityChanged
    ) {
        this.server = server;
        this.lobby = lobby;
        this.contexts = contexts;
        this.mayStart = mayStart;
        // Checkpoint jobs run through the world host's artifact job submitter, and nanoTime serves
        // as the repository clock.
        this.progress = new TutorialProgressRepository(
                new TutorialProgressStore(directory),
                worlds::submitArtifactJob,
                eligibilityChanged,
                System::nanoTime
        );
    }

    /** Keeps progress loaded for the given players. */
    public void retainRequested(Collection<UUID> players) {
        requireServerThread();
        if (!lobby.enabled() || stopping) return;
        // Replaces rather than merges; a player dropped here stays loaded only while tick's other
        // conditions hold. Set.copyOf rejects null ids.
        requested = Set.copyOf(players);
        requested.forEach(progress::ensureLoaded);
    }

    public void connected(UUID player) {
        requireServerThread();
        // Does not check stopping, unlike retainRequested.
        if (lobby.enabled()) progress.ensureLoaded(player);
    }

    /** True when the tutorial state keeps the player from being admitted. */
    public boolean blocksAdmission(UUID id) {
        // Every state except ALLOWED blocks, including ACTIVE and PENDING.
        return admission(id) != Admission.ALLOWED;
    }

    /** Resolves admission from the player's loaded checkpoint. */
    public Admission admission(UUID id) {
        // A disabled lobby admits everyone without consulting progress.
        if (!lobby.enabled()) return Admission.ALLOWED;
        return switch (progress.state(id)) {
            case READY -> {
                var checkpoint = progress.snapshot(id).progress();
                // No checkpoint, or a COMPLETED or SKIPPED one, admits the player.
                if (checkpoint == null || !checkpoint.disposition().blocksAdmission()) {
                    yield Admission.ALLOWED;
                }
                // An in-progress or paused checkpoint whose tutorial id and version no longer
                // resolve still blocks, as UNSUPPORTED_ACTIVE.
                yield TutorialLessonRegistry.resolve(
                        checkpoint.tutorialId(),
                        checkpoint.contentVersion()
                ) == null ? Admission.UNSUPPORTED_ACTIVE : Admission.ACTIVE;
            }
            case INVALID -> Admission.INVALID;
            case UNAVAILABLE -> Admission.UNAVAILABLE;
            // Loading and writing states count as pending, so a player is held while a checkpoint
            // write is in flight.
            case UNLOADED, QUEUED, LOADING, RETRY_WAIT, WRITING ->
                    Admission.PENDING;
        };
    }

    /** Translation key explaining a pending or refused admission, or null. */
    public String admissionIssue(UUID id) {
        return switch (admission(id)) {
            // Only PENDING, INVALID and UNAVAILABLE yield a translation key.
            case ALLOWED, ACTIVE, UNSUPPORTED_ACTIVE -> null;
            case PENDING -> "room.tutorial.pending";
            case INVALID -> "room.tutorial.invalid";
            case UNAVAILABLE -> "room.tutorial.unavailable";
        };
    }

    /** Schedules a fresh checkpoint reload without mutating progress. */
    public void retryProgress(UUID id) {
        requireServerThread();
        if (!lobby.enabled() || stopping) throw unavailable("unavailable");
        progress.retryLoad(id);
    }

    /** Commits a fresh introduction checkpoint, either skipped or paused. */
    public CompletableFuture<Boolean> resetProgress(UUID id, boolean skipped) {
        requireServerThread();
        // Throws rather than returning a failed future.
        if (!lobby.enabled() || stopping) throw unavailable("unavailable");
        // Always restarts the introduction lesson at its first step with no steps completed.
        // SKIPPED does not block admission, while PAUSED does, so a paused player is sent to
        // RESUME.
        var lesson = TutorialLessonRegistry.INTRODUCTION;
        var candidate = new TutorialProgress(
                id,
                lesson.id(),
                lesson.version(),
                skipped
                        ? TutorialProgress.Disposition.SKIPPED
                        : TutorialProgress.Disposition.PAUSED,
                Set.of(),
                lesson.steps().getFirst().id()
        );
        return progress.reset(candidate);
    }

    public void run(
            ServerPlayer player,
            LobbyTutorialActionPayload.Action action
    ) {
        requireServerThread();
        // Null when stopping, when the player is not the live instance, when mayStart rejects
        // them, when they are outside the ready lobby or its context, or when their voice endpoint
        // cannot transmit in that context.
        var attachment = attach(player);
        if (attachment == null) {
            throw unavailable("unavailable");
        }

        var id = player.getUUID();
        var snapshot = progress.snapshot(id);
        if (snapshot == null) {
            // A missing snapshot means the checkpoint is not ready; the default key covers the
            // remaining loading states.
            throw unavailable(switch (progress.state(id)) {
                case INVALID -> "invalid_checkpoint";
                case UNAVAILABLE -> "storage_unavailable";
                case RETRY_WAIT -> "retry_wait";
                case WRITING -> "writing";
                default -> "loading";
            });
        }
        var saved = snapshot.progress();
        switch (action) {
            case START -> {
                // START never overwrites an in-progress or paused checkpoint. A completed or
                // skipped one restarts the introduction from its first step with nothing
                // completed.
                if (saved != null && saved.disposition().blocksAdmission()) {
                    throw unavailable("use_resume");
                }
                var lesson = TutorialLessonRegistry.INTRODUCTION;
                begin(
                        player,
                        attachment,
                        snapshot,
                        lesson,
                        lesson.steps().getFirst(),
                        Set.of()
                );
            }
            case RESUME -> {
                if (saved == null || !saved.disposition().blocksAdmission()) {
                    throw unavailable("no_checkpoint");
                }
                var lesson = TutorialLessonRegistry.resolve(
                        saved.tutorialId(),
                        saved.contentVersion()
                );
                // Null for an unknown lesson or version, or for a checkpoint the lesson cannot
                // resume.
                var step = lesson == null ? null : lesson.resume(saved);
                if (step == null) {
                    throw unavailable("unsupported");
                }
                // Keeps the completed steps, so resuming continues at the saved step.
                begin(player, attachment, snapshot, lesson, step, saved.completedSteps());
            }
            case PAUSE, SKIP -> {
                if (saved == null || !saved.disposition().blocksAdmission()) {
                    throw unavailable("no_checkpoint");
                }
                var disposition =
                        action == LobbyTutorialActionPayload.Action.PAUSE
                                ? TutorialProgress.Disposition.PAUSED
                                : TutorialProgress.Disposition.SKIPPED;
                var operation = operations.get(id);
                // Deactivated before saving so tick stops judging arrival while the write is
                // pending.
                if (operation != null) operation.active = false;
                // Only the disposition changes; the completed steps and checkpoint id are kept, so
                // a later RESUME lands on the same step.
                var next = new TutorialProgress(
                        id,
                        saved.tutorialId(),
                        saved.contentVersion(),
                        disposition,
                        saved.completedSteps(),
                        saved.checkpointId()
                );
                progress.save(snapshot, next, outcome -> {
                    // UNRESOLVED leaves the stored state unknown, so the run is ended as it is on
                    // COMMITTED. Other outcomes reactivate it only if it is still current. retire
                    // ignores null.
                    if (outcome == TutorialProgressRepository.SaveOutcome.COMMITTED
                            || outcome == TutorialProgressRepository.SaveOutcome.UNRESOLVED) {
                        retire(operation);
                    } else if (operation != null && current(operation)) {
                        operation.active = true;
                    }
                    // Feedback goes out only if the player is still in the attachment captured
                    // when the action began.
                    if (attachment.equals(attach(player))) {
                        tell(player, switch (outcome) {
                            // For example PAUSE commits as "paused", which tell turns into the key
                            // "veiled.tutorial.paused".
                            case COMMITTED -> disposition.name().toLowerCase(Locale.ROOT);
                            case UNRESOLVED -> "storage_unavailable";
                            default -> "save_failed";
                        });
                    }
                });
            }
            case REPLAY -> {
                var operation = operations.get(id);
                // REPLAY needs an active, current operation; it shows guidance again without
                // saving anything.
                if (operation == null || !operation.active || !current(operation)) {
                    throw unavailable("use_resume");
                }
                present(operation);
            }
        }
    }

    /** Validates the request context and converts tutorial failures into player feedback. */
    public void request(
            ServerPlayer player,
            LobbyTutorialActionPayload request,
            BooleanSupplier feedbackAllowed
    ) {
        requireServerThread();
        boolean replayFeedback = false;
        try {
            // The request must carry the player's current context id and sequence; a request sent
            // before a context change fails as "stale".
            if (!contexts.matches(
                    player,
                    new SpatialContextId(request.contextId()),
                    request.sequence()
            )) throw unavailable("stale");
            if (request.action() == LobbyTutorialActionPayload.Action.REPLAY) {
                // A refused replay is dropped silently. Once a replay is allowed, its failure is
                // reported without calling feedbackAllowed a second time.
                if (!feedbackAllowed.getAsBoolean()) return;
                replayFeedback = true;
            }
            run(player, request.action());
        } catch (VeiledOperationException failure) {
            // Only VeiledOperationException becomes player messages; other exceptions propagate.
            if (replayFeedback || feedbackAllowed.getAsBoolean()) {
                failure.messages().forEach(player::sendSystemMessage);
            }
        }
    }

    private Attachment attach(ServerPlayer player) {
        // Uses the current voice routing snapshot; tick passes one snapshot shared by all
        // occupants instead.
        return attach(
                player,
                VoiceRoutingRegistry.forServer(server).snapshot()
        );
    }

    private Attachment attach(
            ServerPlayer player,
            SpatialVoiceSnapshot routing
    ) {
        // The identity comparison rejects a ServerPlayer instance that the player list no longer
        // holds, such as one left over from before a reconnect.
        if (stopping
                || server.getPlayerList().getPlayer(player.getUUID()) != player
                || !mayStart.test(player.getUUID())) return null;
        var scene = lobby.readyLobby().orElse(null);
        if (scene == null || !scene.contains(player)) {
            return null;
        }
        var attachment = contexts.current(player);
        var view = attachment.context().orElse(null);
        // The player's context must be the public lobby's acoustic context of the ready lobby.
        if (view == null
                || view.kind() != SpatialContextKind.PUBLIC_LOBBY
                || !view.id().equals(
                scene.prepared().acoustics().contextId()
        )) return null;
        var voice = routing.endpoint(player);
        // The voice epoch is recorded, so a voice reattachment in the same context still makes
        // older operations stale.
        return voice == null
                ? null
                : voice.mayTransmit()
                && view.id().equals(voice.contextId())
                ? new Attachment(
                scene,
                view.id(),
                attachment.contextSequence(),
                voice.epoch()
        ) : null;
    }

    private boolean current(Operation operation) {
        // Stale if another operation replaced this one or if the player's attachment changed since
        // it began.
        return operations.get(operation.player.getUUID()) == operation
                && operation.attachment.equals(attach(operation.player));
    }

    private void begin(
            ServerPlayer player,
            Attachment attachment,
            TutorialProgressRepository.Snapshot prior,
            TutorialLessonRegistry.Lesson lesson,
            TutorialLessonRegistry.Step step,
            Set<String> completed
    ) {
        var operation = new Operation(player, attachment, lesson, step);
        var id = player.getUUID();
        // The old operation is retired first so its guidance is cleared. The new one stays
        // inactive until the save callback confirms the commit.
        retire(operations.get(id));
        operations.put(id, operation);
        // The checkpoint names the step being started, so resume returns to it.
        var next = new TutorialProgress(
                id,
                lesson.id(),
                lesson.version(),
                TutorialProgress.Disposition.IN_PROGRESS,
                completed,
                step.id()
        );
        progress.save(prior, next, outcome -> {
            // A run that became stale during the write is discarded. retire is a no-op if a newer
            // operation holds the slot.
            if (!current(operation)) {
                retire(operation);
                return;
            }
            if (outcome != TutorialProgressRepository.SaveOutcome.COMMITTED) {
                retire(operation);
                tell(player, outcome == TutorialProgressRepository.SaveOutcome.UNRESOLVED
                        ? "storage_unavailable"
                        : "save_failed");
                return;
            }
            // Containment is captured at commit, and firstObservation makes the next tick either
            // accept an immediate arrival or present guidance.
            operation.active = true;
            operation.inside = operation.inside();
            operation.firstObservation = true;
        });
    }

    public void tick() {
        // Runs even while stopping or disabled, so pending loads and writes keep moving. A
        // player's progress stays kept while they are requested, have an operation, or are online.
        progress.tick(id ->
                requested.contains(id)
                        || operations.containsKey(id)
                        || server.getPlayerList().getPlayer(id) != null
        );
        if (stopping || !lobby.enabled()) return;
        // Iterates over a copy because retire, advance and begin change the map.
        for (var operation : List.copyOf(operations.values())) {
            if (!current(operation)) {
                retire(operation);
                continue;
            }
            if (!operation.active) continue;
            var inside = operation.inside();
            var requirement = operation.step.requirement();
            var firstObservation = operation.firstObservation;
            // The requirement judges arrival from the previous and current containment and whether
            // this is the first observation.
            var entered = requirement.satisfied(
                    operation.inside,
                    inside,
                    firstObservation
            );
            // State is updated before advance, which may begin the next step.
            operation.firstObservation = false;
            operation.inside = inside;
            if (entered && requirement.accepts(new TutorialLessonRegistry.EnteredRegion(
                    operation.region.id()
            ))) {
                advance(operation);
            } else if (firstObservation) {
                present(operation);
            }
        }

        var ready = lobby.readyLobby().orElse(null);
        if (ready == null) {
            // With no ready lobby, the memory of sent payloads is dropped, so the next lobby gets
            // full status.
            delivered.clear();
            return;
        }
        // A player who leaves and re-enters is sent status again.
        delivered.keySet().removeIf(player -> !ready.contains(player));
        var routing = VoiceRoutingRegistry.forServer(server).snapshot();
        for (var player : ready.occupants()) {
            publish(player, ready, routing);
        }
    }

    private void publish(
            ServerPlayer player,
            PublicLobbyRuntime ready,
            SpatialVoiceSnapshot routing
    ) {
        // Skips players outside the lobby and clients that cannot receive the status channel.
        if (!ready.contains(player)
                || !ServerPlayNetworking.canSend(
                player,
                LobbyTutorialStatusPayload.TYPE
        )) return;

        var context = ready.prepared().acoustics().contextId();
        var sequence = contexts.current(player).contextSequence();
        // Publishes only when the context layer allows dependents for this context and sequence.
        if (!contexts.canPublishDependents(player, context, sequence)) return;

        // A player who could not run an action is shown UNAVAILABLE whatever their checkpoint
        // says.
        var status = attach(
                player,
                routing
        ) == null
                ? LobbyTutorialStatusPayload.Status.UNAVAILABLE
                : status(player.getUUID());
        var payload = new LobbyTutorialStatusPayload(
                context.value(),
                sequence,
                status
        );
        // The payload includes context and sequence, so a new context sequence forces a resend
        // even when the status is unchanged.
        if (payload.equals(delivered.get(player))) return;
        try {
            ServerPlayNetworking.send(player, payload);
            // Recorded only after a successful send, so a failed send is tried again on the next
            // tick.
            delivered.put(player, payload);
        } catch (RuntimeException failure) {
            Veiled.LOGGER.debug("Lobby tutorial delivery failed", failure);
        }
    }

    public LobbyTutorialStatusPayload.Status status(UUID id) {
        if (!lobby.enabled()) {
            return LobbyTutorialStatusPayload.Status.UNAVAILABLE;
        }
        var snapshot = progress.snapshot(id);
        if (snapshot == null) {
            // Unlike run, RETRY_WAIT is reported as LOADING here.
            return switch (progress.state(id)) {
                case INVALID ->
                        LobbyTutorialStatusPayload.Status.INVALID_CHECKPOINT;
                case UNAVAILABLE ->
                        LobbyTutorialStatusPayload.Status.STORAGE_UNAVAILABLE;
                case WRITING ->
                        LobbyTutorialStatusPayload.Status.WRITING;
                default ->
                        LobbyTutorialStatusPayload.Status.LOADING;
            };
        }
        var saved = snapshot.progress();
        if (saved == null) {
            // Loaded with no checkpoint means the tutorial has never been saved for this player.
            return LobbyTutorialStatusPayload.Status.AVAILABLE;
        }
        return switch (saved.disposition()) {
            case COMPLETED ->
                    LobbyTutorialStatusPayload.Status.COMPLETED;
            case SKIPPED ->
                    LobbyTutorialStatusPayload.Status.SKIPPED;
            case IN_PROGRESS, PAUSED -> {
                var lesson = TutorialLessonRegistry.resolve(
                        saved.tutorialId(),
                        saved.contentVersion()
                );
                // An in-progress or paused checkpoint that no lesson can resume is reported as
                // UNSUPPORTED before its disposition is considered.
                if (lesson == null || lesson.resume(saved) == null) {
                    yield LobbyTutorialStatusPayload.Status.UNSUPPORTED;
                }
                if (saved.disposition()
                        == TutorialProgress.Disposition.PAUSED) {
                    yield LobbyTutorialStatusPayload.Status.PAUSED;
                }
                var operation = operations.get(id);
                // IN_PROGRESS shows ACTIVE only while an active operation exists. After a
                // disconnect retires it, the same checkpoint shows RESUMABLE.
                yield operation != null && operation.active
                        ? LobbyTutorialStatusPayload.Status.ACTIVE
                        : LobbyTutorialStatusPayload.Status.RESUMABLE;
            }
        };
    }

    private void advance(Operation operation) {
        // Deactivated first so later ticks cannot trigger it again while the save is pending.
        operation.active = false;
        var id = operation.player.getUUID();
        var prior = progress.snapshot(id);
        // Without a loaded checkpoint there is no base to save from, so the run ends.
        if (prior == null || prior.progress() == null) {
            retire(operation);
            return;
        }
        // Completed steps come from the stored checkpoint plus this step, not from the operation.
        var completed = new HashSet<>(prior.progress().completedSteps());
        completed.add(operation.step.id());
        var next = operation.lesson.next(operation.step);
        if (next != null) {
            // The next step is saved as a new begin, which retires this operation because it still
            // holds the slot.
            begin(
                    operation.player,
                    operation.attachment,
                    prior,
                    operation.lesson,
                    next,
                    completed
            );
            return;
        }

        // The final checkpoint keeps the last step's id as its checkpoint id.
        var finished = new TutorialProgress(
                id,
                operation.lesson.id(),
                operation.lesson.version(),
                TutorialProgress.Disposition.COMPLETED,
                completed,
                operation.step.id()
        );
        progress.save(prior, finished, outcome -> {
            // A stale operation is left for tick to retire. A current one ends on every outcome,
            // so after a failed final save the player must resume.
            if (!current(operation)) return;
            retire(operation);
            tell(operation.player, switch (outcome) {
                case COMMITTED -> "completed";
                case UNRESOLVED -> "storage_unavailable";
                default -> "save_failed";
            });
        });
    }

    private void present(Operation operation) {
        // The returned target is stored so retire clears exactly this guidance; its key is
        // "tutorial." followed by the step id.
        operation.guidance = contexts.guidance(
                operation.player,
                "tutorial." + operation.step.id(),
                operation.region.destination()
        );
        operation.player.sendSystemMessage(
                Component.translatable(operation.step.notice())
        );
        // Warns when the player already stands in a region that must be entered after the step
        // starts.
        if (operation.inside
                && operation.step.requirement().policy()
                == TutorialLessonRegistry.ArrivalPolicy.ENTER_AFTER_START) {
            tell(operation.player, "already_inside");
        }
    }

    private void retire(Operation operation) {
        // remove(key, value) drops only this exact instance, so a stale operation cannot clear a
        // newer operation's guidance.
        if (operation == null
                || !operations.remove(operation.player.getUUID(), operation)) {
            return;
        }
        contexts.clearGuidance(operation.player, operation.guidance);
    }

    public void disconnect(ServerPlayer player) {
        delivered.remove(player);
        var operation = operations.get(player.getUUID());
        // Only the disconnecting instance's own run is ended, not one that belongs to a newer
        // instance of the same player.
        if (operation != null && operation.player == player) retire(operation);
    }

    public void beginShutdown() {
        requireServerThread();
        // Set first so pending save callbacks find their operations stale, because attach now
        // returns null.
        stopping = true;
        progress.beginShutdown();
        delivered.clear();
        for (var operation : List.copyOf(operations.values())) retire(operation);
    }

    public DrainOutcome drain(ShutdownDeadline deadline) {
        requireServerThread();
        // Waits until the repository reports its workers settled or the deadline passes.
        // Unresolved writes are then reported as retained rather than settled.
        if (!deadline.await(server, progress::drainSettled)) {
            return DrainOutcome.retained("tutorial progress", "checkpoint workers still active");
        }
        return progress.hasUnresolvedWrites()
                ? DrainOutcome.retained("tutorial progress", "checkpoint outcome unresolved")
                : DrainOutcome.settled("tutorial progress");
    }

    private void requireServerThread() {
        if (!server.isSameThread()) {
            throw new IllegalStateException("Tutorial operations require the server thread");
        }
    }

    private static void tell(ServerPlayer player, String message) {
        // Every message key gets the "veiled.tutorial." prefix.
        player.sendSystemMessage(Component.translatable(
                "veiled.tutorial." + message
        ));
    }

    private static VeiledOperationException unavailable(String message) {
        return VeiledOperationException.translated("veiled.tutorial." + message);
    }
}
