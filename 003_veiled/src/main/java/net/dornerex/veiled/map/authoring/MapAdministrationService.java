/*
 * Exposes map creation, editing, saving and workspace handling as a thin layer over
 * MapEditorService. Most operations go through editor(), which first asks the waiting supplier and
 * throws a GameRuleException with MAP_EDITING_REQUIRES_WAITING when it reports false. Workspace
 * lookups, progress publishing, checkpoint acknowledgement, draft-save preparation, world
 * validation refresh, brush ticks and session queries call the editor field directly and work in
 * any state. Guarded calls check the supplier again each time, so a multi-step save can fail
 * midway if the state changes between steps.
 */
package net.dornerex.veiled.map.authoring;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.game.session.error.GameRuleException;
import net.dornerex.veiled.map.authoring.target.EditorTarget;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.geometry.CircularPlayArea;
import net.dornerex.veiled.map.model.geometry.VerticalPlayBounds;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.map.persistence.MapRepository;
import net.dornerex.veiled.map.validation.ValidationReport;
import net.minecraft.server.level.ServerPlayer;

public final class MapAdministrationService {
    private final MapEditorService editor;
    /**
     * Read on every guarded call rather than once, so its answer can change between calls.
     */
    private final BooleanSupplier waiting;

    public MapAdministrationService(MapEditorService editor, BooleanSupplier waiting) {
        this.editor = editor;
        this.waiting = waiting;
    }

    private void requireWaiting() {
        if (!waiting.getAsBoolean()) {
            throw new GameRuleException("MAP_EDITING_REQUIRES_WAITING");
        }
    }

    /**
     * Guarded access to the editor; unguarded methods use the field directly instead.
     */
    private MapEditorService editor() {
        requireWaiting();
        return editor;
    }

    /**
     * The create overloads differ only in what they pass on, and each one needs the waiting state.
     */
    public MapDraft create(ServerPlayer admin, String id, double radius) {
        return editor().createMap(admin, id, radius);
    }

    public MapDraft create(
            ServerPlayer admin,
            String id,
            String templateId,
            double radius) {
        return editor().createMap(admin, id, templateId, radius);
    }

    public MapDraft create(
            ServerPlayer admin,
            String id,
            String templateId,
            CircularPlayArea playArea,
            PositionRegion daySpawn) {
        return editor().createMap(admin, id, templateId, playArea, daySpawn);
    }

    public MapDraft create(ServerPlayer admin, MapDraft draft) {
        return editor().createMap(admin, draft);
    }

    public MapDraft create(
            ServerPlayer admin,
            String id,
            String templateId,
            CircularPlayArea area,
            VerticalPlayBounds bounds,
            PositionRegion spawn) {
        return editor().createMap(admin, id, templateId, area, bounds, spawn);
    }

    /**
     * Opening an existing map for editing is gated like creation.
     */
    public MapDraft edit(ServerPlayer admin, String id) {
        return editor().editMap(admin, id);
    }

    /**
     * Workspace lookups stay available outside the waiting state.
     */
    public MapEditorWorkspace workspace(String mapId) {
        return editor.workspace(mapId);
    }

    /**
     * reserveWorkspace and forgetIdleWorkspace work directly on workspace objects and are not
     * gated.
     */
    public MapEditorWorkspace reserveWorkspace(MapDefinition definition) {
        return editor.reserveWorkspace(definition);
    }

    public void forgetIdleWorkspace(MapEditorWorkspace workspace) {
        editor.forgetIdleWorkspace(workspace);
    }

    public MapEditorWorkspace workspace(UUID id) {
        return editor.workspace(id);
    }

    public MapEditorWorkspace workspaceFor(UUID administrator) {
        return editor.workspaceFor(administrator);
    }

    /**
     * Publishing changes and progress is not gated, so notifications still go out after the state
     * changes.
     */
    public void publishWorkspaceChanged(MapEditorWorkspace workspace) {
        editor.publishWorkspaceChanged(workspace);
    }

    public void publishProgress(MapEditorWorkspace workspace) {
        editor.publishProgress(workspace);
    }

    /**
     * Unguarded: the definition is already persisted when the acknowledgement arrives.
     */
    public void acknowledgeCheckpoint(
            UUID workspaceId,
            MapRepository.PersistedDefinition receipt,
            MapDraftState savedState,
            long worldRevision) {
        editor.acknowledgeCheckpoint(workspaceId, receipt, savedState, worldRevision);
    }

    /**
     * Unlike acknowledgeCheckpoint, committing by workspace id is gated.
     */
    public void commitCheckpoint(
            UUID workspaceId,
            MapDefinition definition,
            boolean draft) {
        editor().commitCheckpoint(workspaceId, definition, draft);
    }

    /**
     * requireCanCreate and requireCanEdit are gated too, so a pre-check outside the waiting state
     * throws the same GameRuleException as the action itself.
     */
    public void requireCanCreate(ServerPlayer admin, String id) {
        editor().requireCanCreate(admin, id);
    }

    public void requireCanEdit(ServerPlayer admin, String id) {
        editor().requireCanEdit(admin, id);
    }

    public void save(ServerPlayer admin) {
        editor().save(admin);
    }

    /**
     * Yields a MapDefinition of the kind that commitSave and commitCheckpoint accept; each of
     * these calls checks the waiting state separately.
     */
    public MapDefinition prepareSave(ServerPlayer admin) {
        return editor().prepareSave(admin);
    }

    /**
     * Unguarded: the final draft checkpoint of dirty workspaces runs while the server is stopping.
     */
    public MapDefinition prepareDraftSave(ServerPlayer admin) {
        return editor.prepareDraftSave(admin);
    }

    /**
     * Passes true as the draft flag, while commitCheckpoint(admin, definition) uses the
     * two-argument editor call.
     */
    public void commitDraftCheckpoint(
            ServerPlayer admin,
            MapDefinition definition) {
        editor().commitCheckpoint(admin, definition, true);
    }

    public void commitSave(ServerPlayer admin, MapDefinition definition) {
        editor().commitSave(admin, definition);
    }

    public void commitCheckpoint(
            ServerPlayer admin,
            MapDefinition definition) {
        editor().commitCheckpoint(admin, definition);
    }

    /**
     * Cancelling is gated, so outside the waiting state it throws GameRuleException before the
     * editor runs.
     */
    public void cancel(ServerPlayer admin) {
        editor().cancel(admin);
    }

    /**
     * These setters pass just the admin and a radius; this class does no bounds check on the
     * radius.
     */
    public void setDaySpawn(ServerPlayer admin, double radius) {
        editor().setDaySpawn(admin, radius);
    }

    public void setMeetingArea(ServerPlayer admin, double radius) {
        editor().setMeetingArea(admin, radius);
    }

    public void setDisplayName(ServerPlayer admin, String name) {
        editor().setDisplayName(admin, name);
    }

    public void setGameDefaults(ServerPlayer admin, GameConfig value) {
        editor().setGameDefaults(admin, value);
    }

    public void setMapRadius(ServerPlayer admin, double radius) {
        editor().setMapRadius(admin, radius);
    }

    public void setPlayAreaCenter(ServerPlayer admin) {
        editor().setPlayAreaCenter(admin);
    }

    /**
     * Passes the editor's int result through unchanged.
     */
    public int addSlot(ServerPlayer admin) {
        return editor().addSlot(admin);
    }

    /**
     * Slot indexes pass through unchecked by this class.
     */
    public void removeSlot(ServerPlayer admin, int index) {
        editor().removeSlot(admin, index);
    }

    public void moveSlot(ServerPlayer admin, int from, int to) {
        editor().moveSlot(admin, from, to);
    }

    public void setSlotHouse(ServerPlayer admin, int index, double radius) {
        editor().setSlotHouse(admin, index, radius);
    }

    public void clearSlotHouse(ServerPlayer admin, int index) {
        editor().clearSlotHouse(admin, index);
    }

    public void setSlotSeat(ServerPlayer admin, int index, double radius) {
        editor().setSlotSeat(admin, index, radius);
    }

    public void clearSlotSeat(ServerPlayer admin, int index) {
        editor().clearSlotSeat(admin, index);
    }

    /**
     * Undo and redo are gated like any other edit.
     */
    public void undo(ServerPlayer admin) {
        editor().undo(admin);
    }

    public void redo(ServerPlayer admin) {
        editor().redo(admin);
    }

    public void addExecutionPosition(ServerPlayer admin, double radius) {
        editor().addExecutionPosition(admin, radius);
    }

    public void clearExecutionPositions(ServerPlayer admin) {
        editor().clearExecutionPositions(admin);
    }

    public void setExecutionPosition(
            ServerPlayer admin,
            int index,
            double radius) {
        editor().setExecutionPosition(admin, index, radius);
    }

    public void removeExecutionPosition(ServerPlayer admin, int index) {
        editor().removeExecutionPosition(admin, index);
    }

    public void insertSlot(ServerPlayer admin, int index) {
        editor().insertSlot(admin, index);
    }

    public void swapSlots(ServerPlayer admin, int first, int second) {
        editor().swapSlots(admin, first, second);
    }

    public void resize(
            ServerPlayer admin,
            EditorTarget target,
            double radius) {
        editor().resize(admin, target, radius);
    }

    public void rotate(
            ServerPlayer admin,
            EditorTarget target,
            float yaw,
            float pitch) {
        editor().rotate(admin, target, yaw, pitch);
    }

    public void moveMarker(ServerPlayer admin, EditorTarget target) {
        editor().moveMarker(admin, target);
    }

    /**
     * gotoMarker goes through the same waiting check as the edits.
     */
    public void gotoMarker(ServerPlayer admin, EditorTarget target) {
        editor().gotoMarker(admin, target);
    }

    /**
     * Forwards sessionId and observedRevision without checking them itself.
     */
    public void applyAction(
            ServerPlayer admin,
            UUID sessionId,
            long observedRevision,
            MapEditorAction action) {
        editor().applyAction(admin, sessionId, observedRevision, action);
    }

    public void setVerticalTolerance(
            ServerPlayer admin,
            EditorTarget target,
            double tolerance) {
        editor().setVerticalTolerance(admin, target, tolerance);
    }

    /**
     * World validation refresh and brush ticks run whatever the waiting state.
     */
    public void refreshWorldValidation() {
        editor.refreshWorldValidation();
    }

    public void tickWorldBrush() {
        editor.tickWorldBrush();
    }

    /**
     * The same as findDraft; neither checks the waiting state.
     */
    public MapDraft draft(UUID administrator) {
        return findDraft(administrator);
    }

    public MapDraft findDraft(UUID administrator) {
        return editor.editing(administrator);
    }

    /**
     * hasActiveSession and status only read editor state, without the waiting check.
     */
    public boolean hasActiveSession(UUID administrator) {
        return editor.hasActiveSession(administrator);
    }

    public MapEditorStatus status(UUID administrator) {
        return editor.status(administrator);
    }

    /**
     * Keeps the report's issue order and yields an empty list when the report has no issues; the
     * check is gated through validateDraftReport.
     */
    public List<String> validateDraft(ServerPlayer admin) {
        return validateDraftReport(admin).issues().stream()
                .map(issue -> issue.diagnostic())
                .toList();
    }

    public ValidationReport validateDraftReport(ServerPlayer admin) {
        return editor().validationReport(admin);
    }

    public void abandon(UUID administrator) {
        requireWaiting();
        editor().abandon(administrator);
    }

    /**
     * The same editor call as abandon but without the waiting check, so it works in any state.
     */
    public void abandonStaleSession(UUID administrator) {
        editor.abandon(administrator);
    }

    /**
     * Both aggregate session queries skip the waiting check.
     */
    public boolean hasActiveSessions() {
        return editor.hasActiveSessions();
    }

    /**
     * Looks up sessions by map id rather than by administrator.
     */
    public boolean hasActiveSessionFor(String mapId) {
        return editor.hasActiveSessionFor(mapId);
    }
}
