/*
 * Manages live map-editing sessions. Each administrator's UUID maps to a MapEditorSession, and
 * each session is attached to a MapEditorWorkspace keyed by map id, so several administrators can
 * share one draft. Client actions arrive through applyAction or the public setters. They are
 * checked for a matching session, an editable workspace and the expected draft revision, then
 * handed to the geometry, cartography or panorama helpers or applied through mutate, which
 * publishes a fresh status to every participant. Saving runs in two phases: prepareSave or
 * prepareDraftSave builds the next revision, and commitCheckpoint writes it to the repository
 * before marking the workspace saved. Public methods synchronize on the service instance, and the
 * helpers are built with a reference to it.
 */
package net.dornerex.veiled.map.authoring;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.hosting.catalogue.release.MapPanoramaRef;
import net.dornerex.veiled.map.authoring.capture.CartographyBlockColorSampler;
import net.dornerex.veiled.map.authoring.capture.CartographyTerrainPainter;
import net.dornerex.veiled.map.authoring.diagnostic.EditorValidationEvidence;
import net.dornerex.veiled.map.authoring.progress.EditorSaveProgress;
import net.dornerex.veiled.map.authoring.target.EditorTarget;
import net.dornerex.veiled.map.authoring.target.EditorTargetProjection;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.MapIds;
import net.dornerex.veiled.map.model.geometry.CircularPlayArea;
import net.dornerex.veiled.map.model.geometry.PlayArea;
import net.dornerex.veiled.map.model.geometry.VerticalPlayBounds;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.map.persistence.MapRepository;
import net.dornerex.veiled.map.persistence.PanoramaStore;
import net.dornerex.veiled.map.runtime.EditorRuntimeRegistry;
import net.dornerex.veiled.map.runtime.RuntimeMap;
import net.dornerex.veiled.map.validation.ValidationReport;
import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class MapEditorService {
    /**
     * The panorama operations only forward to panoramaCommands, but they run under this service's
     * lock so they see the same session and workspace maps as every other command.
     */
    public synchronized boolean ownsPanoramaRevision(UUID actor, UUID session, long revision) {
        return panoramaCommands.ownsPanoramaRevision(actor, session, revision);
    }

    public synchronized PanoramaContext panoramaContext(ServerPlayer actor, UUID attachment, long revision) {
        return panoramaCommands.panoramaContext(actor, attachment, revision);
    }

    public synchronized void attachPanorama(ServerPlayer actor, PanoramaContext captured,
            PanoramaStore.VerifiedPanorama media, float yaw) {
        panoramaCommands.attachPanorama(actor, captured, media, yaw);
    }

    public synchronized MapPanoramaRef panorama(UUID actor) {
        return panoramaCommands.panorama(actor);
    }

    public synchronized void editPanorama(ServerPlayer actor, UUID attachment, long revision, boolean remove,
            float yaw) {
        panoramaCommands.editPanorama(actor, attachment, revision, remove, yaw);
    }

    /**
     * Session, workspace and revisions that a panorama capture was taken against.
     */
    public record PanoramaContext(UUID session, UUID workspace, long draftRevision, long worldRevision) {
    }

    /**
     * Keyed by administrator UUID, so one administrator holds at most one session;
     * requireCanCreate and requireCanEdit reject a second one with already_editing.
     */
    private final Map<UUID, MapEditorSession> sessions = new HashMap<>();
    /**
     * Keyed by map id, so each map has at most one open workspace. Entries can outlive their
     * participants: reserved workspaces start with none, and detach keeps workspaces that are
     * saving or need recovery.
     */
    private final Map<String, MapEditorWorkspace> workspaces = new HashMap<>();
    /**
     * The last validation report sent to each administrator through notifyOpened or notifyChanged;
     * refreshWorldValidation compares new results against it to avoid redundant pushes.
     */
    private final Map<UUID, ValidationReport> publishedValidation = new HashMap<>();
    /**
     * The world revision that each administrator's last published status was based on; a value of
     * -1 is used when none is recorded, so any real revision counts as changed.
     */
    private final Map<UUID, Long> publishedWorldRevisions = new HashMap<>();
    private final MapEditorGeometryCommands geometry;
    private final MapEditorCartographyCommands cartography;
    private final MapEditorPanoramaCommands panoramaCommands;
    private final MapEditorValidationProjection validationProjection;
    private final MapRepository maps;
    /**
     * Package-private so the command helpers in this package can reach the editor runtimes, world
     * brush and terrain painter without extra accessors.
     */
    final EditorRuntimeRegistry editorWorlds;
    private final MapEditorListener listener;
    final WorldBrushController worldBrush = new WorldBrushController();
    final CartographyTerrainPainter terrainPainter = new CartographyTerrainPainter(new CartographyBlockColorSampler());

    public MapEditorService(MapRepository maps, EditorRuntimeRegistry editorWorlds) {
        // Uses MapEditorListener.NO_OP, so status notifications are silently discarded.
        this(maps, editorWorlds, MapEditorListener.NO_OP);
    }

    public MapEditorService(MapRepository maps, EditorRuntimeRegistry editorWorlds, MapEditorListener listener) {
        this.maps = maps;
        // The helpers receive the service itself before the constructor finishes and call back
        // into it for sessions and publishing; the listener is assigned last.
        this.validationProjection = new MapEditorValidationProjection(this, maps, editorWorlds);
        this.editorWorlds = editorWorlds;
        this.geometry = new MapEditorGeometryCommands(this);
        this.cartography = new MapEditorCartographyCommands(this);
        this.panoramaCommands = new MapEditorPanoramaCommands(this);
        this.listener = listener;
    }

    /**
     * Requires a valid identifier that is not used by a durable map or an open workspace.
     *
     * <p>A collision with either is reported as a duplicate identifier.
     *
     * <p><b>Postcondition:</b> returns normally only when a new workspace may be created
     * for {@code id} by {@code admin}; it does not mutate editor state.
     *
     * @param admin editor-capable player requesting the create workspace
     * @param id stable map identifier that must be unused by active and durable maps
     */
    public synchronized void requireCanCreate(ServerPlayer admin, String id) {
        // The checks run in a fixed order: identifier syntax, then the administrator's existing
        // session, then durable maps, then open workspaces. The first failure decides the message.
        requireValidId(id);
        if (sessions.containsKey(admin.getUUID()))
            throw VeiledOperationException.translated("error.veiled.map.already_editing");
        if (maps.hasKnownId(id))
            throw VeiledOperationException.translated("error.veiled.map.duplicate_id", id);
        if (workspaces.containsKey(id))
            throw VeiledOperationException.translated("error.veiled.map.duplicate_id", id);
    }

    /**
     * Requires that {@code id} names an editable durable map or open workspace and that an open,
     * already loaded workspace can currently be edited or joined by the requesting administrator.
     *
     * <p><b>Postcondition:</b> returns normally only when the command may proceed;
     * it leaves editor state unchanged.
     *
     * @param admin administrator whose workspace and active edit would be reserved
     * @param id durable map identifier selected for editing
     */
    public synchronized void requireCanEdit(ServerPlayer admin, String id) {
        requireValidId(id);
        if (sessions.containsKey(admin.getUUID()))
            throw VeiledOperationException.translated("error.veiled.map.already_editing");
        // An id is unknown only when it has neither an editable durable definition nor an open
        // workspace, so a workspace for a map not yet saved can still be joined.
        if (maps.getEditable(id) == null && !workspaces.containsKey(id))
            throw VeiledOperationException.translated("error.veiled.map.unknown_id", id);
        // A LOADING workspace skips the editability check because editMap finishes loading it on
        // join. Any other state must pass requireEditable.
        if (workspaces.containsKey(id) && workspaces.get(id).state() != MapEditorWorkspace.State.LOADING)
            workspaces.get(id).requireEditable();
    }

    /**
     * Returns the current edited draft, or {@code null} when {@code administrator} has no session.
     *
     * @param administrator player whose editing context is being read
     * @return current edited draft, or {@code null} when no context is active
     */
    public synchronized MapDraft editing(UUID administrator) {
        // Returns the draft held by the session's document, which every participant of the same
        // workspace also reads.
        MapEditorSession session = sessions.get(administrator);
        return session == null ? null : session.document().draft();
    }

    /**
     * Reports whether {@code administrator} owns an active editing context.
     *
     * @param administrator player identifier to inspect
     * @return {@code true} when {@code administrator} has an active editor session
     */
    public synchronized boolean hasActiveSession(UUID administrator) {
        return sessions.containsKey(administrator);
    }

    /**
     * Starts a new editable map in memory using {@code id} as the stable identifier and default name.
     *
     * <p>The resulting draft is not written to disk. It is saved only after a manual save succeeds.
     *
     * @param admin editor-capable player starting the create workspace
     * @param id stable map identifier to reserve
     * @param radius initial circular play-area radius in blocks
     * @return in-memory draft that will be persisted only by a successful manual save
     */
    public synchronized MapDraft createMap(ServerPlayer admin, String id, double radius) {
        // Example: createMap(admin, "harbor", 40.0) uses "harbor" as both the map id and the
        // template id, with a 40-block circle.
        return createMap(admin, id, id, radius);
    }

    /**
     * Starts a new editable map in memory with a circular play area centred on the player.
     *
     * @param admin editor-capable player starting the create workspace
     * @param mapId stable map identifier
     * @param templateId world template associated with the map
     * @param radius initial circular play-area radius in blocks
     * @return in-memory draft that will be persisted only by a successful manual save
     */
    public synchronized MapDraft createMap(ServerPlayer admin, String mapId, String templateId, double radius) {
        // The circle is centred on the administrator's current X and Z coordinates. No day spawn
        // is set yet.
        return createMap(admin, mapId, templateId,
                new CircularPlayArea(admin.getX(), admin.getZ(), radius), null);
    }

    /**
     * Starts an in-memory draft rather than persisting an empty map before editing.
     *
     * @param admin editor-capable player starting the create workspace
     * @param id    stable map identifier to reserve
     * @param area  complete initial play area
     */
    public synchronized MapDraft createMap(ServerPlayer admin, String id, String templateId,
            PlayArea area,
            PositionRegion daySpawn) {
        requireCanCreate(admin, id);
        // The id is passed as both of the first two MapDraft arguments. requireCanCreate runs
        // again in the draft overload; repeating it is harmless because it mutates nothing.
        return createMap(admin, new MapDraft(id, id, templateId, area, daySpawn));
    }

    /**
     * Starts an in-memory draft rather than persisting an empty map before editing.
     *
     * @param admin editor-capable player starting the create workspace
     * @param draft complete initial draft
     */
    public synchronized MapDraft createMap(ServerPlayer admin, MapDraft draft) {
        requireCanCreate(admin, draft.id());
        // Map revision 0 and persisted=false make prepareDraftSave skip the concurrency check and
        // build revision 1. The workspace id comes from the administrator's editor runtime, which
        // must already exist.
        attach(admin, newWorkspace(draft, 0, false, editorWorlds.require(admin.getUUID())));
        notifyOpened(admin.getUUID(), status(admin.getUUID()));
        return draft;
    }

    /**
     * Vertical bounds are set on the draft before the creation checks in the delegate run. Unlike
     * editMap, they are stored without clamping to the level.
     */
    public synchronized MapDraft createMap(ServerPlayer admin, String id, String templateId,
            PlayArea area,
            VerticalPlayBounds vertical,
            PositionRegion daySpawn) {
        MapDraft draft = new MapDraft(id, id, templateId, area, daySpawn);
        draft.setVerticalBounds(vertical);
        return createMap(admin, draft);
    }

    /**
     * Opens the durable map {@code id} for editing, or joins its open workspace.
     *
     * <p>The durable definition stays unchanged until a subsequent save succeeds.
     *
     * @param admin administrator requesting participation in the workspace
     * @param id durable map identifier to open or join
     * @return editable draft, preserving the workspace revision when one is active
     */
    public synchronized MapDraft editMap(ServerPlayer admin, String id) {
        // Validation happens before any lookup, so a refused join leaves both maps untouched.
        requireCanEdit(admin, id);
        MapEditorWorkspace existing = workspaces.get(id);
        if (existing != null) {
            // A workspace reserved by reserveWorkspace is finished by the first administrator who
            // joins it. Its draft's vertical bounds are clamped to that administrator's level
            // height range, and the runtime is bound by ready.
            if (existing.state() == MapEditorWorkspace.State.LOADING) {
                RuntimeMap runtime = editorWorlds.require(admin.getUUID());
                existing.document().initializeNormalized(draft -> {
                    draft.setVerticalBounds(draft.verticalBounds().clampedTo(runtime.level().getMinY(),
                            runtime.level().getMaxY()));
                    return draft;
                });
                existing.ready(runtime);
            }
            // Joining sends opened to the newcomer, then publishChanged to every participant, so
            // earlier editors see the new participant list. The newcomer itself receives both
            // events.
            attach(admin, existing);
            notifyOpened(admin.getUUID(), status(admin.getUUID()));
            publishChanged(admin.getUUID());
            return existing.document().draft();
        }
        // No workspace is open, so the durable definition is loaded and becomes the base. Example:
        // a map at revision 7 starts a workspace with base 7, and a later save builds revision 8.
        MapDefinition map = maps.getEditable(id);
        MapDraft draft = MapDraft.from(map);
        ServerLevel level = editorWorlds.require(admin.getUUID()).level();
        // Clamping keeps the stored vertical bounds inside the minimum and maximum Y of the
        // administrator's editor level.
        draft.setVerticalBounds(draft.verticalBounds().clampedTo(level.getMinY(), level.getMaxY()));
        attach(admin, newWorkspace(draft, map.revision(), true, editorWorlds.require(admin.getUUID())));
        notifyOpened(admin.getUUID(), status(admin.getUUID()));
        return draft;
    }

    /**
     * Closes this administrator's editing context without writing geometry changes.
     *
     * @param admin editor administrator whose current context should be discarded
     */
    public synchronized void cancel(ServerPlayer admin) {
        // Only a SAVING workspace is checked, so in any other state cancel never refuses. Without
        // a session the call just clears the cartography corner.
        MapEditorWorkspace workspace = workspaceFor(admin.getUUID());
        if (workspace != null && workspace.state() == MapEditorWorkspace.State.SAVING)
            workspace.requireEditable();
        cartography.clearCorner(admin.getUUID());
        MapEditorSession session = sessions.remove(admin.getUUID());
        if (session != null) {
            // The session is removed from the map before detach, so detach and the closed
            // notification see it already gone.
            detach(session);
            notifyClosed(admin.getUUID(), session.sessionId());
        }
    }

    /**
     * Builds the next revision of the edited map and validates it for publishing.
     *
     * @param admin editor administrator whose draft should be persisted
     * @return validated map definition to be saved
     */
    public synchronized MapDefinition prepareSave(ServerPlayer admin) {
        // Any cached validation for this administrator is dropped first, so the report reflects
        // the draft just built.
        MapDefinition map = prepareDraftSave(admin);
        validationProjection.remove(admin.getUUID());
        ValidationReport report = validationProjection.validation(map, admin.getUUID());
        // Before throwing, the presentation is refreshed and published, so all participants see
        // the blocking issues and not only the saving administrator.
        if (!report.valid()) {
            session(admin).document().refreshPresentation();
            publishChanged(admin.getUUID());
            throw VeiledOperationException.validation("error.veiled.map.publish_blocked", report.issues());
        }
        return map;
    }

    public synchronized MapDefinition prepareDraftSave(ServerPlayer admin) {
        MapEditorSession session = session(admin);
        // Suspending the brush before building the snapshot keeps brush edits out of the
        // definition being saved.
        session.workspace().requireEditable();
        worldBrush.suspend(admin);
        MapEditorDocument document = session.document();
        MapDraft draft = document.draft();
        MapDefinition current = maps.getEditable(draft.id());
        // Optimistic concurrency for persisted maps: the base revision must still equal the
        // repository's revision. Example: base 7 against stored 7 passes; stored 8 or a deleted
        // map fails.
        if (document.persisted() && (current == null || current.revision() != document.baseMapRevision()))
            throw VeiledOperationException.translated("error.veiled.map.changed_since_edit_start");
        // A persisted map gets base + 1, for example 8 from base 7. A new map always gets revision
        // 1.
        MapDefinition map = draft.build(document.persisted() ? document.baseMapRevision() + 1 : 1);
        // A world template may back only one map; the check excludes the map's own id.
        if (maps.templateUsedByOtherMap(map.worldTemplateId(), map.id()))
            throw VeiledOperationException.translated("error.veiled.map.template_shared");
        // No validation runs here, so drafts that would fail publishing can still be saved as
        // drafts.
        return map;
    }

    public synchronized void commitSave(ServerPlayer admin, MapDefinition map) {
        MapEditorSession session = sessions.get(admin.getUUID());
        // The definition must match the caller's current session by map id. A mismatch is a
        // programming error, not a user-facing translated error.
        if (session == null || !session.document().draft().id().equals(map.id()))
            throw new IllegalStateException("Definition does not belong to editor session");
        commitCheckpoint(admin, map);
        // After a successful commit the session is closed through cancel, which may also drop the
        // workspace when no one else is in it.
        cancel(admin);
    }

    public synchronized void commitCheckpoint(ServerPlayer admin, MapDefinition map) {
        commitCheckpoint(admin, map, false);
    }

    /**
     * Commits a service-prepared checkpoint for the administrator's workspace.
     *
     * @param admin administrator owning the checkpoint commit
     * @param map immutable snapshot prepared for the same workspace
     * @param draft {@code true} saves it as an unpublished draft
     */
    public synchronized void commitCheckpoint(ServerPlayer admin, MapDefinition map, boolean draft) {
        MapEditorSession session = session(admin);
        // Resolves the workspace from the administrator's session, so a missing session fails with
        // no_edit_in_progress before anything is written.
        commitCheckpoint(session.workspace().id(), map, draft);
    }

    /**
     * Writes the checkpoint and only then marks the workspace as saved.
     */
    public synchronized void commitCheckpoint(UUID workspaceId, MapDefinition map, boolean draft) {
        // An unknown workspace id throws NoSuchElementException from the stream lookup in
        // workspace(UUID).
        MapEditorWorkspace workspace = workspace(workspaceId);
        if (!workspace.mapId().equals(map.id()))
            throw new IllegalStateException("Definition does not belong to editor session");
        // The flag selects saveDraft or save. If the write throws, markSaved never runs and the
        // workspace keeps reporting unsaved changes.
        if (draft)
            maps.saveDraft(map);
        else
            maps.save(map);
        // The saved world revision is read from the workspace runtime now. hasUnsavedChanges in
        // status compares later world revisions against it.
        workspace.markSaved(map.revision(), editorWorlds.worldRevision(workspace.runtime()));
        publishWorkspaceChanged(workspace);
    }

    // Installs an already persisted definition and marks the workspace saved at that state.
    public synchronized void acknowledgeCheckpoint(UUID workspaceId, MapRepository.PersistedDefinition receipt,
            MapDraftState savedState, long worldRevision) {
        // Handles a definition persisted elsewhere. The caller supplies the world revision and
        // saved draft state instead of this service reading them.
        maps.installPersisted(receipt);
        MapEditorWorkspace workspace = workspace(workspaceId);
        if (!workspace.mapId().equals(receipt.definition().id()))
            throw new IllegalStateException("Checkpoint owner changed");
        workspace.markSaved(receipt.definition().revision(), worldRevision, savedState);
        publishWorkspaceChanged(workspace);
    }

    public synchronized void save(ServerPlayer admin) {
        // If prepareSave throws, whether from validation, a stale base revision or a shared
        // template, nothing is written and the session stays open.
        commitSave(admin, prepareSave(admin));
    }

    /** Reports whether any workspace is still open. */
    public synchronized boolean hasActiveSessions() {
        // Counts workspaces, not sessions, so reserved workspaces and those kept for recovery with
        // no participants still count as active.
        return !workspaces.isEmpty();
    }

    public synchronized boolean hasActiveSessionFor(String mapId) {
        return workspaces.containsKey(mapId);
    }

    public synchronized void undo(ServerPlayer admin) {
        // Undo shares the document history with every participant. A false return means the stack
        // is empty and nothing is published.
        session(admin).workspace().requireEditable();
        if (!session(admin).document().undo())
            throw VeiledOperationException.translated("error.veiled.map.nothing_to_undo");
        publishChanged(admin.getUUID());
    }

    public synchronized void redo(ServerPlayer admin) {
        session(admin).workspace().requireEditable();
        if (!session(admin).document().redo())
            throw VeiledOperationException.translated("error.veiled.map.nothing_to_redo");
        publishChanged(admin.getUUID());
    }

    /**
     * Cartography keeps an undo history separate from geometry edits, with the same empty-stack
     * error.
     */
    public synchronized void undoCartography(ServerPlayer admin) {
        MapEditorSession current = session(admin);
        current.workspace().requireEditable();
        if (!current.document().undoCartography())
            throw VeiledOperationException.translated("error.veiled.map.nothing_to_undo");
        publishChanged(admin.getUUID());
    }

    public synchronized void redoCartography(ServerPlayer admin) {
        MapEditorSession current = session(admin);
        current.workspace().requireEditable();
        if (!current.document().redoCartography())
            throw VeiledOperationException.translated("error.veiled.map.nothing_to_redo");
        publishChanged(admin.getUUID());
    }

    public synchronized MapEditorStatus status(UUID administrator) {
        MapEditorSession session = sessions.get(administrator);
        // A null result means no session, which callers such as notifyOpened must not pass on.
        if (session == null)
            return null;
        MapEditorDocument document = session.document();
        // The definition is rebuilt from the draft on every call, so each status reflects the
        // draft at this moment.
        var definition = document.draft().build();
        var validation = validationProjection.validation(definition, administrator, false);
        EditorValidationEvidence evidence = validationProjection.cached(administrator).evidence();
        // The unsaved flag compares the workspace against the runtime's current world revision, so
        // world edits count as well as draft edits.
        return new MapEditorStatus(administrator, session.sessionId(), document.draftRevision(),
                document.viewRevision(),
                session.workspace().hasUnsavedChanges(editorWorlds.worldRevision(session.workspace().runtime())),
                document.canUndo(), document.canRedo(), definition, validation,
                session.workspace().participants().stream()
                        .map(participant -> editorName(session.workspace(), participant.administrator())).toList(),
                session.workspace().state() == MapEditorWorkspace.State.SAVING, document.undoAuthor(),
                document.cartographyRevision(), document.canUndoCartography(), document.canRedoCartography(), evidence,
                session.workspace().progress());
    }

    private String editorName(MapEditorWorkspace workspace, UUID administrator) {
        var player = workspace.runtime().level().getServer().getPlayerList().getPlayer(administrator);
        // Offline participants appear by their UUID string instead of a player name.
        return player == null ? administrator.toString() : player.getName().getString();
    }

    public synchronized void applyAction(ServerPlayer admin,
            UUID sessionId,
            long observedRevision,
            MapEditorAction action) {
        MapEditorSession current = session(admin);
        // A client still holding an older session id is refused even when the same administrator
        // has opened a new session since.
        if (!current.sessionId().equals(sessionId))
            throw VeiledOperationException.translated("error.veiled.map.editor_session_inactive");
        // Every action except Goto must quote the current draft revision. Example: a client that
        // saw 12 while the draft is at 13 first receives a fresh status, then the stale error.
        if (!(action instanceof MapEditorAction.Goto) && observedRevision != current.document().draftRevision()) {
            notifyChanged(admin.getUUID(), status(admin.getUUID()));
            throw VeiledOperationException.translated("error.veiled.map.editor_action_stale");
        }
        switch (action) {
            case MapEditorAction.PutLocation value -> mutate(admin, draft -> draft.putLocation(value.location()));
            case MapEditorAction.RemoveLocation value -> mutate(admin, draft -> draft.removeLocation(value.id()));
            case MapEditorAction.PutTriggerVolume value ->
                mutate(admin, draft -> draft.putTriggerVolume(value.volume()));
            case MapEditorAction.RemoveTriggerVolume value ->
                mutate(admin, draft -> draft.removeTriggerVolume(value.id()));
            case MapEditorAction.Place value -> geometry.place(admin, value.target());
            case MapEditorAction.Clear value -> geometry.clearTarget(admin, value.target());
            case MapEditorAction.Goto value -> gotoMarker(admin, value.target());
            case MapEditorAction.GotoIssue value -> {
                // The client's issue must match exactly one current issue by code, path and the
                // target derived from that path. Zero or several matches are treated as stale.
                long issues = status(admin.getUUID()).validation().issues().stream()
                        .filter(issue -> issue.code().equals(value.code())
                                && issue.path().equals(value.path())
                                && Objects.equals(value.target(),
                                        EditorTargetProjection.fromValidationPath(issue.path())))
                        .count();
                if (issues != 1L)
                    throw VeiledOperationException.translated("error.veiled.map.editor_action_stale");
                gotoMarker(admin, value.target());
            }
            case MapEditorAction.Resize value -> resize(admin, value.target(), value.radius());
            case MapEditorAction.SetVerticalTolerance value ->
                setVerticalTolerance(admin, value.target(), value.tolerance());
            case MapEditorAction.Rotate value -> rotate(admin, value.target(), value.yaw(), value.pitch());
            case MapEditorAction.Undo ignored -> undo(admin);
            case MapEditorAction.Redo ignored -> redo(admin);
            case MapEditorAction.UndoCartography ignored -> undoCartography(admin);
            case MapEditorAction.RedoCartography ignored -> redoCartography(admin);
            case MapEditorAction.AddSlot ignored -> addSlot(admin);
            case MapEditorAction.InsertSlot value -> insertSlot(admin, value.index());
            case MapEditorAction.RemoveSlot value -> removeSlot(admin, value.index());
            case MapEditorAction.MoveSlot value -> moveSlot(admin, value.from(), value.to());
            case MapEditorAction.SwapSlots value -> swapSlots(admin, value.first(), value.second());
            case MapEditorAction.AddExecution value -> addExecutionPosition(admin, value.radius());
            case MapEditorAction.RemoveExecution value -> removeExecutionPosition(admin, value.index());
            case MapEditorAction.SetPlayAreaRadius value -> setMapRadius(admin, value.radius());
            case MapEditorAction.SetPlayArea value -> {
                // The administrator must currently be in the editor world before the area is
                // replaced. A null area throws inside the mutation.
                editorWorlds.requireCurrent(admin);
                mutate(admin, draft -> draft.setPlayArea(Objects.requireNonNull(value.area())));
            }
            case MapEditorAction.SetPlayAreaCenter ignored -> setPlayAreaCenter(admin);
            case MapEditorAction.SetVerticalBounds value ->
                setVerticalBounds(admin, value.minY(), value.maxY());
            case MapEditorAction.SetDisplayName value -> setDisplayName(admin, value.name());
            case MapEditorAction.SetGameDefault value ->
                setGameDefault(admin, value.setting(), value.value());
            // The save, exit, cancel, acoustic-inspection and fit-bounds actions are rejected
            // here; this dispatcher does not run them.
            case MapEditorAction.Save ignored ->
                throw VeiledOperationException.translated("error.veiled.map.action_handled_elsewhere");
            case MapEditorAction.SaveDraft ignored ->
                throw VeiledOperationException.translated("error.veiled.map.action_handled_elsewhere");
            case MapEditorAction.SaveDraftAndExit ignored ->
                throw VeiledOperationException.translated("error.veiled.map.action_handled_elsewhere");
            case MapEditorAction.Exit ignored ->
                throw VeiledOperationException.translated("error.veiled.map.action_handled_elsewhere");
            case MapEditorAction.SaveAndExit ignored ->
                throw VeiledOperationException.translated("error.veiled.map.action_handled_elsewhere");
            case MapEditorAction.Cancel ignored ->
                throw VeiledOperationException.translated("error.veiled.map.action_handled_elsewhere");
            case MapEditorAction.InspectAcoustic ignored ->
                throw VeiledOperationException.translated("error.veiled.map.action_handled_elsewhere");
            case MapEditorAction.FitVerticalBounds ignored ->
                throw VeiledOperationException.translated("error.veiled.map.action_handled_elsewhere");
            // Any action not listed above goes to the cartography helper together with the
            // already-checked session.
            default -> cartography.apply(admin, current, action);
        }
    }

    public synchronized ValidationReport validationReport(ServerPlayer admin) {
        var draft = editing(admin.getUUID());
        if (draft == null) {
            throw VeiledOperationException.translated("error.veiled.map.no_edit_in_progress");
        }
        // Clearing the cache forces a fresh validation, and the result is published to every
        // participant, not only the caller.
        validationProjection.remove(admin.getUUID());
        ValidationReport report = validationProjection.validation(draft.build(), admin.getUUID());
        publishChanged(admin.getUUID());
        return report;
    }

    /**
     * Discards active authoring state without saving or publishing changes.
     */
    public synchronized void abandon(UUID administrator) {
        // Like cancel but keyed by UUID and without the SAVING check, so it always removes an
        // existing session.
        cartography.clearCorner(administrator);
        MapEditorSession session = sessions.remove(administrator);
        if (session != null) {
            detach(session);
            notifyClosed(administrator, session.sessionId());
        }
    }

    public synchronized MapEditorWorkspace workspaceFor(UUID administrator) {
        MapEditorSession session = sessions.get(administrator);
        return session == null ? null : session.workspace();
    }

    public synchronized MapEditorWorkspace workspace(String mapId) {
        return workspaces.get(mapId);
    }

    /** Reserves a workspace with a fresh id for the durable map {@code definition}. */
    public synchronized MapEditorWorkspace reserveWorkspace(MapDefinition definition) {
        // At most one workspace per map id; a duplicate here is a programming error.
        if (workspaces.containsKey(definition.id()))
            throw new IllegalStateException("Workspace already exists");
        // The workspace gets a random id and is not bound to a runtime. editMap later finishes a
        // workspace found in LOADING state.
        MapEditorWorkspace workspace = new MapEditorWorkspace(UUID.randomUUID(),
                new MapEditorDocument(MapDraft.from(definition), definition.revision(), true));
        workspaces.put(definition.id(), workspace);
        return workspace;
    }

    public synchronized void forgetIdleWorkspace(MapEditorWorkspace workspace) {
        // Refused while anyone is attached or a save is running. The two-argument remove only
        // deletes the entry if this same instance is still mapped.
        if (!workspace.participants().isEmpty() || workspace.state() == MapEditorWorkspace.State.SAVING)
            throw new IllegalStateException("Workspace still in use");
        workspaces.remove(workspace.mapId(), workspace);
    }

    public synchronized MapEditorWorkspace workspace(UUID id) {
        // Linear scan over open workspaces; an unknown id throws NoSuchElementException.
        return workspaces.values().stream().filter(workspace -> workspace.id().equals(id)).findFirst().orElseThrow();
    }

    private MapEditorWorkspace newWorkspace(MapDraft draft, long mapRevision, boolean persisted,
            RuntimeMap runtime) {
        // The workspace id comes from the editor runtime, and the workspace is readied at once.
        // The put replaces any existing entry, so callers check requireCanCreate first.
        MapEditorWorkspace workspace = new MapEditorWorkspace(editorWorlds.workspaceId(runtime),
                new MapEditorDocument(draft, mapRevision, persisted));
        workspace.ready(runtime);
        workspaces.put(draft.id(), workspace);
        return workspace;
    }

    private void attach(ServerPlayer admin, MapEditorWorkspace workspace) {
        cartography.clearCorner(admin.getUUID());
        // workspace.attach creates the participant session that is then registered under the
        // administrator.
        sessions.put(admin.getUUID(), workspace.attach(admin.getUUID()));
    }

    private void detach(MapEditorSession session) {
        // Brush and corner state are cleared before leaving, so no per-administrator tool state
        // outlives the session.
        worldBrush.clear(session.administrator());
        cartography.clearCorner(session.administrator());
        MapEditorWorkspace workspace = session.workspace();
        workspace.detach(session.administrator());
        // The workspace is dropped only when it is empty, not saving, and has no progress or
        // progress not requiring recovery. Otherwise it stays in the map and remaining
        // participants get a fresh status.
        if (workspace.participants().isEmpty() && workspace.state() != MapEditorWorkspace.State.SAVING
                && (workspace.progress() == null
                        || workspace.progress().finalization() != EditorSaveProgress.Finalization.RECOVERY_REQUIRED)) {
            workspaces.remove(workspace.mapId(), workspace);
        } else {
            publishWorkspaceChanged(workspace);
        }
    }

    private static void requireValidId(String id) {
        // Invalid ids are reported with the id itself as the message argument.
        if (!MapIds.valid(id))
            throw VeiledOperationException.translated("error.veiled.map.id_invalid", id);
    }

    /**
     * This setter and the ones below forward to the geometry helper, adding only the service lock.
     */
    public synchronized void setVerticalTolerance(ServerPlayer admin, EditorTarget target, double tolerance) {
        geometry.setVerticalTolerance(admin, target, tolerance);
    }

    public synchronized void setVerticalBounds(ServerPlayer admin, int minY, int maxY) {
        geometry.setVerticalBounds(admin, minY, maxY);
    }

    public synchronized void setDaySpawn(ServerPlayer admin, double radius) {
        geometry.setDaySpawn(admin, radius);
    }

    public synchronized void setMeetingArea(ServerPlayer admin, double radius) {
        geometry.setMeetingArea(admin, radius);
    }

    public synchronized void setDisplayName(ServerPlayer admin, String displayName) {
        geometry.setDisplayName(admin, displayName);
    }

    public synchronized void setGameDefaults(ServerPlayer admin, GameConfig defaults) {
        geometry.setGameDefaults(admin, defaults);
    }

    /**
     * Settings arrive as raw strings; the geometry helper interprets the name and the value.
     */
    public synchronized void setGameDefault(ServerPlayer admin, String setting, String value) {
        geometry.setGameDefault(admin, setting, value);
    }

    public synchronized void setMapRadius(ServerPlayer admin, double radius) {
        geometry.setMapRadius(admin, radius);
    }

    public synchronized void setPlayAreaCenter(ServerPlayer admin) {
        geometry.setPlayAreaCenter(admin);
    }

    /**
     * Returns the geometry helper's result for the added slot.
     */
    public synchronized int addSlot(ServerPlayer admin) {
        return geometry.addSlot(admin);
    }

    public synchronized void removeSlot(ServerPlayer admin, int index) {
        geometry.removeSlot(admin, index);
    }

    public synchronized void moveSlot(ServerPlayer admin, int from, int to) {
        geometry.moveSlot(admin, from, to);
    }

    public synchronized void setSlotHouse(ServerPlayer admin, int index, double radius) {
        geometry.setSlotHouse(admin, index, radius);
    }

    public synchronized void clearSlotHouse(ServerPlayer admin, int index) {
        geometry.clearSlotHouse(admin, index);
    }

    public synchronized void setSlotSeat(ServerPlayer admin, int index, double radius) {
        geometry.setSlotSeat(admin, index, radius);
    }

    public synchronized void clearSlotSeat(ServerPlayer admin, int index) {
        geometry.clearSlotSeat(admin, index);
    }

    /**
     * The radius argument is passed through unchanged to the geometry helper as mapRadius.
     */
    public synchronized void addExecutionPosition(ServerPlayer admin, double mapRadius) {
        geometry.addExecutionPosition(admin, mapRadius);
    }

    public synchronized void clearExecutionPositions(ServerPlayer admin) {
        geometry.clearExecutionPositions(admin);
    }

    public synchronized void setExecutionPosition(ServerPlayer admin, int index, double mapRadius) {
        geometry.setExecutionPosition(admin, index, mapRadius);
    }

    public synchronized void removeExecutionPosition(ServerPlayer admin, int index) {
        geometry.removeExecutionPosition(admin, index);
    }

    public synchronized void insertSlot(ServerPlayer admin, int index) {
        geometry.insertSlot(admin, index);
    }

    public synchronized void swapSlots(ServerPlayer admin, int first, int second) {
        geometry.swapSlots(admin, first, second);
    }

    public synchronized void resize(ServerPlayer admin, EditorTarget target, double radius) {
        geometry.resize(admin, target, radius);
    }

    public synchronized void rotate(ServerPlayer admin, EditorTarget target, float yaw, float pitch) {
        geometry.rotate(admin, target, yaw, pitch);
    }

    public synchronized void moveMarker(ServerPlayer admin, EditorTarget target) {
        geometry.moveMarker(admin, target);
    }

    public synchronized void gotoMarker(ServerPlayer admin, EditorTarget target) {
        geometry.gotoMarker(admin, target);
    }

    /**
     * Like mutate, but a real change also marks the positional structure as changed before
     * publishing. Nothing happens when the mutation leaves the draft unchanged.
     */
    synchronized void mutatePositionalStructure(ServerPlayer admin, Consumer<MapDraft> mutation) {
        MapEditorSession session = session(admin);
        session.workspace().requireEditable();
        // The administrator's display name is recorded as the author, which status reports as the
        // undo author.
        if (session.document().mutate(mutation, admin.getName().getString())) {
            session.document().positionalStructureChanged();
            publishChanged(admin.getUUID());
        }
    }

    synchronized void mutate(ServerPlayer admin, Consumer<MapDraft> mutation) {
        MapEditorSession session = session(admin);
        session.workspace().requireEditable();
        // The document reports whether the draft actually changed, so a no-op edit produces no
        // notification.
        boolean changed = session.document().mutate(mutation, admin.getName().getString());
        if (changed) {
            publishChanged(admin.getUUID());
        }
    }

    private void publishChanged(UUID administrator) {
        // Callers reach this only after a session for the administrator is known to exist;
        // otherwise the lookup would return null.
        publishWorkspaceChanged(sessions.get(administrator).workspace());
    }

    public synchronized void publishWorkspaceChanged(MapEditorWorkspace workspace) {
        // Each participant gets its own status, because validation and the unsaved flag are
        // computed per administrator.
        for (MapEditorSession participant : workspace.participants()) {
            notifyChanged(participant.administrator(), status(participant.administrator()));
        }
    }

    public synchronized void publishProgress(MapEditorWorkspace workspace) {
        EditorSaveProgress progress = workspace.progress();
        // Without progress nothing is sent. Progress skips the published-state bookkeeping that
        // notifyChanged does.
        if (progress == null)
            return;
        for (MapEditorSession participant : workspace.participants()) {
            notifySafely("progress", participant.administrator(),
                    () -> listener.progress(participant.administrator(), participant.sessionId(), progress));
        }
    }

    public synchronized void refreshWorldValidation() {
        for (var entry : sessions.entrySet()) {
            var runtime = editorWorlds.get(entry.getKey());
            // Administrators without an editor runtime are skipped this round.
            if (runtime == null)
                continue;
            var cached = validationProjection.cached(entry.getKey());
            long revision = editorWorlds.worldRevision(entry.getKey());
            MapEditorDocument document = entry.getValue().document();
            // Revalidate when the cached result is stale or older than 200 ticks.
            if (cached == null || cached.runtime() != runtime
                    || cached.draftRevision() != document.draftRevision()
                    || cached.worldRevision() != revision
                    || runtime.level().getServer().getTickCount() - cached.checkedTick() >= 200
                    || !cached.compilationIssues().equals(
                            entry.getValue().workspace().compilationIssues(document.draftRevision(), revision))) {
                var current = validationProjection.validation(entry.getValue().document().draft().build(),
                        entry.getKey(), false);
                var previous = publishedValidation.get(entry.getKey());
                // A new status is pushed only when the issues differ from the last published ones
                // or the world revision moved; identical results stay silent.
                if (previous == null || !previous.issues().equals(current.issues())
                        || publishedWorldRevisions.getOrDefault(entry.getKey(), -1L) != revision) {
                    entry.getValue().document().refreshPresentation();
                    publishChanged(entry.getKey());
                }
            }
        }
    }

    public synchronized void tickWorldBrush() {
        for (MapEditorSession session : sessions.values()) {
            var runtime = session.workspace().runtime();
            // Sessions whose workspace has no runtime are skipped.
            if (runtime == null)
                continue;
            var player = runtime.level().getServer().getPlayerList().getPlayer(session.administrator());
            // An offline administrator has its brush cleared instead of ticked.
            if (player == null) {
                worldBrush.clear(session.administrator());
                continue;
            }
            worldBrush.tick(player, session);
        }
    }

    private void notifyOpened(UUID administrator, MapEditorStatus status) {
        // The published revision and validation are recorded before the listener runs, so a
        // failing listener still counts as published.
        publishedWorldRevisions.put(administrator, editorWorlds.worldRevision(administrator));
        publishedValidation.put(administrator, status.validation());
        notifySafely("opened", administrator, () -> listener.opened(administrator, status));
    }

    private void notifyChanged(UUID administrator, MapEditorStatus status) {
        publishedWorldRevisions.put(administrator, editorWorlds.worldRevision(administrator));
        publishedValidation.put(administrator, status.validation());
        notifySafely("changed", administrator, () -> listener.changed(administrator, status));
    }

    private void notifyClosed(UUID administrator, UUID session) {
        // Closing drops all cached and published state for the administrator, so a later session
        // starts with a fresh validation.
        validationProjection.remove(administrator);
        publishedWorldRevisions.remove(administrator);
        publishedValidation.remove(administrator);
        notifySafely("closed", administrator, () -> listener.closed(administrator, session));
    }

    // Listener failures are logged rather than propagated to the editor operation.
    private void notifySafely(String event, UUID administrator, Runnable notification) {
        try {
            notification.run();
        } catch (RuntimeException failure) {
            Veiled.LOGGER.error("Map editor {} listener notification failed for administrator {}", event,
                    administrator, failure);
        }
    }

    /**
     * Returns null when the actor has no session, unlike session(ServerPlayer), which throws.
     */
    MapEditorSession sessionFor(UUID actor) {
        return sessions.get(actor);
    }

    MapEditorSession session(ServerPlayer admin) {
        MapEditorSession session = sessions.get(admin.getUUID());
        // Missing sessions surface as a translated user error, not a null result.
        if (session == null)
            throw VeiledOperationException.translated("error.veiled.map.no_edit_in_progress");
        return session;
    }

    MapDraft draft(ServerPlayer admin) {
        MapDraft draft = editing(admin.getUUID());
        // Same rule as session(ServerPlayer), but resolved through editing, so it yields the
        // shared draft directly.
        if (draft == null)
            throw VeiledOperationException.translated("error.veiled.map.no_edit_in_progress");
        return draft;
    }
}
