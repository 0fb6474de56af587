/*
 * Immutable map document: a record holding the play area, vertical bounds, day spawn, meeting
 * area, player slots, execution positions, game defaults and a revision. Two shorter constructors
 * fill in missing pieces and chain into the canonical one. The canonical constructor turns null
 * lists into empty ones and stores unmodifiable copies.
 */
package net.dornerex.veiled.map;

import java.util.List;

import net.dornerex.veiled.config.GameConfig;

public record MapDefinition(
        int schemaVersion,
        String id,
        String displayName,
        String worldTemplateId,
        CircularPlayArea playArea,
        VerticalPlayBounds verticalBounds,
        PositionRegion daySpawn,
        List<PlayerSlot> playerSlots,
        List<PositionRegion> executionPositions,
        GameConfig gameDefaults,
        long revision,
        PositionRegion meetingArea) {

    /**
     * MapDraft.build always stamps this schema number, and MapDefinitionMigration treats any other
     * value as legacy.
     */
    public static final int CURRENT_SCHEMA = 5;

    public MapDefinition(int schemaVersion, String id, String displayName, String worldTemplateId,
            CircularPlayArea playArea, PositionRegion daySpawn, List<PlayerSlot> playerSlots,
            List<PositionRegion> executionPositions, GameConfig gameDefaults, long revision, PositionRegion meetingArea) {
        // Vertical bounds are derived from the given positions rather than taken as an argument.
        this(schemaVersion, id, displayName, worldTemplateId, playArea,
                VerticalPlayBounds.aroundPositions(daySpawn, meetingArea, playerSlots, executionPositions),
                daySpawn, playerSlots, executionPositions, gameDefaults, revision, meetingArea);
    }

    public MapDefinition(int schemaVersion, String id, String displayName, String worldTemplateId,
            CircularPlayArea playArea, PositionRegion daySpawn, List<PlayerSlot> playerSlots,
            List<PositionRegion> executionPositions, GameConfig gameDefaults, long revision) {
        // Passes null as the meeting area, so the derived bounds leave it out.
        this(schemaVersion, id, displayName, worldTemplateId, playArea, daySpawn, playerSlots,
                executionPositions, gameDefaults, revision, null);
    }

    public MapDefinition {
        // List.copyOf gives an unmodifiable copy and rejects null elements, so later changes to a
        // caller's list never reach the record.
        playerSlots = List.copyOf(playerSlots == null ? List.of() : playerSlots);
        executionPositions = List.copyOf(executionPositions == null ? List.of() : executionPositions);
    }

    /**
     * Counts every slot, including slots whose house or meeting seat is still unset.
     */
    public int capacity() {
        return playerSlots.size();
    }
}
