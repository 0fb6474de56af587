/*
 * Holds one setup draft per room epoch. Child screens stage patches into it, and the model also
 * serves previews and sends apply and match-start requests. Each change increments `generation`.
 * After a short delay, `tick` sends a preview request tagged with that generation, and `receive`
 * accepts a result only if its epoch, request id and generation still match. `apply` hands the
 * merged patch to `ClientSetupOperations` and clears the draft once it is applied. `start` sends a
 * match start that stays pending until `startResult` sees the matching operation id. Host
 * snapshots reach `observe`, which marks a draft stale. `refreshScreen` pushes each change to
 * whichever screen is open.
 */
package net.dornerex.veiled.client.screen.setup.dashboard;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.client.hosting.ClientHostedMapSelection;
import net.dornerex.veiled.client.request.ReadRetryGate;
import net.dornerex.veiled.client.screen.LiveVeiledScreen;
import net.dornerex.veiled.client.screen.setup.settings.GameSettingDraft;
import net.dornerex.veiled.client.session.ClientUiRefresh;
import net.dornerex.veiled.client.session.UiDomain;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.client.setup.ClientSetupOperations;
import net.dornerex.veiled.client.setup.ClientSetupSnapshotState;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.roster.model.RosterCounts;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.network.payload.match.StartMatchPayload;
import net.dornerex.veiled.network.payload.setup.roster.RolePoolOperation;
import net.dornerex.veiled.network.payload.setup.settings.ApplyGameSettingOverridesPayload;
import net.dornerex.veiled.network.payload.setup.snapshot.ApplySetupPayload;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupApplyResultPayload;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupPatch;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupPreviewProtocol;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupSnapshotPayload;
import net.dornerex.veiled.network.view.setup.room.ReadyState;
import net.dornerex.veiled.network.view.setup.room.RoomPlayerView;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.dornerex.veiled.network.view.setup.room.WaitingMode;
import net.dornerex.veiled.network.view.setup.roster.RoleSetupArchetypeView;
import net.dornerex.veiled.network.view.setup.roster.RoleSetupEntryView;
import net.dornerex.veiled.network.view.setup.roster.RosterSetupView;
import net.dornerex.veiled.network.view.setup.settings.GameSettingsView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Client draft for one open setup dashboard, keyed to the currently projected room epoch. */
public final class SetupDashboardModel {
    /**
     * Shared by all static entry points; `get` replaces it when the room epoch changes and `clear`
     * drops it.
     */
    private static SetupDashboardModel instance;

    /**
     * Fixed for the life of the instance; it is null when `get` ran without a room view.
     */
    private final UUID epoch;
    /**
     * Receives `edited` as its change callback and a gate that holds only while the model is
     * authorized and idle.
     */
    private final GameSettingDraft settings =
        new GameSettingDraft(this::edited, () -> authorized() && !busy());
    /**
     * Set by `clear`, so a screen still holding a discarded instance sees `authorized` as false
     * and can no longer stage edits.
     */
    private boolean revoked;
    /**
     * Snapshot captured at the first edit; its config and editor-context revisions are the ones
     * that previews and apply are sent against.
     */
    private SetupSnapshotPayload base;
    /**
     * -1 means no draft base yet; it is filled from `base` on the first edit and moved forward by
     * `observe` when the roster changes.
     */
    private long rosterRevision = -1L;
    /**
     * These edit fields are null, false or empty while their area is untouched; `dirty`,
     * `changedAreas` and `patch` all read them the same way.
     */
    private SetupPatch.MapSelection map;
    private String matchPreset;
    private String rosterPreset;
    private RosterCounts counts;
    private RolePoolOperation pool;
    private final Map<String, Boolean> roles = new LinkedHashMap<>();
    private boolean resetAll;
    /**
     * Checkpoint taken when a match preset is staged; any later edit outside that staging,
     * `observe`, `apply` or `discard` drops it.
     */
    private Checkpoint presetUndo;
    /**
     * True only inside a preset-staging `stage` call, so `edited` keeps the checkpoint that was
     * just taken.
     */
    private boolean stagingPreset;

    /** Complete draft fields restored after a preset's complete patch is staged. */
    private record Checkpoint(SetupSnapshotPayload base,
                              long rosterRevision,
                              SetupPatch.MapSelection map,
                              String matchPreset,
                              String rosterPreset,
                              RosterCounts counts,
                              RolePoolOperation pool,
                              Map<String, Boolean> roles,
                              boolean resetAll,
                              GameSettingDraft.Snapshot settings) {
    }

    private final ReadRetryGate previewRetry =
        new ReadRetryGate(Duration.ofSeconds(1), Duration.ofSeconds(3));
    /**
     * Incremented by every edit, result, apply and discard; previews carry it, and `preview()`
     * hides any preview from an older value.
     */
    private long generation;
    /**
     * Generation that the retry state was last reset for; -1 forces a reset on the next due
     * preview.
     */
    private long sentGeneration = -1L;
    /**
     * Earliest `System.nanoTime` at which a preview may be sent; each edit pushes it 250 ms ahead.
     */
    private long previewAt;
    private long previewAttempt;
    /**
     * Counts sends for the current generation only; `retryPreview` stops at four.
     */
    private int previewAttempts;
    /**
     * Random id of the outstanding preview; `receive` drops results carrying any other id, and a
     * retry or clear nulls it.
     */
    private UUID previewRequest;
    private SetupPreviewProtocol.Result preview;
    private Component error;
    /**
     * Kept until a matching result arrives, so `start` can resend the identical payload with the
     * same operation id.
     */
    private StartMatchPayload pendingStart;

    private SetupDashboardModel(UUID epoch) {
        this.epoch = epoch;
    }

    /**
     * For example, if the room epoch moves from A to B, the next call builds a fresh model and the
     * draft for A is lost.
     */
    public static SetupDashboardModel get() {
        RoomView room = ClientRoomState.view();
        UUID epoch = room == null ? null : room.roomEpoch();

        if (instance == null || !Objects.equals(instance.epoch, epoch)) {
            instance = new SetupDashboardModel(epoch);
        }

        return instance;
    }

    /** Discards the model together with its edits and pending work. */
    public static void clear() {
        // The old instance is revoked and emptied before the reference is dropped, so late
        // callbacks on it find nothing to act on.
        if (instance != null) {
            instance.revoked = true;
            instance.pendingStart = null;
            instance.previewRequest = null;
            instance.resetEdits();
            instance.preview = null;
        }
        instance = null;
    }

    private boolean authorized() {
        RoomView room = ClientRoomState.view();

        // Editing requires the editSetup capability and a room whose epoch still equals this
        // model's.
        return !revoked && room != null && room.capabilities().editSetup()
            && Objects.equals(epoch, room.roomEpoch());
    }

    public static void tick() {
        if (instance != null) {
            // Called on each client tick; it only sends a preview when one is due.
            instance.previewIfDue();
        }
    }

    /** Returns whether projection-owning setup or map work is in flight. */
    public boolean busy() {
        // A pending start, an in-flight setup operation or a busy hosted map selection each count
        // as busy.
        return pendingStart != null || ClientSetupOperations.pending()
            || ClientHostedMapSelection.get().busy();
    }

    /** Returns whether a host-authoritative match start is outstanding. */
    public boolean startPending() {
        return pendingStart != null;
    }

    /** Sends a match start for the reviewed room, or resends the one still pending. */
    public void start(RoomView reviewed) {
        RoomView room = ClientRoomState.view();

        if (!authorized() || room == null || !room.capabilities().startMatch()) {
            return;
        }

        // Resending the stored payload keeps the same operation id, so `startResult` can still
        // match it.
        if (pendingStart != null) {
            ClientPlayNetworking.send(pendingStart);
            return;
        }

        SetupSnapshotPayload snapshot = ClientSetupSnapshotState.available();

        // Only a clean, idle draft with current revisions and a ready match setup may start.
        if (dirty() || busy() || snapshot == null || !ClientSetupSnapshotState.revisionsCurrent()
            || !snapshot.matchSetup().ready()) {
            return;
        }

        // Unready and offline sets are collected only when reviewing a private room; otherwise
        // both are empty. Unready means included, online and not READY; offline means included and
        // not online.
        boolean privateReview = reviewed != null && reviewed.mode() == WaitingMode.PRIVATE_ROOM;
        Set<UUID> unready = !privateReview ? Set.of() : reviewed.players().stream()
            .filter(player -> player.included() && player.online() && player.readiness() != ReadyState.READY)
            .map(RoomPlayerView::playerId).collect(Collectors.toSet());
        Set<UUID> offline = !privateReview ? Set.of() : reviewed.players().stream()
            .filter(player -> player.included() && !player.online()).map(RoomPlayerView::playerId)
            .collect(Collectors.toSet());

        // The config revision comes from the reviewed room when there is one, and from the
        // snapshot otherwise; the ready token is null without a review.
        pendingStart = new StartMatchPayload(epoch, UUID.randomUUID(), snapshot.revision(),
            reviewed == null ? snapshot.configRevision() : reviewed.configRevision(),
            reviewed == null ? null : reviewed.readyToken(), unready, offline);
        ClientPlayNetworking.send(pendingStart);

        ++generation;
    }

    /** Stores the exact authoritative result for the currently pending match-start operation. */
    public static void startResult(SetupApplyResultPayload result) {
        // Results for another epoch or operation id, or results arriving with no start pending,
        // are ignored.
        if (instance == null || instance.pendingStart == null
            || !instance.pendingStart.roomEpoch().equals(result.roomEpoch())
            || !instance.pendingStart.operationId().equals(result.operationId())) {
            return;
        }

        instance.pendingStart = null;

        // An APPLIED result leaves any existing error untouched; any other status replaces it with
        // the host's error.
        if (result.status() != SetupApplyResultPayload.Status.APPLIED) {
            instance.error = Component.translatable(result.errorKey(), result.errorArguments().toArray());
        }

        ++instance.generation;
        refreshScreen();
    }

    /**
     * Exposes the generation so screens can detect that the draft or preview changed.
     */
    public long revision() {
        return generation;
    }

    public GameSettingDraft settingsDraft() {
        return settings;
    }

    public boolean dirty() {
        return map != null || matchPreset != null || rosterPreset != null || counts != null
            || pool != null || !roles.isEmpty() || resetAll || !settings.empty();
    }

    /**
     * Returns only edit functions that are currently dirty.
     */
    public Component changedAreas() {
        // Areas appear in the fixed order presets, map, roles, rules, joined with commas.
        ArrayList<Component> areas = new ArrayList<>();

        if (matchPreset != null) {
            areas.add(Component.translatable("screen.veiled.dashboard.presets"));
        }

        if (map != null) {
            areas.add(Component.translatable("screen.veiled.dashboard.map"));
        }

        if (rosterPreset != null || counts != null || pool != null || !roles.isEmpty()) {
            areas.add(Component.translatable("screen.veiled.dashboard.roles"));
        }

        if (resetAll || !settings.empty()) {
            areas.add(Component.translatable("screen.veiled.dashboard.rules"));
        }

        MutableComponent text = Component.empty();

        for (Component area : areas) {
            // The separator depends on the text built so far, not on the list index, so an area
            // whose text is empty adds no leading comma to the next.
            if (!text.getString().isEmpty()) {
                text.append(", ");
            }

            text.append(area);
        }

        return text;
    }

    public Component error() {
        return error;
    }

    /**
     * Returns only a preview belonging to the current immutable draft.
     */
    public SetupPreviewProtocol.Result preview() {
        // For example, a preview tagged 7 is hidden once an edit raises the generation to 8.
        return preview != null && preview.editGeneration() == generation ? preview : null;
    }

    /** Returns projected settings, or committed settings without a current preview. */
    public GameSettingsView settingsView() {
        SetupPreviewProtocol.Result projected = preview();
        return projected != null && projected.settings() != null
            ? projected.settings()
            : ClientSetupSnapshotState.settings();
    }

    /** Returns projected roster work, or committed roster work without a current preview. */
    public RosterSetupView rosterView() {
        SetupPreviewProtocol.Result projected = preview();
        return projected != null && projected.roster() != null
            ? projected.roster()
            : ClientSetupSnapshotState.roster();
    }

    /** Returns why editing is blocked, or null when edits are allowed. */
    public Component editBlockedReason() {
        // Checks run in order: authorization, then busy, then loading.
        if (!authorized()) {
            return Component.translatable("error.veiled.setup.unavailable");
        }

        if (busy()) {
            return Component.translatable(ClientSetupOperations.phase()
                == ClientSetupOperations.Phase.WAITING_FOR_SNAPSHOT
                ? "screen.veiled.setup.synchronizing"
                : "screen.veiled.setup.operation_pending");
        }

        // A clean draft with stale revisions reports loading, while a dirty draft stays editable
        // even when revisions are not current.
        return ClientSetupSnapshotState.available() == null || (!dirty()
            && !ClientSetupSnapshotState.revisionsCurrent())
            ? Component.translatable("screen.veiled.setup.loading")
            : null;
    }

    public boolean enabled(RoleSetupEntryView entry) {
        // Precedence is a per-role override, then the pool operation, then the entry's own state.
        // For example, with pool DISABLE_ALL and role X set to true, X is enabled.
        if (roles.containsKey(entry.role().id())) {
            return roles.get(entry.role().id());
        }

        if (pool != null) {
            return pool == RolePoolOperation.ENABLE_ALL;
        }

        return entry.enabled();
    }

    public int count(RoleArchetype archetype) {
        // Draft counts win; otherwise the configured count of the archetype whose name matches is
        // read from the projected or committed roster, defaulting to 0.
        if (counts != null) {
            return counts.get(archetype);
        }

        RosterSetupView view = rosterView();

        return view == null ? 0 : view.archetypes().stream()
            .filter(a -> a.archetype().equals(archetype.name()))
            .mapToInt(RoleSetupArchetypeView::configuredCount)
            .findFirst()
            .orElse(0);
    }

    public String mapId() {
        // The draft map wins, then the preview's settings, then the committed snapshot's selected
        // map.
        if (map != null) {
            return map.id();
        }

        SetupPreviewProtocol.Result projected = preview();

        if (projected != null && projected.settings() != null) {
            return projected.settings().mapId();
        }

        SetupSnapshotPayload snapshot = ClientSetupSnapshotState.current();

        return snapshot == null ? null : snapshot.matchSetup().selectedMapId();
    }

    /** Merges a child screen contribution into the one atomic draft. */
    public void stage(SetupPatch patch) {
        if (!authorized() || busy()) {
            return;
        }

        // A match preset replaces the whole draft. It first checkpoints every field, then wipes
        // all edits; the rest of the same patch is then layered on top of the preset.
        if (patch.matchPresetId() != null) {
            presetUndo = new Checkpoint(base, rosterRevision, map, matchPreset,
                rosterPreset, counts, pool, Map.copyOf(roles), resetAll,
                settings.snapshot());
            stagingPreset = true;
            resetEdits();
            matchPreset = patch.matchPresetId();
        }

        // A roster preset supersedes counts, the pool operation and per-role overrides.
        if (patch.rosterPresetId() != null) {
            rosterPreset = patch.rosterPresetId();
            counts = null;
            pool = null;
            roles.clear();
        }

        if (patch.map() != null) {
            map = patch.map();

            // A map selection that clears overrides also drops every settings edit.
            if (map.clearOverrides()) {
                settings.clear();
            }
        }

        if (patch.counts() != null) {
            counts = patch.counts();
        }

        // A pool operation discards earlier per-role overrides; role changes in the same patch are
        // applied afterwards and still take effect.
        if (patch.rolePool() != null) {
            pool = patch.rolePool();
            roles.clear();
        }

        for (SetupPatch.RoleChange role : patch.roles()) {
            roles.put(role.id(), role.enabled());
        }

        if (patch.resetAllOverrides()) {
            resetAll = true;
            settings.clear();
        }

        // A cleared change resets that one setting, while the other changes set a value.
        for (ApplyGameSettingOverridesPayload.Change change : patch.settings()) {
            if (change.clear()) {
                settings.reset(change.setting());
            } else {
                settings.edit(change.setting(), change.value());
            }
        }

        // `edited` runs once for the whole patch while `stagingPreset` is still true, so a
        // checkpoint taken above survives this call.
        edited();
        stagingPreset = false;
        refreshScreen();
    }

    private void edited() {
        if (!stagingPreset) {
            presetUndo = null;
        }

        // The base is captured only once per draft, so later edits keep previewing against the
        // same revisions.
        if (base == null) {
            base = ClientSetupSnapshotState.current();
        }

        if (base != null && rosterRevision < 0L) {
            rosterRevision = base.rosterRevision();
        }

        ++generation;
        // Debounce example: edits at 0 ms and 100 ms make the earliest preview fire at 350 ms.
        previewAt = System.nanoTime() + 250_000_000L;
        preview = null;
        error = null;
    }

    /** Marks an existing draft stale when the host snapshot moves past its base revisions. */
    public static void observe(SetupSnapshotPayload snapshot) {
        if (instance != null && Objects.equals(instance.epoch, snapshot.roomEpoch())) {
            // If the roster moved under a dirty draft, it adopts the new roster revision and
            // schedules a new preview without reporting an error.
            if (instance.dirty() && snapshot.rosterRevision() != instance.rosterRevision) {
                instance.presetUndo = null;
                instance.rosterRevision = snapshot.rosterRevision();
                ++instance.generation;
                instance.preview = null;
                instance.previewAt = System.nanoTime() + 250_000_000L;
            }

            // A moved config or editor-context revision is a conflict: the error blocks
            // `canApply`, and `previewIfDue` stops sending because the base no longer matches.
            if (instance.dirty() && instance.base != null
                && (snapshot.configRevision() != instance.base.configRevision()
                    || snapshot.editorContextRevision() != instance.base.editorContextRevision())) {
                instance.presetUndo = null;
                instance.error = Component.translatable("error.veiled.setup.conflict");
                ++instance.generation;
                instance.preview = null;
            }
        }
    }

    private SetupPatch patch() {
        // Role changes follow the insertion order of the map.
        return new SetupPatch(map, matchPreset, rosterPreset, counts, pool,
            roles.entrySet().stream()
                .map(e -> new SetupPatch.RoleChange(e.getKey(),
                    (Boolean) e.getValue()))
                .toList(),
            resetAll, settings.changes());
    }

    private void previewIfDue() {
        // The time check subtracts `nanoTime` values instead of comparing them directly, which
        // stays correct when the counter wraps.
        if (!authorized() || !dirty() || busy() || base == null
            || System.nanoTime() - previewAt < 0L || !settings.valid()) {
            return;
        }

        SetupSnapshotPayload current = ClientSetupSnapshotState.current();

        // Previews are sent only while the base's config and editor-context revisions still match
        // the current snapshot.
        if (current == null || current.configRevision() != base.configRevision()
            || current.editorContextRevision() != base.editorContextRevision()) {
            return;
        }

        // A new generation starts a fresh attempt count and gate. Within the same generation, an
        // expired attempt is treated as a failure.
        if (sentGeneration != generation) {
            sentGeneration = generation;
            previewAttempts = 0;
            previewRetry.restart();
        } else if (previewRetry.expired(previewAttempt)) {
            retryPreview("error.veiled.setup.unexpected");
        }

        if (!previewRetry.due()) {
            return;
        }

        // The attempt token returned here is what `receive` checks with `owns`.
        previewAttempt = previewRetry.begin();
        ++previewAttempts;
        previewRequest = UUID.randomUUID();

        // A send failure takes the same retry path as a server rejection.
        try {
            // The roster revision comes from the current snapshot rather than from the base, so
            // roster moves do not block previews.
            ClientPlayNetworking.send(new SetupPreviewProtocol.Request(new ApplySetupPayload(
                epoch, previewRequest, base.configRevision(), base.editorContextRevision(),
                current.rosterRevision(), patch()), generation));
        } catch (RuntimeException failure) {
            retryPreview("error.veiled.setup.unexpected");
        }
    }

    /** Records a preview failure and schedules another attempt, giving up after four. */
    private void retryPreview(String errorKey) {
        previewRequest = null;
        error = Component.translatable(errorKey);

        // Failures 1 to 3 schedule a retry; the fourth stops the gate and leaves the error
        // visible.
        if (previewAttempts >= 4) {
            previewRetry.stop();
        } else {
            previewRetry.retry(previewAttempt);
        }

        refreshScreen();
    }

    /** Applies only the newest exact preview for this model and generation. */
    public static void receive(SetupPreviewProtocol.Result result) {
        // Results are accepted only for this epoch, the outstanding request id, the current
        // generation and an attempt the gate still owns.
        if (instance == null || !Objects.equals(instance.epoch, result.epoch())
            || !Objects.equals(instance.previewRequest, result.requestId())
            || instance.generation != result.editGeneration()
            || !instance.previewRetry.owns(instance.previewAttempt)) {
            return;
        }

        RoomView room = ClientRoomState.view();

        // Rate limiting and unexpected failures are retried.
        if ("error.veiled.setup.rate_limited".equals(result.errorKey())
            || "error.veiled.setup.unexpected".equals(result.errorKey())) {
            instance.retryPreview(result.errorKey());
            return;
        }

        // A successful result computed against a roster revision other than the room's is treated
        // as unexpected and retried.
        if (result.errorKey().isEmpty() && (room == null
            || room.rosterRevision() != result.rosterRevision())) {
            instance.retryPreview("error.veiled.setup.unexpected");
            return;
        }

        // An accepted result ends retrying. A non-empty error key becomes the error, which blocks
        // `canApply`.
        instance.previewRetry.stop();
        instance.previewRequest = null;
        instance.preview = result;
        instance.error = result.errorKey().isEmpty() ? null
            : Component.translatable(result.errorKey(), result.errorArguments().toArray());
        refreshScreen();
    }

    /** Explains why the start action is unavailable, or null when it can be sent. */
    public Component startBlock(SetupSnapshotPayload snapshot) {
        // Checks run in order busy, dirty, loading, not ready; when not ready, the first
        // ERROR-severity issue explains why.
        if (busy()) {
            return Component.translatable("screen.veiled.setup.operation_pending");
        }

        if (dirty()) {
            return Component.translatable("screen.veiled.dashboard.apply_before_start");
        }

        if (snapshot == null || !ClientSetupSnapshotState.revisionsCurrent()) {
            return Component.translatable("screen.veiled.setup.loading");
        }

        if (!snapshot.matchSetup().ready()) {
            return snapshot.matchSetup().issues().stream()
                .filter(issue -> issue.severity() == IssueSeverity.ERROR).findFirst()
                .map(MatchSetupIssueText::message)
                .orElse(Component.translatable("error.veiled.match.start_blocked"));
        }

        return null;
    }

    /**
     * Returns whether Apply may be pressed: the draft is authorized, dirty, idle, valid,
     * error-free and has a preview for its current generation.
     */
    public boolean canApply() {
        // `base` must be present because `apply` reads its config revision.
        return authorized() && dirty() && !busy() && settings.valid()
            && error == null && preview() != null && base != null;
    }

    /** Sends only the immutable draft's declared base revisions and exact delta. */
    public void apply() {
        if (!canApply()) {
            return;
        }

        // The checkpoint is dropped even when the roster check below returns early.
        presetUndo = null;

        SetupSnapshotPayload current = ClientSetupSnapshotState.current();

        // Apply is refused when the roster has moved since the preview was computed.
        if (current == null || current.rosterRevision() != preview().rosterRevision()) {
            return;
        }

        // On success the whole draft is cleared and the generation incremented; on failure the
        // edits stay and the host's error is shown.
        ClientSetupOperations.apply(patch(), current, base.configRevision(), result -> {
            if (result.status() == SetupApplyResultPayload.Status.APPLIED) {
                resetEdits();
                base = null;
                preview = null;
                error = null;
                ++generation;
                refreshScreen();
            } else {
                error = Component.translatable(result.errorKey(),
                    result.errorArguments().toArray());
                refreshScreen();
            }
        });

        refreshScreen();
    }

    /**
     * Clears the local draft only; the host projection remains untouched.
     */
    public void discard() {
        // Discarding is refused while any operation is in flight.
        if (busy()) {
            return;
        }

        presetUndo = null;
        resetEdits();
        base = null;
        preview = null;
        error = null;
        ++generation;
        refreshScreen();
    }

    /**
     * Clears only the edit fields and the roster revision; callers decide separately about `base`,
     * preview, error and generation.
     */
    private void resetEdits() {
        map = null;
        matchPreset = null;
        rosterPreset = null;
        counts = null;
        pool = null;
        roles.clear();
        resetAll = false;
        settings.clear();
        rosterRevision = -1L;
    }

    /** Returns whether the exact previous preset draft may be restored. */
    public boolean canUndoPreset() {
        return presetUndo != null && authorized() && !busy();
    }

    /** Restores the complete draft immediately before the most recent preset staging. */
    public void undoPreset() {
        if (!canUndoPreset()) {
            return;
        }

        // Restores every checkpointed field, including `base` and the settings snapshot.
        Checkpoint saved = presetUndo;
        presetUndo = null;
        base = saved.base();
        rosterRevision = saved.rosterRevision();
        map = saved.map();
        matchPreset = saved.matchPreset();
        rosterPreset = saved.rosterPreset();
        counts = saved.counts();
        pool = saved.pool();
        roles.clear();
        roles.putAll(saved.roles());
        resetAll = saved.resetAll();
        settings.restore(saved.settings());

        ++generation;
        // Resetting `sentGeneration` and the request id forces a fresh retry cycle for the
        // restored draft.
        sentGeneration = -1L;
        previewRequest = null;
        preview = null;
        error = null;
        previewAt = System.nanoTime() + 250_000_000L;
        refreshScreen();
    }

    /**
     * Live screens receive a SETUP-domain refresh request, match-setup consumers are refreshed
     * directly, and any other screen is left alone.
     */
    private static void refreshScreen() {
        Minecraft client = Minecraft.getInstance();
        Screen active = client.gui.screen();

        if (active instanceof LiveVeiledScreen) {
            ClientUiRefresh.request(client, Set.of(UiDomain.SETUP));
        } else if (active instanceof MatchSetupViewConsumer consumer) {
            consumer.refreshFromMatchSetup();
        }
    }
}
