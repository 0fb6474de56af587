/*
 * Runs an in-game map editor in which each administrator holds at most one session, and sessions
 * for the same map id share one workspace and its draft document. Create, edit and join calls
 * check identity and exclusivity, then attach a session and notify the listener. Each edit passes
 * through mutate, which checks the workspace is editable, changes the shared draft and pushes a
 * fresh status to every participant. Validation merges repository schema checks, world checks
 * against the editor level and workspace compilation issues, and caches the result per
 * administrator. Saving takes two steps: prepareSave builds and validates the next revision, then
 * commitSave persists it and leaves.
 */
package net.dornerex.veiled.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.config.GameConfig;
import net.dornerex.veiled.config.GameConfigValidator;
import net.dornerex.veiled.config.GameSettingCatalog;
import net.dornerex.veiled.config.GameSettingDefinition;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.map.validation.MapWorldValidator;
import net.dornerex.veiled.map.validation.ValidationIssue;
import net.dornerex.veiled.map.validation.ValidationReport;
import net.dornerex.veiled.server.MinecraftPlayerAdapter;
import net.dornerex.veiled.server.VeiledOperationException;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Authoritative map editor with one isolated workspace per map, shared by its participants. */
public final class MapEditorService {
	/**
	 * One entry per administrator; having an entry is what the create and edit checks treat as
	 * already editing, and removing it is how cancel and abandon end a session.
	 */
	private final Map<UUID, MapEditorSession> sessions = new HashMap<>();
	/**
	 * Keyed by map id and shared by all participants of that map; detach removes an entry once its
	 * last participant leaves, unless a save is still in progress.
	 */
	private final Map<String, MapEditorWorkspace> workspaces = new HashMap<>();
	/**
	 * Cache key for a validation report: the draft and world revisions, the runtime compared by
	 * identity, the built definition and the compilation issues, plus the tick it was computed on
	 * so its age can be limited.
	 */
	private record CachedValidation(long draftRevision, long worldRevision, RuntimeMap runtime, long checkedTick, MapDefinition definition, List<ValidationIssue> compilationIssues, ValidationReport report) {}
	/**
	 * Per administrator, not per workspace, because world checks run against that administrator's
	 * own editor runtime.
	 */
	private final Map<UUID, CachedValidation> validationCache = new HashMap<>();
	/**
	 * Last validation and world revision pushed to each administrator; refreshWorldValidation
	 * compares against them to skip broadcasts that would show nothing new, and notifyClosed
	 * clears both.
	 */
	private final Map<UUID, ValidationReport> publishedValidation = new HashMap<>();
	private final Map<UUID, Long> publishedWorldRevisions = new HashMap<>();
	private final MapRepository maps;
	private final EditorRuntimeRegistry editorWorlds;
	private final MapEditorListener listener;
	/**
	 * Defaults the listener to NO_OP, so notifications are dropped.
	 */
	public MapEditorService(MapRepository maps, EditorRuntimeRegistry editorWorlds) { this(maps, editorWorlds, MapEditorListener.NO_OP); }
	public MapEditorService(MapRepository maps, EditorRuntimeRegistry editorWorlds, MapEditorListener listener) { this.maps = maps; this.editorWorlds = editorWorlds; this.listener = listener; }

	/** Validates identity without instantiating a session, world, or workspace. */
	public synchronized void requireCanCreate(ServerPlayer admin, String id) {
		// Rejects the id first, so a malformed id fails with id_invalid before any session or
		// repository lookup.
		requireValidId(id);
		if (sessions.containsKey(admin.getUUID())) throw VeiledOperationException.translated("error.veiled.map.already_editing");
		// An id is taken if an editable map, a legacy map or an open workspace already uses it, so
		// a new draft cannot shadow any of them.
		if (maps.getEditable(id) != null || maps.getLegacy(id) != null || workspaces.containsKey(id)) throw VeiledOperationException.translated("error.veiled.map.duplicate_id", id);
	}

	/** Validates existence and exclusivity without materializing the source/working definitions. */
	public synchronized void requireCanEdit(ServerPlayer admin, String id) {
		requireValidId(id);
		if (sessions.containsKey(admin.getUUID())) throw VeiledOperationException.translated("error.veiled.map.already_editing");
		// The map must either exist as editable or already have a workspace, which covers joining
		// a workspace reserved for a map.
		if (maps.getEditable(id) == null && !workspaces.containsKey(id)) throw VeiledOperationException.translated("error.veiled.map.unknown_id", id);
		// A LOADING workspace skips requireEditable because editMap readies it on join; any other
		// state must pass requireEditable.
		if (workspaces.containsKey(id) && workspaces.get(id).state() != MapEditorWorkspace.State.LOADING) workspaces.get(id).requireEditable();
	}

	/**
	 * Returns the shared draft, so every participant of a workspace sees the same object; null
	 * when the administrator has no session.
	 */
	public synchronized MapDraft editing(UUID administrator) { MapEditorSession s = sessions.get(administrator); return s == null ? null : s.document().draft(); }
	public synchronized boolean hasActiveSession(UUID administrator) { return sessions.containsKey(administrator); }
	/**
	 * Uses the map id as the template id as well.
	 */
	public synchronized MapDraft createMap(ServerPlayer admin, String id, double radius) { return createMap(admin, id, id, radius); }
	/**
	 * Centres the circular play area on the administrator's current X and Z with the given radius
	 * and leaves the day spawn unset.
	 */
	public synchronized MapDraft createMap(ServerPlayer admin, String id, String templateId, double radius) { return createMap(admin, id, templateId, new CircularPlayArea(admin.getX(), admin.getZ(), radius), null); }
	public synchronized MapDraft createMap(ServerPlayer admin, String id, String templateId, CircularPlayArea playArea, PositionRegion daySpawn) {
		requireCanCreate(admin, id);
		// createMap(admin, draft) runs requireCanCreate again, so callers that pass a ready draft
		// go through the same check.
		return createMap(admin, new MapDraft(id, id, templateId, playArea, daySpawn));
	}
	public synchronized MapDraft createMap(ServerPlayer admin, MapDraft draft) {
		// A new workspace starts at base revision 0 and not persisted, so prepareDraftSave builds
		// revision 1 and skips the changed-since-start check.
		requireCanCreate(admin, draft.id()); attach(admin, newWorkspace(draft, 0, false, editorWorlds.require(admin.getUUID()))); notifyOpened(admin.getUUID(), status(admin.getUUID())); return draft;
	}
	public synchronized MapDraft createMap(ServerPlayer admin, String id, String templateId, CircularPlayArea playArea, VerticalPlayBounds bounds, PositionRegion spawn) {
		// Bounds are set on the draft before the workspace exists, so the opened status already
		// carries them.
		MapDraft draft = new MapDraft(id, id, templateId, playArea, spawn); draft.setVerticalBounds(bounds); return createMap(admin, draft);
	}
	public synchronized MapDraft editMap(ServerPlayer admin, String id) {
		requireCanEdit(admin, id); MapEditorWorkspace existing = workspaces.get(id); if (existing != null) {
			// A LOADING workspace has no runtime yet, so it takes this administrator's editor
			// world, clamps the draft's vertical bounds to that level's Y range and is marked
			// ready.
			if (existing.state() == MapEditorWorkspace.State.LOADING) { RuntimeMap runtime = editorWorlds.require(admin.getUUID()); existing.document().draft().setVerticalBounds(existing.document().draft().verticalBounds().clampedTo(runtime.level().getMinY(), runtime.level().getMaxY())); existing.ready(runtime); }
			// Unlike a fresh open, joining also calls publishChanged so existing participants
			// receive the new participant list.
			attach(admin, existing); notifyOpened(admin.getUUID(), status(admin.getUUID())); publishChanged(admin.getUUID()); return existing.document().draft();
		}
		// A persisted edit records the stored revision as its base; saving later requires the
		// repository still holds that revision and writes base plus one.
		MapDefinition map = maps.getEditable(id); MapDraft draft = MapDraft.from(map);
		// Stored bounds may lie outside the editor level's height, so they are clamped to
		// getMinY..getMaxY before editing starts.
		ServerLevel level = editorWorlds.require(admin.getUUID()).level(); draft.setVerticalBounds(draft.verticalBounds().clampedTo(level.getMinY(), level.getMaxY()));
		attach(admin, newWorkspace(draft, map.revision(), true, editorWorlds.require(admin.getUUID()))); notifyOpened(admin.getUUID(), status(admin.getUUID())); return draft;
	}
	/**
	 * While the workspace is SAVING, requireEditable is checked before leaving; with no session
	 * nothing is removed and no close is sent.
	 */
	public synchronized void cancel(ServerPlayer admin) { MapEditorWorkspace workspace = workspaceFor(admin.getUUID()); if (workspace != null && workspace.state() == MapEditorWorkspace.State.SAVING) workspace.requireEditable(); MapEditorSession removed = sessions.remove(admin.getUUID()); if (removed != null) { detach(removed); notifyClosed(admin.getUUID(), removed.sessionId()); } }

	public synchronized MapDefinition prepareSave(ServerPlayer admin) {
		// Builds the next revision and fails early on a revision conflict or a shared template
		// before any validation runs.
		MapDefinition map = prepareDraftSave(admin);
		// Dropping the cached report forces a full check, so a save never relies on a report up to
		// 200 ticks old.
		validationCache.remove(admin.getUUID());
		ValidationReport report = validation(map, admin.getUUID());
		// The exception carries every issue, not only the first, so the caller can show the full
		// list.
		if (!report.valid()) throw VeiledOperationException.validation("error.veiled.map.publish_blocked", report.issues());
		return map;
	}

	/** Builds the next-revision definition for a checkpoint; prepareSave additionally validates it. */
	public synchronized MapDefinition prepareDraftSave(ServerPlayer admin) { MapEditorSession s = session(admin); s.workspace().requireEditable(); MapEditorDocument document = s.document(); MapDraft draft = document.draft(); MapDefinition current = maps.getEditable(draft.id()); if (document.persisted() && (current == null || current.revision() != document.baseMapRevision())) throw VeiledOperationException.translated("error.veiled.map.changed_since_edit_start"); MapDefinition map = draft.build(document.persisted() ? document.baseMapRevision() + 1 : 1); if (maps.templateUsedByOtherMap(map.worldTemplateId(), map.id())) throw VeiledOperationException.translated("error.veiled.map.template_shared"); return map; }

	/** Persists an already-built definition from prepareSave() and leaves the editor. */
	public synchronized void commitSave(ServerPlayer admin, MapDefinition map) { MapEditorSession s = sessions.get(admin.getUUID()); if (s == null || !s.document().draft().id().equals(map.id())) throw new IllegalStateException("Definition does not belong to editor session"); commitCheckpoint(admin, map); cancel(admin); }

	/** Persists durable map data and marks the workspace clean. */
	public synchronized void commitCheckpoint(ServerPlayer admin, MapDefinition map) { commitCheckpoint(admin, map, false); }

	/** Persists a checkpoint for the administrator's current workspace. */
	public synchronized void commitCheckpoint(ServerPlayer admin, MapDefinition map, boolean draft) { MapEditorSession session = session(admin); commitCheckpoint(session.workspace().id(), map, draft); }
	/** Persists a checkpoint by workspace id, so no player session is needed. */
	public synchronized void commitCheckpoint(UUID workspaceId, MapDefinition map, boolean draft) { MapEditorWorkspace workspace = workspace(workspaceId); if (!workspace.mapId().equals(map.id())) throw new IllegalStateException("Definition does not belong to editor session"); if (draft) maps.saveDraft(map); else maps.save(map); workspace.markSaved(map.revision(), editorWorlds.worldRevision(workspace.runtime())); publishWorkspaceChanged(workspace); }

	/** Convenience that validates, saves and leaves the editor in one call. */
	public synchronized void save(ServerPlayer admin) { commitSave(admin, prepareSave(admin)); }

	/**
	 * Checks workspaces rather than sessions, so a reserved workspace, or one still saving after
	 * all participants left, counts as active.
	 */
	public synchronized boolean hasActiveSessions() { return !workspaces.isEmpty(); }
	public synchronized boolean hasActiveSessionFor(String mapId) { return workspaces.containsKey(mapId); }
	/**
	 * Undo acts on the shared document, so it can revert another participant's edit; the change is
	 * published to every participant.
	 */
	public synchronized void undo(ServerPlayer admin) { session(admin).workspace().requireEditable(); if (!session(admin).document().undo()) throw VeiledOperationException.translated("error.veiled.map.nothing_to_undo"); publishChanged(admin.getUUID()); }
	public synchronized void redo(ServerPlayer admin) { session(admin).workspace().requireEditable(); if (!session(admin).document().redo()) throw VeiledOperationException.translated("error.veiled.map.nothing_to_redo"); publishChanged(admin.getUUID()); }

	/**
	 * Rebuilds the definition on every call and reuses validation through the cache; the unsaved
	 * flag compares the workspace against the current world revision, so block changes in the
	 * editor world also count as unsaved.
	 */
	public synchronized MapEditorStatus status(UUID administrator) { MapEditorSession s = sessions.get(administrator); if (s == null) return null; MapEditorDocument document = s.document(); MapDefinition definition = document.draft().build(); return new MapEditorStatus(administrator, s.sessionId(), document.draftRevision(), document.viewRevision(), s.workspace().hasUnsavedChanges(editorWorlds.worldRevision(s.workspace().runtime())), document.canUndo(), document.canRedo(), definition, validation(definition, administrator), s.workspace().participants().stream().map(participant -> editorName(s.workspace(), participant.administrator())).toList(), s.workspace().state() == MapEditorWorkspace.State.SAVING, document.undoAuthor()); }
	/**
	 * A participant who is not in that server's player list is shown by UUID string.
	 */
	private String editorName(MapEditorWorkspace workspace, UUID administrator) { ServerPlayer player = workspace.runtime().level().getServer().getPlayerList().getPlayer(administrator); return player == null ? administrator.toString() : player.getName().getString(); }

	/** Applies exactly one structured editor action using the same checked methods as the commands. */
	public synchronized void applyAction(ServerPlayer admin, UUID sessionId, long observedRevision, MapEditorAction action) {
		MapEditorSession current = session(admin);
		// A client still holding an earlier session id, for example after leaving and rejoining,
		// is rejected even if its revision happens to match.
		if (!current.sessionId().equals(sessionId)) throw VeiledOperationException.translated("error.veiled.map.editor_session_inactive");
		// Goto never changes the draft, so it skips the revision check. Otherwise a client that
		// saw revision 4 while the document is at 5 is first sent the current status, then the
		// action fails as stale.
		if (!(action instanceof MapEditorAction.Goto) && observedRevision != current.document().draftRevision()) { notifyChanged(admin.getUUID(), status(admin.getUUID())); throw VeiledOperationException.translated("error.veiled.map.editor_action_stale"); }
		// The pattern switch has no default, so the compiler requires it to name every action
		// type; adding an action means adding a case here.
		switch (action) {
			case MapEditorAction.Place value -> place(admin, value.target());
			case MapEditorAction.Clear value -> clearTarget(admin, value.target());
			case MapEditorAction.Goto value -> gotoMarker(admin, value.target());
			case MapEditorAction.Resize value -> resize(admin, value.target(), value.radius());
			case MapEditorAction.SetVerticalTolerance value -> setVerticalTolerance(admin, value.target(), value.tolerance());
			case MapEditorAction.Rotate value -> rotate(admin, value.target(), value.yaw(), value.pitch());
			case MapEditorAction.Undo ignored -> undo(admin); case MapEditorAction.Redo ignored -> redo(admin);
			case MapEditorAction.AddSlot ignored -> addSlot(admin); case MapEditorAction.InsertSlot value -> insertSlot(admin, value.index()); case MapEditorAction.RemoveSlot value -> removeSlot(admin, value.index()); case MapEditorAction.MoveSlot value -> moveSlot(admin, value.from(), value.to()); case MapEditorAction.SwapSlots value -> swapSlots(admin, value.first(), value.second());
			case MapEditorAction.AddExecution value -> addExecutionPosition(admin, value.radius()); case MapEditorAction.RemoveExecution value -> removeExecutionPosition(admin, value.index());
			case MapEditorAction.SetPlayAreaRadius value -> setMapRadius(admin, value.radius()); case MapEditorAction.SetPlayAreaCenter ignored -> setPlayAreaCenter(admin); case MapEditorAction.SetVerticalBounds value -> setVerticalBounds(admin, value.minY(), value.maxY()); case MapEditorAction.SetDisplayName value -> setDisplayName(admin, value.name()); case MapEditorAction.SetGameDefault value -> setGameDefault(admin, value.setting(), value.value());
			// Save, exit, cancel, acoustic inspection and bound fitting are refused here with
			// action_handled_elsewhere, because they are handled outside this method.
			case MapEditorAction.Save ignored -> throw VeiledOperationException.translated("error.veiled.map.action_handled_elsewhere"); case MapEditorAction.SaveDraft ignored -> throw VeiledOperationException.translated("error.veiled.map.action_handled_elsewhere"); case MapEditorAction.SaveDraftAndExit ignored -> throw VeiledOperationException.translated("error.veiled.map.action_handled_elsewhere");
			case MapEditorAction.Exit ignored -> throw VeiledOperationException.translated("error.veiled.map.action_handled_elsewhere"); case MapEditorAction.SaveAndExit ignored -> throw VeiledOperationException.translated("error.veiled.map.action_handled_elsewhere");
			case MapEditorAction.Cancel ignored -> throw VeiledOperationException.translated("error.veiled.map.action_handled_elsewhere"); case MapEditorAction.InspectAcoustic ignored -> throw VeiledOperationException.translated("error.veiled.map.action_handled_elsewhere"); case MapEditorAction.FitVerticalBounds ignored -> throw VeiledOperationException.translated("error.veiled.map.action_handled_elsewhere");
		}
	}
	/**
	 * Tolerance must be finite and above zero, so 0, -1 or NaN are refused; anchor and radius are
	 * copied from the placed target, which must exist.
	 */
	public synchronized void setVerticalTolerance(ServerPlayer admin, EditorTarget target, double tolerance) { if (!Double.isFinite(tolerance) || tolerance <= 0) throw VeiledOperationException.translated("error.veiled.map.tolerance_invalid", tolerance); PositionRegion old = requireTarget(admin, target); mutate(admin, raw -> EditorTargets.set(raw, target, new PositionRegion(new PositionTarget(old.anchor(), old.radius(), tolerance)))); }
	/**
	 * Bounds must fit the administrator's level and be ordered: with a level range of -64..320,
	 * minY 10 and maxY 5 fail, as does maxY 400.
	 */
	public synchronized void setVerticalBounds(ServerPlayer admin, int minY, int maxY) { editorWorlds.requireCurrent(admin); if (minY < admin.level().getMinY() || maxY > admin.level().getMaxY() || maxY < minY) throw VeiledOperationException.translated("error.veiled.map.vertical_bounds_invalid", minY, maxY, admin.level().getMinY(), admin.level().getMaxY()); mutate(admin, draft -> draft.setVerticalBounds(new VerticalPlayBounds(minY, maxY))); }

	/**
	 * A first placement uses the player's position and facing with radius 1.5; replacing moves
	 * only the position and keeps facing, radius and tolerance, and bounds grow to contain the
	 * marker.
	 */
	private void place(ServerPlayer admin, EditorTarget target) { editorWorlds.requireCurrent(admin); PositionRegion old = EditorTargets.get(draft(admin), target); PositionRegion placed = old == null ? fromPlayer(admin, 1.5) : new PositionRegion(new PositionTarget(new PositionAnchor(admin.getX(), admin.getY(), admin.getZ(), old.yaw(), old.pitch()), old.radius(), old.target().verticalTolerance())); mutate(admin, draft -> { EditorTargets.set(draft, target, placed); draft.expandVerticalBoundsFor(placed); }); }
	/**
	 * The lookup result is discarded; clearing stores null through mutate, so it is published like
	 * any other edit.
	 */
	private void clearTarget(ServerPlayer admin, EditorTarget target) { EditorTargets.get(draft(admin), target); mutate(admin, draft -> EditorTargets.set(draft, target, null)); }
	/**
	 * Fails with target_not_placed and the target's validation path when the slot holds no region.
	 */
	private PositionRegion requireTarget(ServerPlayer admin, EditorTarget target) { MapDraft draft = draft(admin); PositionRegion region = EditorTargets.get(draft, target); if (region == null) throw VeiledOperationException.translated("error.veiled.map.target_not_placed", target.validationPath()); return region; }
	/**
	 * Clears the cache for a fresh report, then publishes to all participants, whose statuses
	 * reuse the fresh entry for this administrator.
	 */
	public synchronized ValidationReport validationReport(ServerPlayer admin) { MapDraft draft = editing(admin.getUUID()); if (draft == null) throw VeiledOperationException.translated("error.veiled.map.no_edit_in_progress"); validationCache.remove(admin.getUUID()); ValidationReport report = validation(draft.build(), admin.getUUID()); publishChanged(admin.getUUID()); return report; }

/** Runs schema validation plus world checks against this workspace's own loaded geometry. */
private ValidationReport validation(MapDefinition definition, UUID administrator) {
		// Null when the administrator has no editor world; world checks are then skipped and the
		// tick is taken as 0.
		RuntimeMap runtime = editorWorlds.get(administrator);
		MapEditorWorkspace workspace = workspaceFor(administrator);
		// -1 stands for no workspace, with no compilation issues.
		long draftRevision = workspace == null ? -1 : workspace.document().draftRevision();
		long worldRevision = editorWorlds.worldRevision(administrator);
		// Compilation issues come from the workspace for the current revisions and are part of the
		// cache key, so a change in them forces a rerun.
		List<ValidationIssue> compilation = workspace == null ? List.of() : workspace.compilationIssues(draftRevision, worldRevision);
		long tick = runtime == null ? 0 : runtime.level().getServer().getTickCount();
		CachedValidation cached = validationCache.get(administrator);
		// Reuse the cached report while nothing changed and it is less than 200 ticks old.
		if (cached != null && cached.draftRevision() == draftRevision && cached.runtime() == runtime && cached.worldRevision() == worldRevision && cached.definition().equals(definition) && cached.compilationIssues().equals(compilation) && tick - cached.checkedTick() < 200) return cached.report();
		// The scope closes with the try, so the timer covers schema, world and merge work but not
		// cache hits.
		try (PerformanceTimer.Scope ignored = PerformanceTimer.start(PerformanceStage.MAP_EDITOR_VALIDATE)) {
			// Copies the schema issues into a mutable list so world and compilation issues can be
			// appended.
			ArrayList<ValidationIssue> issues = new ArrayList<>(maps.validateDefinition(definition).issues());
			// Each run creates a new world validator and checks the definition against the
			// runtime's level.
			if (runtime != null) issues.addAll(new MapWorldValidator().validate(definition, runtime.level()).issues());
			issues.addAll(compilation);
			// Stores the built definition, so a later call with an unequal definition misses even
			// when revisions match.
			ValidationReport report = new ValidationReport(issues); validationCache.put(administrator, new CachedValidation(draftRevision, worldRevision, runtime, tick, definition, compilation, report)); return report; }
	}

	/** Immediately removes only this disconnected administrator without waiting for a save in progress. */
	public synchronized void abandon(UUID administrator) { MapEditorSession removed = sessions.remove(administrator); if (removed != null) { detach(removed); notifyClosed(administrator, removed.sessionId()); } }
	/**
	 * Null when the administrator has no session.
	 */
	public synchronized MapEditorWorkspace workspaceFor(UUID administrator) { MapEditorSession every = sessions.get(administrator); return every == null ? null : every.workspace(); }
	public synchronized MapEditorWorkspace workspace(String mapId) { return workspaces.get(mapId); }
	/**
	 * Fails if the id already has a workspace. The new workspace gets a random id and a persisted
	 * document at the definition's revision but is not readied here; editMap supplies the runtime
	 * for a LOADING workspace.
	 */
	public synchronized MapEditorWorkspace reserveWorkspace(MapDefinition definition) { if (workspaces.containsKey(definition.id())) throw new IllegalStateException("Workspace already exists"); MapEditorWorkspace workspace = new MapEditorWorkspace(UUID.randomUUID(), new MapEditorDocument(MapDraft.from(definition), definition.revision(), true)); workspaces.put(definition.id(), workspace); return workspace; }
	/**
	 * Refuses while anyone is attached or a save runs; remove(key, value) drops the entry only if
	 * the id still maps to this same instance.
	 */
	public synchronized void forgetIdleWorkspace(MapEditorWorkspace workspace) { if (!workspace.participants().isEmpty() || workspace.state() == MapEditorWorkspace.State.SAVING) throw new IllegalStateException("Workspace still in use"); workspaces.remove(workspace.mapId(), workspace); }
	/**
	 * Linear scan over open workspaces; orElseThrow throws NoSuchElementException when no
	 * workspace has that id.
	 */
	public synchronized MapEditorWorkspace workspace(UUID id) { return workspaces.values().stream().filter(workspace -> workspace.id().equals(id)).findFirst().orElseThrow(); }
	/**
	 * The id comes from the editor world and the workspace is readied before it is stored; put
	 * replaces any entry under the id, so callers check first.
	 */
	private MapEditorWorkspace newWorkspace(MapDraft draft, long revision, boolean persisted, RuntimeMap runtime) { MapEditorWorkspace workspace = new MapEditorWorkspace(editorWorlds.workspaceId(runtime), new MapEditorDocument(draft, revision, persisted)); workspace.ready(runtime); workspaces.put(draft.id(), workspace); return workspace; }
	/**
	 * workspace.attach returns the session that is stored, replacing any earlier entry for that
	 * administrator.
	 */
	private void attach(ServerPlayer admin, MapEditorWorkspace workspace) { sessions.put(admin.getUUID(), workspace.attach(admin.getUUID())); }
	/**
	 * An empty workspace stays while SAVING so the save can finish against it; otherwise remaining
	 * participants get a status without the one who left.
	 */
	private void detach(MapEditorSession session) { MapEditorWorkspace workspace = session.workspace(); workspace.detach(session.administrator()); if (workspace.participants().isEmpty() && workspace.state() != MapEditorWorkspace.State.SAVING) workspaces.remove(workspace.mapId(), workspace); else publishWorkspaceChanged(workspace); }

	/**
	 * Only lowercase letters, digits, underscore and hyphen, at least one character: "map_1"
	 * passes, "Map_1", "map 1", an empty string and null fail.
	 */
	private static void requireValidId(String id) { if (id == null || !id.matches("[a-z0-9_-]+")) throw VeiledOperationException.translated("error.veiled.map.id_invalid", id); }
	/**
	 * fromPlayer first requires the administrator to be in their current editor world, and bounds
	 * grow to contain the new spawn region.
	 */
	public synchronized void setDaySpawn(ServerPlayer admin, double radius) { PositionRegion placed = fromPlayer(admin, radius); mutate(admin, draft -> { draft.setDaySpawn(placed); draft.expandVerticalBoundsFor(placed); }); }
	public synchronized void setMeetingArea(ServerPlayer admin, double radius) { PositionRegion placed = fromPlayer(admin, radius); mutate(admin, draft -> { draft.setMeetingArea(placed); draft.expandVerticalBoundsFor(placed); }); }
	public synchronized void setDisplayName(ServerPlayer admin, String name) { mutate(admin, draft -> draft.setDisplayName(name)); }
	/**
	 * Validated before mutate, so an invalid config never enters the draft or its history.
	 */
	public synchronized void setGameDefaults(ServerPlayer admin, GameConfig config) { GameConfigValidator.validate(config); mutate(admin, draft -> draft.setGameDefaults(config)); }
	/**
	 * The catalog resolves the setting name, and set derives a new config from the draft's current
	 * defaults and the text value, which then goes through setGameDefaults' validation.
	 */
	public synchronized void setGameDefault(ServerPlayer admin, String setting, String value) { GameSettingDefinition definition = GameSettingCatalog.require(setting); setGameDefaults(admin, definition.set(draft(admin).gameDefaults(), value)); }
	/**
	 * Radius must be finite and at least 0.1, so 0.05 fails. Without a play area the centre is
	 * taken from the administrator, which needs their current editor world; otherwise the old
	 * centre is kept.
	 */
	public synchronized void setMapRadius(ServerPlayer admin, double radius) { if (!Double.isFinite(radius) || radius < 0.1) throw VeiledOperationException.translated("error.veiled.map.radius_invalid", radius); if (draft(admin).playArea() == null) editorWorlds.requireCurrent(admin); mutate(admin, draft -> { CircularPlayArea area = draft.playArea(); draft.setPlayArea(new CircularPlayArea(area == null ? admin.getX() : area.centerX(), area == null ? admin.getZ() : area.centerZ(), radius)); }); }
	/**
	 * Needs an existing play area and keeps its radius, moving only the centre to the
	 * administrator's X and Z.
	 */
	public synchronized void setPlayAreaCenter(ServerPlayer admin) { editorWorlds.requireCurrent(admin); MapDraft draft = draft(admin); CircularPlayArea area = draft.playArea(); if (area == null) throw VeiledOperationException.translated("error.veiled.map.set_play_area_first"); mutate(admin, value -> value.setPlayArea(new CircularPlayArea(admin.getX(), admin.getZ(), area.radius()))); }
	/**
	 * Returns the last index of the slot list, for example 2 when three slots exist.
	 */
	public synchronized int addSlot(ServerPlayer admin) { MapDraft draft = draft(admin); mutate(admin, MapDraft::addPlayerSlot); return draft.playerSlots().size() - 1; }
	public synchronized void removeSlot(ServerPlayer admin, int index) { mutate(admin, draft -> draft.removePlayerSlot(index)); }
	public synchronized void moveSlot(ServerPlayer admin, int from, int to) { mutate(admin, draft -> draft.moveSlot(from, to)); }
	/**
	 * The house region is taken from the administrator's position, facing and the given radius;
	 * clearSlotHouse stores null instead.
	 */
	public synchronized void setSlotHouse(ServerPlayer admin, int index, double radius) { PositionRegion placed = fromPlayer(admin, radius); mutate(admin, draft -> { draft.setSlotHouse(index, placed); draft.expandVerticalBoundsFor(placed); }); }
	public synchronized void clearSlotHouse(ServerPlayer admin, int index) { mutate(admin, draft -> draft.setSlotHouse(index, null)); }
	public synchronized void setSlotSeat(ServerPlayer admin, int index, double radius) { PositionRegion placed = fromPlayer(admin, radius); mutate(admin, draft -> { draft.setSlotMeetingSeat(index, placed); draft.expandVerticalBoundsFor(placed); }); }
	public synchronized void clearSlotSeat(ServerPlayer admin, int index) { mutate(admin, draft -> draft.setSlotMeetingSeat(index, null)); }
	/**
	 * Appends a new execution position; clearExecutionPositions removes all of them in one edit.
	 */
	public synchronized void addExecutionPosition(ServerPlayer admin, double radius) { PositionRegion placed = fromPlayer(admin, radius); mutate(admin, draft -> { draft.addExecutionPosition(placed); draft.expandVerticalBoundsFor(placed); }); }
	public synchronized void clearExecutionPositions(ServerPlayer admin) { mutate(admin, MapDraft::clearExecutionPositions); }
	public synchronized void setExecutionPosition(ServerPlayer admin, int index, double radius) { PositionRegion placed = fromPlayer(admin, radius); mutate(admin, draft -> { draft.setExecutionPosition(index, placed); draft.expandVerticalBoundsFor(placed); }); }
	public synchronized void removeExecutionPosition(ServerPlayer admin, int index) { mutate(admin, draft -> draft.removeExecutionPosition(index)); }
	public synchronized void insertSlot(ServerPlayer admin, int index) { mutate(admin, draft -> draft.insertPlayerSlot(index)); }
	public synchronized void swapSlots(ServerPlayer admin, int first, int second) { mutate(admin, draft -> draft.swapPlayerSlots(first, second)); }
	/**
	 * Keeps the anchor and vertical tolerance and replaces only the radius.
	 */
	public synchronized void resize(ServerPlayer admin, EditorTarget target, double radius) { PositionRegion old = requireTarget(admin, target); mutate(admin, draft -> EditorTargets.set(draft, target, new PositionRegion(new PositionTarget(old.anchor(), radius, old.target().verticalTolerance())))); }
	/**
	 * Pitch must lie in -90..90 inclusive, so 95 fails; yaw is taken as given and the position,
	 * radius and tolerance are kept.
	 */
	public synchronized void rotate(ServerPlayer admin, EditorTarget target, float yaw, float pitch) { PositionRegion old = requireTarget(admin, target); if (pitch < -90 || pitch > 90) throw VeiledOperationException.translated("error.veiled.map.pitch_invalid", pitch); mutate(admin, draft -> EditorTargets.set(draft, target, new PositionRegion(new PositionTarget(new PositionAnchor(old.x(), old.y(), old.z(), yaw, pitch), old.radius(), old.target().verticalTolerance())))); }
	/**
	 * Like place but only for a target that already exists; it moves to the player and keeps
	 * facing, radius and tolerance.
	 */
	public synchronized void moveMarker(ServerPlayer admin, EditorTarget target) { editorWorlds.requireCurrent(admin); PositionRegion old = requireTarget(admin, target); PositionAnchor anchor = new PositionAnchor(admin.getX(), admin.getY(), admin.getZ(), old.yaw(), old.pitch()); PositionRegion placed = new PositionRegion(new PositionTarget(anchor, old.radius(), old.target().verticalTolerance())); mutate(admin, draft -> { EditorTargets.set(draft, target, placed); draft.expandVerticalBoundsFor(placed); }); }
	/**
	 * Teleports into the administrator's own editor level without changing the draft, which is why
	 * Goto skips the stale check.
	 */
	public synchronized void gotoMarker(ServerPlayer admin, EditorTarget target) { PositionRegion region = requireTarget(admin, target); MinecraftPlayerAdapter.teleport(admin, editorWorlds.require(admin.getUUID()).level(), region); }

	/**
	 * requireEditable runs before the change, and the author name goes with it; listeners are
	 * notified only when the document reports a change.
	 */
	private void mutate(ServerPlayer admin, Consumer<MapDraft> mutation) { MapEditorSession session = session(admin); session.workspace().requireEditable(); boolean changed = session.document().mutate(mutation, admin.getName().getString()); if (changed) publishChanged(admin.getUUID()); }
	/** Pushes the authoritative document to every editor that shares this map's isolated world. */
	private void publishChanged(UUID administrator) { publishWorkspaceChanged(sessions.get(administrator).workspace()); }
	/**
	 * Each participant's status is built with their own id, so each receives validation against
	 * their own editor runtime.
	 */
	public synchronized void publishWorkspaceChanged(MapEditorWorkspace workspace) { for (MapEditorSession participant : workspace.participants()) notifyChanged(participant.administrator(), status(participant.administrator())); }

	/** Revalidates every live session and pushes validation only when it changed. */
	public synchronized void refreshWorldValidation() {
		// Iterates sessions rather than workspaces, so a workspace with several participants can
		// be published once per participant.
		for (Map.Entry<UUID, MapEditorSession> entry : sessions.entrySet()) {
			RuntimeMap runtime = editorWorlds.get(entry.getKey());
			// Without an editor world there is nothing to check, and the previous report stays.
			if (runtime == null) continue;
			CachedValidation cached = validationCache.get(entry.getKey());
			long worldRevision = editorWorlds.worldRevision(entry.getKey()); MapEditorDocument document = entry.getValue().document();
			// Same freshness test as validation's cache but without comparing definitions; a
			// report younger than 200 ticks with matching revisions and compilation issues is left
			// alone.
			if (cached != null && cached.runtime() == runtime && cached.draftRevision() == document.draftRevision() && cached.worldRevision() == worldRevision && runtime.level().getServer().getTickCount() - cached.checkedTick() < 200 && cached.compilationIssues().equals(entry.getValue().workspace().compilationIssues(document.draftRevision(), worldRevision))) continue;
			ValidationReport current = validation(entry.getValue().document().draft().build(), entry.getKey());
			ValidationReport previous = publishedValidation.get(entry.getKey());
			// Skipped only when both the issues and the world revision match what was last pushed;
			// a world change from revision 7 to 8 with the same issues still publishes, since the
			// unsaved flag depends on it.
			if (previous != null && previous.issues().equals(current.issues()) && publishedWorldRevisions.getOrDefault(entry.getKey(), -1L) == worldRevision) continue;
			// Refresh the presentation before broadcasting the changed validation state.
			entry.getValue().document().refreshPresentation();
			publishChanged(entry.getKey());
		}
	}

	/**
	 * Records what is about to be pushed, so refreshWorldValidation can compare against it later.
	 */
	private void notifyOpened(UUID administrator, MapEditorStatus status) { publishedWorldRevisions.put(administrator, editorWorlds.worldRevision(administrator)); publishedValidation.put(administrator, status.validation()); notifySafely("opened", administrator, () -> listener.opened(administrator, status)); }

	/**
	 * Same bookkeeping as notifyOpened, done for every changed status, including the stale-action
	 * resend.
	 */
	private void notifyChanged(UUID administrator, MapEditorStatus status) { publishedWorldRevisions.put(administrator, editorWorlds.worldRevision(administrator)); publishedValidation.put(administrator, status.validation()); notifySafely("changed", administrator, () -> listener.changed(administrator, status)); }

	/**
	 * Clears all per-administrator caches before notifying, so a later session starts with no
	 * cached or published state.
	 */
	private void notifyClosed(UUID administrator, UUID sessionId) { validationCache.remove(administrator); publishedWorldRevisions.remove(administrator); publishedValidation.remove(administrator); notifySafely("closed", administrator, () -> listener.closed(administrator, sessionId)); }

	/**
	 * Listener failures are logged and swallowed, so a failing listener cannot abort an operation
	 * whose state has already changed.
	 */
	private void notifySafely(String event, UUID administrator, Runnable notification) { try { notification.run(); } catch (RuntimeException failure) { Veiled.LOGGER.error("Map editor {} listener notification failed for administrator {}", event, administrator, failure); } }

	/**
	 * Throws no_edit_in_progress instead of returning null, for callers that need a session.
	 */
	private MapEditorSession session(ServerPlayer admin) { MapEditorSession session = sessions.get(admin.getUUID()); if (session == null) throw VeiledOperationException.translated("error.veiled.map.no_edit_in_progress"); return session; }
	private MapDraft draft(ServerPlayer admin) { MapDraft draft = editing(admin.getUUID()); if (draft == null) throw VeiledOperationException.translated("error.veiled.map.no_edit_in_progress"); return draft; }
	/**
	 * Requires the player to be in their current editor world, then captures position, yaw and
	 * pitch with the given radius.
	 */
	private PositionRegion fromPlayer(ServerPlayer player, double radius) { editorWorlds.requireCurrent(player); return new PositionRegion(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot(), radius); }
}
