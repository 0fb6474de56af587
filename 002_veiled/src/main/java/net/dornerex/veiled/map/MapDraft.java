/*
 * Mutable editing copy of a map document, turned into an immutable MapDefinition by build. A draft
 * is made fresh, loaded from a definition with from, or copied under a new id with fork. Its id
 * and world template are fixed after that, while the other fields change through setters and
 * index-based slot and execution-position operations. snapshot and restore capture and reapply
 * every editable field as a MapDraftState, which MapEditorDocument uses for undo and redo.
 * Index-based operations report a bad index with IllegalArgumentException rather than the list's
 * own exception.
 */
package net.dornerex.veiled.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.dornerex.veiled.config.GameConfig;
import net.dornerex.veiled.config.GameConfigs;

public final class MapDraft {
    private final String id;
    private String displayName;
    private String worldTemplateId;
    private CircularPlayArea playArea;
    /**
     * Default vertical bounds, used until a constructor, from, fork or setVerticalBounds replaces
     * them.
     */
    private VerticalPlayBounds verticalBounds = new VerticalPlayBounds(-10, 10);
    private GameConfig gameDefaults;
    private PositionRegion daySpawn;
    private PositionRegion meetingArea;
    /**
     * The draft owns both lists. The getters hand out copies, so callers change them only through
     * the methods below.
     */
    private final List<PlayerSlot> playerSlots = new ArrayList<>();
    private final List<PositionRegion> executionPositions = new ArrayList<>();

    public MapDraft(String id, String displayName, String worldTemplateId, CircularPlayArea playArea) {
        // Uses the standard game configuration; the day spawn and meeting area start as null.
        this(id, displayName, worldTemplateId, playArea, GameConfigs.standard());
    }

    /**
     * Creates a draft whose vertical bounds initially surround the given day spawn.
     */
    public MapDraft(String id, String displayName, String worldTemplateId, CircularPlayArea playArea,
                    PositionRegion daySpawn) {
        // Chains to the private constructor first, then overrides the default bounds.
        this(id, displayName, worldTemplateId, playArea, GameConfigs.standard());
        this.daySpawn = daySpawn;
        // The bounds come from the day spawn alone, with no meeting area, slots or execution
        // positions.
        this.verticalBounds = VerticalPlayBounds.aroundPositions(daySpawn, null, List.of(), List.of());
    }

    private MapDraft(String id, String displayName, String worldTemplateId, CircularPlayArea playArea, GameConfig gameDefaults) {
        this.id = id;
        this.displayName = displayName;
        this.worldTemplateId = worldTemplateId;
        this.playArea = playArea;
        this.gameDefaults = gameDefaults;
    }

    /** Creates a mutable copy of the persisted document without changing its definition. */
    public static MapDraft from(MapDefinition map) {
        // Copies the stored vertical bounds as they are, without recomputing them from the
        // positions.
        MapDraft draft = new MapDraft(map.id(), map.displayName(), map.worldTemplateId(), map.playArea(),
                map.gameDefaults());
        draft.daySpawn = map.daySpawn();
        draft.verticalBounds = map.verticalBounds();
        draft.meetingArea = map.meetingArea();
        draft.playerSlots.addAll(map.playerSlots());
        draft.executionPositions.addAll(map.executionPositions());
        return draft;
    }

    /** Copies the source document into a new identity, leaving the source independently editable. */
    public static MapDraft fork(String newId, MapDefinition source) {
        // newId is used both as the id and as the world template id, so the source's template
        // reference is not carried over.
        MapDraft draft = new MapDraft(newId, source.displayName(), newId, source.playArea(), source.gameDefaults());
        draft.daySpawn = source.daySpawn();
        draft.verticalBounds = source.verticalBounds();
        draft.meetingArea = source.meetingArea();
        draft.playerSlots.addAll(source.playerSlots());
        draft.executionPositions.addAll(source.executionPositions());
        return draft;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public String worldTemplateId() {
        return worldTemplateId;
    }

    public CircularPlayArea playArea() {
        return playArea;
    }

    public VerticalPlayBounds verticalBounds() {
        return verticalBounds;
    }

    public void setVerticalBounds(VerticalPlayBounds value) {
        // Unlike the other setters, this one rejects null.
        verticalBounds = Objects.requireNonNull(value);
    }

    /** Expands the vertical bounds to include the region's Y. */
    public void expandVerticalBoundsFor(PositionRegion region) {
        // A null region leaves the bounds unchanged.
        if (region != null) verticalBounds = verticalBounds.expandedTo(region.y());
    }

    public GameConfig gameDefaults() {
        return gameDefaults;
    }

    public void setGameDefaults(GameConfig value) {
        gameDefaults = value;
    }

    public PositionRegion daySpawn() {
        return daySpawn;
    }

    public PositionRegion meetingArea() {
        return meetingArea;
    }

    public List<PlayerSlot> playerSlots() {
        // Returns an unmodifiable copy, so callers cannot reach the draft's own list.
        return List.copyOf(playerSlots);
    }

    public List<PositionRegion> executionPositions() {
        return List.copyOf(executionPositions);
    }

    /** Captures every undoable document field, not only geometry or slots. */
    public MapDraftState snapshot() {
        // MapDraftState copies both lists, so a snapshot does not change when the draft is edited
        // later. The id and world template are left out because they never change.
        return new MapDraftState(displayName, playArea, verticalBounds, daySpawn, playerSlots, executionPositions,
                gameDefaults, meetingArea);
    }

    /**
     * The lists are cleared and refilled in place because the fields are final. The id and world
     * template are not touched.
     */
    public void restore(MapDraftState state) {
        displayName = state.displayName();
        playArea = state.playArea();
        verticalBounds = state.verticalBounds();
        daySpawn = state.daySpawn();
        meetingArea = state.meetingArea();
        gameDefaults = state.gameDefaults();
        playerSlots.clear();
        playerSlots.addAll(state.playerSlots());
        executionPositions.clear();
        executionPositions.addAll(state.executionPositions());
    }

    public void setDisplayName(String value) {
        this.displayName = value;
    }

    public void setPlayArea(CircularPlayArea value) {
        this.playArea = value;
    }

    public void setDaySpawn(PositionRegion value) {
        this.daySpawn = value;
    }

    public void setMeetingArea(PositionRegion value) {
        this.meetingArea = value;
    }

    /**
     * A new slot has neither a house nor a meeting seat.
     */
    public void addPlayerSlot() {
        playerSlots.add(new PlayerSlot(null, null));
    }

    public void insertPlayerSlot(int index) {
        // Unlike requireIndex, this check allows an index equal to the size, which appends at the
        // end.
        if (index < 0 || index > playerSlots.size()) throw new IllegalArgumentException("Slot index out of range: " + index);
        playerSlots.add(index, new PlayerSlot(null, null));
    }

    public void swapPlayerSlots(int first, int second) {
        // Both indexes are checked before the swap. requireIndex returns its argument, so it can
        // be used inline.
        Collections.swap(playerSlots, requireIndex(playerSlots, first), requireIndex(playerSlots, second));
    }

    public void removePlayerSlot(int index) {
        playerSlots.remove(requireIndex(playerSlots, index));
    }

    public void setSlotHouse(int index, PositionRegion value) {
        PlayerSlot old = playerSlots.get(requireIndex(playerSlots, index));
        // PlayerSlot is replaced rather than modified, keeping the meeting seat from the old slot.
        playerSlots.set(index, new PlayerSlot(value, old.meetingSeat()));
    }

    public void setSlotMeetingSeat(int index, PositionRegion value) {
        PlayerSlot old = playerSlots.get(requireIndex(playerSlots, index));
        playerSlots.set(index, new PlayerSlot(old.house(), value));
    }

    public void moveSlot(int from, int to) {
        requireIndex(playerSlots, from);
        // to is checked against the size before the removal. With slots [a, b, c], moveSlot(0, 2)
        // gives [b, c, a], and to = 3 is rejected.
        if (to < 0 || to >= playerSlots.size()) throw new IllegalArgumentException("Slot index out of range: " + to);
        PlayerSlot value = playerSlots.remove(from);
        playerSlots.add(to, value);
    }

    public void addExecutionPosition(PositionRegion value) {
        executionPositions.add(value);
    }

    public void setExecutionPosition(int index, PositionRegion value) {
        executionPositions.set(requireIndex(executionPositions, index), value);
    }

    public void removeExecutionPosition(int index) {
        executionPositions.remove(requireIndex(executionPositions, index));
    }

    public void clearExecutionPositions() {
        executionPositions.clear();
    }

    /**
     * Shared range check. Its message says "Position" even when it checks slot indexes.
     */
    private static int requireIndex(List<?> values, int index) {
        if (index < 0 || index >= values.size()) throw new IllegalArgumentException("Position index out of range: " + index);
        return index;
    }

    public MapDefinition build(long revision) {
        // The record copies the lists, so later draft edits do not change the built definition.
        return new MapDefinition(MapDefinition.CURRENT_SCHEMA, id, displayName, worldTemplateId, playArea,
                verticalBounds, daySpawn, playerSlots, executionPositions, gameDefaults, revision, meetingArea);
    }

    public MapDefinition build() {
        // Builds with revision 0.
        return build(0L);
    }
}
