/*
 * Handles waiting-room setup commands from players: previewing a patch, applying it, and starting
 * the match. Preview and apply share the same gate order (room epoch and edit authority, then the
 * per-actor rate limit, then revision checks). Both build a candidate configuration through
 * candidate(). Apply then commits the candidate asynchronously and records the outcome under the
 * actor and operation id, so a retried command gets the same answer. Start keeps its own bounded
 * outcome map. The rate-limit maps are per actor and are cleared by disconnected().
 */
package net.dornerex.veiled.server;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.config.model.GameConfigOverrides;
import net.dornerex.veiled.config.model.WaitingConfig;
import net.dornerex.veiled.config.model.WaitingRosterConfigurationEditor;
import net.dornerex.veiled.config.persistence.WaitingConfigurationDocument;
import net.dornerex.veiled.config.presets.MatchPreset;
import net.dornerex.veiled.config.presets.MatchPresetRepository;
import net.dornerex.veiled.config.settings.GameSettingCatalog;
import net.dornerex.veiled.config.settings.GameSettingDefinition;
import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;
import net.dornerex.veiled.game.content.role.roster.search.RosterAnalysisService;
import net.dornerex.veiled.game.session.error.GameRuleException;
import net.dornerex.veiled.map.authoring.MapAdministrationService;
import net.dornerex.veiled.network.ActionFailureProjector;
import net.dornerex.veiled.network.codec.cartography.CartographyCodec;
import net.dornerex.veiled.network.payload.documents.BookReferencePayload;
import net.dornerex.veiled.network.payload.match.StartMatchPayload;
import net.dornerex.veiled.network.payload.setup.settings.ApplyGameSettingOverridesPayload;
import net.dornerex.veiled.network.payload.setup.snapshot.ApplySetupPayload;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupApplyResultPayload;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupPatch;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupPreviewProtocol;
import net.dornerex.veiled.network.projection.reference.BookReferenceProjector;
import net.dornerex.veiled.network.projection.reference.PublicMatchSettingsProjector;
import net.dornerex.veiled.network.projection.setup.SetupRosterProjector;
import net.dornerex.veiled.network.view.reference.BookReferenceView;
import net.dornerex.veiled.network.view.reference.PublicMatchSettingsView;
import net.dornerex.veiled.network.view.setup.room.ReadyState;
import net.dornerex.veiled.network.view.setup.room.RoomPlayerView;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.dornerex.veiled.network.view.setup.roster.RosterSetupView;
import net.dornerex.veiled.network.view.setup.settings.GameSettingEntryView;
import net.dornerex.veiled.network.view.setup.settings.GameSettingsView;
import net.dornerex.veiled.network.view.setup.settings.MatchPresetSettingDifferenceView;
import net.dornerex.veiled.server.diagnostic.DiagnosticIssue;
import net.dornerex.veiled.server.hosting.map.HostedMapService;
import net.dornerex.veiled.server.runtime.MatchMapSourceAccess;
import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.dornerex.veiled.server.setup.SetupAuthority;
import net.dornerex.veiled.server.setup.SetupProjectionBuilder;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Owns authoritative, idempotent waiting-room setup mutations. */
public final class SetupApplicationService {
    /** Waiting-room collaborators. */
    record Room(MinecraftServer server, Supplier<UUID> epoch, BooleanSupplier waiting, boolean hosted,
            WaitingRoomCoordinator presence, PlayerConnectionCoordinator connections, MatchStartupCoordinator startup) {}

    /** Map sources and editor state relevant to setup configuration. */
    record Configuration(WaitingConfigurationCoordinator coordinator, MatchMapSourceAccess maps,
            MapAdministrationService editors) {}

    /** Roster catalogs and editors needed for setup mutation. */
    record Roster(ContentCatalog content, RosterAnalysisService analysis, WaitingRosterConfigurationEditor editor,
            MatchPresetRepository presets) {}

    /** Actor and operation id identify one setup operation. */
    private record Operation(UUID actor, UUID id) {}
    /** Completed result plus the canonical command digest used to prove replay equivalence. */
    private record Outcome(String digest, SetupApplyResultPayload result) {}
    private final Room room;
    private final Configuration configuration;
    private final Roster roster;
    /**
     * Insertion-ordered, so trimming by removing the first key drops the oldest recorded apply
     * outcome once more than 256 are held.
     */
    private final Map<Operation, Outcome> outcomes = new LinkedHashMap<>();
    private record Pending(String digest, CompletableFuture<SetupApplyResultPayload> completion) {}
    /**
     * Holds commits that have not finished yet, so a duplicate apply with the same digest shares
     * one future. Every completion path of the commit removes its entry.
     */
    private final Map<Operation, Pending> inFlight = new HashMap<>();
    private record StartOutcome(StartMatchPayload command, SetupApplyResultPayload result) {}
    /**
     * Recorded start results, insertion-ordered and trimmed oldest-first to 64 entries.
     */
    private final Map<Operation, StartOutcome> starts = new LinkedHashMap<>();
    /**
     * Last 20-tick window index seen per actor, used by allowRequest to detect a new window.
     */
    private final Map<UUID, Long> windows = new HashMap<>();
    /**
     * Requests counted for each actor in its current window, reset whenever the window index
     * changes.
     */
    private final Map<UUID, Integer> requests = new HashMap<>();

    /**
     * Package-private; stores the three collaborator bundles as given.
     */
    SetupApplicationService(Room room, Configuration configuration, Roster roster) {
        this.room = room; this.configuration = configuration; this.roster = roster;
    }

    /** Checks a reviewed start command against the room and hands it to match startup. */
    public SetupApplyResultPayload start(ServerPlayer actor, StartMatchPayload command) {
        // Keying by actor and operation id means two actors who reuse the same id never see each
        // other's results.
        Operation key = new Operation(actor.getUUID(), command.operationId());
        // Forbidden results are returned before the replay lookup and are not recorded, so a later
        // retry with valid epoch and authority is still processed.
        if (!command.roomEpoch().equals(room.epoch().get())
                || !SetupAuthority.mayEdit(room.server(), actor, true)) {
            return new SetupApplyResultPayload(room.epoch().get(), command.operationId(),
                    SetupApplyResultPayload.Status.FORBIDDEN,
                    configuration.coordinator().waitingConfigRevision(), "error.veiled.setup.unavailable");
        }
        // The same command replays its recorded result. A different command under the same id gets
        // an unrecorded operation_reused answer.
        StartOutcome previous = starts.get(key);
        if (previous != null) {
            return previous.command().equals(command) ? previous.result()
                    : new SetupApplyResultPayload(room.epoch().get(), command.operationId(),
                            SetupApplyResultPayload.Status.INVALID,
                            configuration.coordinator().waitingConfigRevision(),
                            "error.veiled.setup.operation_reused");
        }
        // The defaults describe success and are overwritten only by the catch blocks below.
        SetupApplyResultPayload.Status status = SetupApplyResultPayload.Status.APPLIED;
        String error = "";
        List<String> arguments = List.of();
        try {
            // This local view shadows the room field, so collaborators are reached through
            // this.room inside the try.
            RoomView room = this.room.presence().view(actor);
            // Any nonzero count blocks the start, for example 2 yields the overflow key with
            // argument "2".
            if (room.startStatus().unavailableRosterSize() != 0) {
                throw VeiledOperationException.translated("validation.veiled.room.roster.overflow",
                        Integer.toString(room.startStatus().unavailableRosterSize()));
            }
            // The review handshake is checked only for hosted rooms; other rooms go straight to
            // startGame.
            if (this.room.hosted()) {
                // Unready means included, online and not READY; included players who are offline
                // are collected separately below.
                Set<UUID> unready = room.players().stream()
                        .filter(player -> player.included() && player.online()
                                && player.readiness() != ReadyState.READY)
                        .map(RoomPlayerView::playerId).collect(Collectors.toSet());
                Set<UUID> offline = room.players().stream()
                        .filter(player -> player.included() && !player.online())
                        .map(RoomPlayerView::playerId).collect(Collectors.toSet());
                // Each value must match exactly, sets included. If one player turns unready after
                // the client reviewed the room, the sets differ and the start is refused.
                if (command.expectedConfigRevision() != room.configRevision()
                        || !room.readyToken().equals(command.reviewedContext())
                        || !unready.equals(command.acknowledgedUnreadyPlayers())
                        || !offline.equals(command.acknowledgedOfflineReservations())) {
                    throw VeiledOperationException.translated("error.veiled.setup.review_start");
                }
            }
            // Rule failures thrown by startup, such as a stale setup revision, are mapped by the
            // catch blocks below.
            this.room.startup().startGame(actor.getUUID(), command.expectedSetupRevision());
        } catch (GameRuleException | VeiledOperationException failure) {
            // The status depends on whether the room is still waiting after the failure, which
            // separates a plain refusal from a room that has left setup.
            status = this.room.waiting().getAsBoolean() ? SetupApplyResultPayload.Status.INVALID
                    : SetupApplyResultPayload.Status.NOT_WAITING;
            FailureNotice notice = failureNotice(failure, "error.veiled.match.start_blocked");
            error = notice.key();
            arguments = notice.arguments();
            // A stale-configuration rule becomes CONFLICT with the generic conflict key. The
            // arguments taken from the notice are kept.
            if (failure instanceof GameRuleException rule && rule.code().equals("CONFIGURATION_STALE")) {
                status = SetupApplyResultPayload.Status.CONFLICT;
                error = "error.veiled.setup.conflict";
            }
        } catch (RuntimeException failure) {
            // Any other runtime failure is logged and reported as INVALID with no arguments.
            Veiled.LOGGER.error("Unexpected start failure for operation {}", command.operationId(), failure);
            status = SetupApplyResultPayload.Status.INVALID;
            error = "error.veiled.setup.unexpected";
        }
        // Epoch and config revision are read after the attempt, so they reflect the state after a
        // successful start.
        SetupApplyResultPayload result = new SetupApplyResultPayload(room.epoch().get(),
                command.operationId(), status,
                configuration.coordinator().waitingConfigRevision(), error, arguments);
        // Failures are recorded too, so retrying the same command returns the same failure even if
        // room conditions have changed since.
        starts.put(key, new StartOutcome(command, result));
        while (starts.size() > 64) starts.remove(starts.keySet().iterator().next());
        return result;
    }

    /**
     * Builds the candidate and its projections without committing anything. Failures come back as
     * an error key inside the result, not as a status. A preview consumes rate-limit budget but is
     * never recorded for replay.
     */
    public SetupPreviewProtocol.Result preview(ServerPlayer actor, SetupPreviewProtocol.Request request) {
        ApplySetupPayload command = request.command();
        String error = "";
        List<String> arguments = List.of();
        GameSettingsView settings = null;
        RosterSetupView rosterView = null;
        BookReferenceView book = null;
        PublicMatchSettingsView publicSettings = null;
        // Stays empty unless both the candidate and the current waiting configuration have a map.
        ArrayList<MatchPresetSettingDifferenceView> differences = new ArrayList<>();
        // Checks run in order and the first failure skips the rest. The rate-limit counter only
        // advances for actors who passed the access check.
        if (!room.epoch().get().equals(command.roomEpoch())
                || !SetupAuthority.mayEdit(room.server(), actor, room.waiting().getAsBoolean())) {
            error = "error.veiled.setup.unavailable";
        } else if (!allowRequest(actor.getUUID())) {
            error = "error.veiled.setup.rate_limited";
        } else if (command.expectedConfigRevision() != configuration.coordinator().waitingConfigRevision()
                || command.expectedEditorContextRevision() != room.presence().editorRevision()
                || (command.patch().usesRosterContext()
                        && command.expectedRosterRevision() != room.presence().rosterRevision())) {
            // The roster revision is compared only when the patch depends on roster context;
            // config and editor revisions are always compared.
            error = "error.veiled.setup.conflict";
        } else {
            try {
                WaitingConfig candidate = candidate(command.patch());
                // The waiting participant count sizes both the roster analysis and the
                // projections.
                int count = room.connections().waitingParticipants().size();
                // This local shadows the configuration field, hence the explicit
                // this.configuration on the coordinator calls.
                RosterConfiguration configuration = candidate.roster().configuration();
                SetupProjectionBuilder.CandidateRosterAnalysis analysis = this.configuration.coordinator()
                        .candidateRosterAnalysis(candidate, count);
                // The projection gets revision 0 because nothing has been committed.
                rosterView = SetupRosterProjector.project(0L,
                        roster.content(), candidate.roster(), count, analysis.validation(), analysis.synergy());
                // Without a map, the settings and public settings stay null in the result; only
                // the roster and book projections are filled.
                if (candidate.mapId() != null) {
                    settings = this.configuration.coordinator().gameSettingsView(candidate, count);
                    // requireMatchMap is expected to throw for an unknown map, which the catch
                    // blocks turn into an error key.
                    GameConfig effective = this.configuration.coordinator()
                            .resolveGameConfig(this.configuration.maps().requireMatchMap(candidate.mapId()), candidate.gameOverrides());
                    publicSettings = PublicMatchSettingsProjector.project(BookReferencePayload.WAITING, effective);
                    if (this.configuration.coordinator().waitingConfig().mapId() != null) {
                        // The current settings are keyed by id. Collectors.toMap throws
                        // IllegalStateException on duplicate ids, which lands in the
                        // unexpected-failure branch.
                        Map<String, GameSettingEntryView> before = this.configuration.coordinator().gameSettingsView(
                                        this.configuration.coordinator().waitingConfig(), count).settings().stream()
                                .collect(Collectors.toMap(GameSettingEntryView::id, Function.identity()));
                        for (GameSettingEntryView after : settings.settings()) {
                            GameSettingEntryView original = before.get(after.id());
                            // A setting is listed when its effective value or its override
                            // differs. Clearing an override that equals the default is listed with
                            // identical before and after values. Settings missing from the current
                            // view are skipped.
                            if (original != null && (!original.effectiveValue().equals(after.effectiveValue())
                                    || !Objects.equals(original.overrideValue(), after.overrideValue()))) {
                                differences.add(new MatchPresetSettingDifferenceView(after.id(),
                                        original.effectiveValue(), after.effectiveValue()));
                            }
                        }
                    }
                }
                // The book uses the candidate roster configuration and candidate public rules, so
                // it reflects the patched state.
                book = BookReferenceProjector.project(0L, roster.content(), configuration, Set.of(),
                        this.configuration.coordinator().candidatePublicRules(candidate, analysis.synergy()),
                        roster.analysis());
            } catch (GameRuleException | VeiledOperationException failure) {
                FailureNotice notice = failureNotice(failure, "error.veiled.setup.invalid_patch");
                error = notice.key(); arguments = notice.arguments();
            } catch (RuntimeException failure) {
                Veiled.LOGGER.error("Unexpected preview failure for operation {}", command.operationId(), failure);
                error = "error.veiled.setup.unexpected";
            }
        }
        // The client's edit generation is echoed, and the live roster revision is attached, on
        // every path including errors.
        return new SetupPreviewProtocol.Result(room.epoch().get(), command.operationId(),
                request.editGeneration(), room.presence().rosterRevision(), settings, rosterView, book,
                publicSettings, differences, error, arguments);
    }

    private record FailureNotice(String key, List<String> arguments) {}
    /**
     * Callers pass only GameRuleException or VeiledOperationException. Any other type would fail
     * the cast below. A rule failure uses its projected message. An operation failure prefers its
     * first diagnostic detail, then its own key, then the fallback.
     */
    private static FailureNotice failureNotice(RuntimeException failure, String fallback) {
        if (failure instanceof GameRuleException rule) {
            ActionFailureProjector.View view = ActionFailureProjector.project(rule);
            return new FailureNotice(view.messageKey(), view.arguments());
        }
        VeiledOperationException operation = (VeiledOperationException) failure;
        if (!operation.details().isEmpty()) {
            DiagnosticIssue issue = operation.details().getFirst();
            return new FailureNotice(issue.translationKey(), issue.arguments());
        }
        return new FailureNotice(operation.translationKey().orElse(fallback),
                operation.translationArguments());
    }

    /** Applies or replays setup while rejecting same-id digest drift. */
    public CompletableFuture<SetupApplyResultPayload> apply(ServerPlayer actor,
            ApplySetupPayload command) {
        // Same epoch and authority gate as start; the forbidden result is not recorded.
        if (!room.epoch().get().equals(command.roomEpoch())
                || !SetupAuthority.mayEdit(room.server(), actor, true)) {
            return CompletableFuture.completedFuture(result(command, SetupApplyResultPayload.Status.FORBIDDEN, "error.veiled.setup.unavailable"));
        }
        Operation operation = new Operation(actor.getUUID(), command.operationId());
        // The digest is computed before any replay lookup so that every replay path can compare
        // it.
        String digest = digest(command);
        Outcome previous = outcomes.get(operation);
        // Replay lookups run from the in-memory outcome to the in-flight commit to the persisted
        // document. A matching digest replays the earlier result, and any mismatch is
        // operation_reused.
        if (previous != null) return CompletableFuture.completedFuture(previous.digest().equals(digest)
                ? previous.result() : result(command, SetupApplyResultPayload.Status.INVALID, "error.veiled.setup.operation_reused"));
        Pending pending = inFlight.get(operation);
        if (pending != null) return pending.digest().equals(digest) ? pending.completion()
                : CompletableFuture.completedFuture(result(command, SetupApplyResultPayload.Status.INVALID, "error.veiled.setup.operation_reused"));
        // This check comes after the replays, so an already applied operation still replays after
        // the room leaves waiting.
        if (!room.waiting().getAsBoolean()) return CompletableFuture.completedFuture(result(command, SetupApplyResultPayload.Status.NOT_WAITING, "error.veiled.setup.unavailable"));
        WaitingConfigurationCoordinator configuration = this.configuration.coordinator();
        // While storage is uncertain, no new commit is started and nothing is recorded.
        if (configuration.uncertain()) return CompletableFuture.completedFuture(result(command, SetupApplyResultPayload.Status.INVALID, "error.veiled.config.storage_uncertain"));
        Optional<WaitingConfigurationDocument> persisted = configuration.persistedOperation(command.operationId());
        // The persisted document outlives the in-memory outcome map and the 256-entry trim, so an
        // older operation still replays as APPLIED when its digest matches.
        if (persisted.isPresent()) return CompletableFuture.completedFuture(persisted.orElseThrow().operationDigest().equals(digest)
                ? result(command, SetupApplyResultPayload.Status.APPLIED, "")
                : result(command, SetupApplyResultPayload.Status.INVALID, "error.veiled.setup.operation_reused"));
        // Replays return before this point, so they never consume rate-limit budget.
        if (!allowRequest(actor.getUUID())) return CompletableFuture.completedFuture(result(command,
                SetupApplyResultPayload.Status.INVALID, "error.veiled.setup.rate_limited"));
        if (command.expectedConfigRevision() != configuration.waitingConfigRevision()
                || command.expectedEditorContextRevision() != room.presence().editorRevision()
                || (command.patch().usesRosterContext()
                        && command.expectedRosterRevision() != room.presence().rosterRevision())) {
            // Conflict results are not recorded, so the client can rebase and resend the same
            // operation id.
            return CompletableFuture.completedFuture(result(command, SetupApplyResultPayload.Status.CONFLICT, "error.veiled.setup.conflict"));
        }
        try {
            // If the candidate throws, the catch below records an INVALID outcome, so resending
            // the same id and digest returns that rejection.
            WaitingConfig candidate = candidate(command.patch());
            CompletableFuture<SetupApplyResultPayload> completion = new CompletableFuture<>();
            // Registered before the commit begins, so a duplicate arriving while it runs shares
            // this future.
            inFlight.put(operation, new Pending(digest, completion));
            this.configuration.coordinator().commitWaitingConfig(candidate, command.operationId(), digest)
                    .whenComplete((ignored, failure) -> {
                        // Unwraps CompletionException so the type checks below see the real cause.
                        Throwable cause = failure instanceof CompletionException wrapped
                                ? wrapped.getCause() : failure;
                        // A shutdown that could not be resolved fails the caller's future
                        // exceptionally and records no outcome.
                        if (cause instanceof HostedMapService.UnresolvedShutdownException) {
                            inFlight.remove(operation);
                            completion.completeExceptionally(cause);
                            return;
                        }
                        // The storage key is derived up front but only used when the commit
                        // failed.
                        String storageError = cause instanceof VeiledOperationException translated
                                ? translated.translationKey().orElse("error.veiled.setup.storage_failed")
                                : "error.veiled.setup.storage_failed";
                        // Uncertain storage is reported without recording an outcome for this operation.
                        if (configuration.uncertain()) {
                            inFlight.remove(operation);
                            completion.complete(result(command, SetupApplyResultPayload.Status.INVALID,
                                    "error.veiled.config.storage_uncertain"));
                            return;
                        }
                        // A null failure means the commit succeeded; any other failure becomes
                        // INVALID with the storage key.
                        SetupApplyResultPayload terminal = failure == null
                                ? result(command, SetupApplyResultPayload.Status.APPLIED, "")
                                : result(command, SetupApplyResultPayload.Status.INVALID, storageError);
                        // Recorded under the digest, then trimmed to the 256 newest outcomes.
                        outcomes.put(operation, new Outcome(digest, terminal));
                        while (outcomes.size() > 256) outcomes.remove(outcomes.keySet().iterator().next());
                        // The pending entry is removed before completion, so code run by the
                        // completion sees no in-flight entry for this operation.
                        inFlight.remove(operation); completion.complete(terminal);
                    });
            return completion;
        } catch (RuntimeException failure) {
            inFlight.remove(operation);
            Veiled.LOGGER.warn("Setup candidate rejected for {}", actor.getUUID(), failure);
            String key = failure instanceof VeiledOperationException translated
                    ? translated.translationKey().orElse("error.veiled.setup.invalid_patch")
                    : "error.veiled.setup.invalid_patch";
            // The result is built directly rather than through result() so that translation
            // arguments can be attached.
            SetupApplyResultPayload result = new SetupApplyResultPayload(room.epoch().get(), command.operationId(),
                    SetupApplyResultPayload.Status.INVALID, configuration.waitingConfigRevision(), key,
                    failure instanceof VeiledOperationException translated
                            ? translated.translationArguments() : List.of());
            // The rejected candidate is recorded and trimmed just like a committed outcome.
            outcomes.put(operation, new Outcome(digest, result));
            while (outcomes.size() > 256) outcomes.remove(outcomes.keySet().iterator().next());
            return CompletableFuture.completedFuture(result);
        }
    }

    /** Allows at most 40 requests per actor in each 20-tick window of server time. */
    private boolean allowRequest(UUID actor) {
        // Ticks are grouped by 20, so ticks 40 through 59 share window 2.
        long window = room.server().getTickCount() / 20L;
        // put returns the previous window. A first request (null) or a new window resets the count
        // to zero.
        if (!Objects.equals(windows.put(actor, window), window))
            requests.put(actor, 0);
        // The 41st request in a window is refused. Refused requests still increment the count.
        return requests.merge(actor, 1, Integer::sum) <= 40;
    }

    /** Applies a semantic patch against server-owned snapshots and validates the result. */
    WaitingConfig candidate(SetupPatch patch) {
        // Participation evidence is required before anything is read, so a failure here rejects
        // the whole patch.
        room.connections().requireParticipationEvidence();
        // Patch parts are applied in a fixed order to the current waiting configuration. A later
        // part overrides an earlier one, so a roster preset replaces the roster a match preset
        // just set.
        WaitingConfig candidate = configuration.coordinator().waitingConfig();
        int count = room.connections().waitingParticipants().size();
        if (patch.matchPresetId() != null) {
            MatchPreset preset = roster.presets().require(patch.matchPresetId());
            // A preset without a map keeps the current map. Its roster preset and overrides
            // replace the current ones.
            candidate = new WaitingConfig(
                    preset.mapId() == null ? candidate.mapId() : preset.mapId(),
                    roster.editor().applyPreset(preset.rosterPresetId(), count),
                    preset.gameOverrides());
        }
        if (patch.rosterPresetId() != null) {
            candidate = candidate.withRoster(roster.editor()
                    .applyPreset(patch.rosterPresetId(), count));
        }
        if (patch.map() != null) {
            // Changing the map keeps the current overrides unless the patch asks to clear them.
            candidate = new WaitingConfig(patch.map().id(), candidate.roster(),
                    patch.map().clearOverrides() ? GameConfigOverrides.none()
                            : candidate.gameOverrides());
        }
        if (patch.counts() != null) candidate = candidate.withRoster(roster.editor()
                .setCounts(candidate.roster(), patch.counts()));
        if (patch.rolePool() != null) {
            // The switch covers both pool actions; each rebuilds the roster from the candidate's
            // current roster.
            WaitingConfig base = candidate; candidate = base.withRoster(switch (patch.rolePool()) {
                case ENABLE_ALL -> roster.editor().enableAll(candidate.roster());
                case DISABLE_ALL -> roster.editor().disableAll(candidate.roster());
            });
        }
        for (SetupPatch.RoleChange role : patch.roles()) {
            candidate = candidate.withRoster(roster.editor()
                    .setRoleEnabled(candidate.roster(), role.id(), role.enabled()));
        }
        // A reset clears the overrides before the individual setting changes, so changes in the
        // same patch still apply on top of the cleared state.
        GameConfigOverrides overrides = patch.resetAllOverrides()
                ? GameConfigOverrides.none() : candidate.gameOverrides();
        for (ApplyGameSettingOverridesPayload.Change change : patch.settings()) {
            // An unknown setting id is expected to throw from require, rejecting the whole patch.
            GameSettingDefinition definition = GameSettingCatalog.require(change.setting());
            overrides = change.clear()
                    ? definition.clearOverride(overrides)
                    : definition.setOverride(overrides, change.value());
        }
        candidate = candidate.withGameOverrides(overrides);
        // An active map-editing session blocks every candidate on that map, even one that changes
        // no overrides.
        if (candidate.mapId() != null && configuration.editors().hasActiveSessionFor(candidate.mapId())) {
            throw VeiledOperationException.translated("error.veiled.map.finish_edit_before_overrides");
        }
        // Validation runs last, on the fully patched candidate.
        configuration.coordinator().validateWaitingConfiguration(candidate);
        return candidate;
    }

    /**
     * Reads the live epoch and config revision and carries no translation arguments.
     */
    private SetupApplyResultPayload result(ApplySetupPayload command, SetupApplyResultPayload.Status status, String key) {
        return new SetupApplyResultPayload(room.epoch().get(), command.operationId(), status,
                configuration.coordinator().waitingConfigRevision(), key);
    }
    /**
     * Encodes the command with its own network codec into a fresh buffer and hashes the bytes, so
     * commands with identical encodings get identical digests. The buffer is released in finally
     * even when encoding throws.
     */
    private String digest(ApplySetupPayload command) { RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), room.server().registryAccess()); try { ApplySetupPayload.CODEC.encode(buffer, command); return CartographyCodec.hash(ByteBufUtil.getBytes(buffer)); } finally { buffer.release(); } }
    /**
     * Clears only the rate-limit state; recorded outcomes stay available for replay after a
     * reconnect.
     */
    void disconnected(UUID actor) { windows.remove(actor); requests.remove(actor); }

}
