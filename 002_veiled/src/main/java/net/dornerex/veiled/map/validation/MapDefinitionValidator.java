/*
 * Checks that a map definition has its required fields and a sound structure, without looking at
 * geometry or the world. Every problem adds an ERROR issue with a code and the field path it
 * concerns. Checks keep running after a failure, so one report lists every problem found. A null
 * map instead returns a single map.missing issue with an empty path.
 */
package net.dornerex.veiled.map.validation;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.config.GameConfigValidator;
import net.dornerex.veiled.map.MapDefinition;
import net.dornerex.veiled.map.PlayerSlot;

public final class MapDefinitionValidator {
    public ValidationReport validate(MapDefinition map) {
        List<ValidationIssue> issues = new ArrayList<>();
        if (map == null) {
            return new ValidationReport(List.of(new ValidationIssue(IssueSeverity.ERROR, "map.missing", "")));
        }

        // Only schema version 5 is accepted. Any other number adds an error, but the remaining
        // checks still run.
        if (map.schemaVersion() != 5) {
            error(issues, "map.schema.unsupported", "schemaVersion");
        }
        // An id must be one or more lowercase letters, digits, underscores or hyphens. For
        // example, "town-1" passes and "Town-1" fails on the capital.
        if (map.id() == null || !map.id().matches("[a-z0-9_-]+")) {
            error(issues, "map.id.invalid", "id");
        }
        if (map.displayName() == null || map.displayName().isBlank()) {
            error(issues, "map.name.missing", "displayName");
        }
        if (map.worldTemplateId() == null || map.worldTemplateId().isBlank()) {
            error(issues, "map.world.missing", "worldTemplateId");
        }
        if (map.playArea() == null) {
            error(issues, "map.play_area.missing", "playArea");
        }
        if (map.verticalBounds() == null) {
            error(issues, "map.vertical_bounds.missing", "verticalBounds");
        }
        if (map.daySpawn() == null) {
            error(issues, "map.spawn.day_missing", "daySpawn");
        }
        if (map.meetingArea() == null) {
            error(issues, "map.meeting_area.missing", "meetingArea");
        }
        // playerSlots and executionPositions are read without null checks, so both lists must be
        // non-null. An empty list is one error.
        if (map.playerSlots().isEmpty()) {
            error(issues, "map.slots.empty", "playerSlots");
        }
        // Paths use zero-based indexes. For example, a missing seat on the third slot is reported
        // at playerSlots[2].meetingSeat, and a null slot gets only map.slot.missing.
        for (int index = 0; index < map.playerSlots().size(); index++) {
            PlayerSlot slot = map.playerSlots().get(index);
            String path = "playerSlots[" + index + "]";
            if (slot == null) {
                error(issues, "map.slot.missing", path);
                continue;
            }
            if (slot.house() == null) {
                error(issues, "map.slot.house.missing", path + ".house");
            }
            if (slot.meetingSeat() == null) {
                error(issues, "map.slot.seat.missing", path + ".meetingSeat");
            }
        }
        if (map.executionPositions().isEmpty()) {
            error(issues, "map.executions.empty", "executionPositions");
        }
        // Any number of nested config issues becomes a single map.game_defaults.invalid error;
        // GameConfigValidator's individual issues are not copied into the report.
        if (map.gameDefaults() == null) {
            error(issues, "map.game_defaults.missing", "gameDefaults");
        } else if (!GameConfigValidator.issues(map.gameDefaults()).isEmpty()) {
            error(issues, "map.game_defaults.invalid", "gameDefaults");
        }
        return new ValidationReport(issues);
    }

    /**
     * Every issue this class raises is an ERROR with no arguments.
     */
    private static void error(List<ValidationIssue> issues, String code, String path) {
        issues.add(new ValidationIssue(IssueSeverity.ERROR, code, path));
    }
}
