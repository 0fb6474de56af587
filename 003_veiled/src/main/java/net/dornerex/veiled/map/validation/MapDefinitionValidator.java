/*
 * Checks a map definition's required fields and kind-specific rules, adding one ERROR issue for
 * each broken rule to a report instead of stopping at the first. Match maps need a meeting area,
 * at least one player slot with both house and seat, execution positions and valid game defaults.
 * Lobby maps must have none of those match parts. Cartography issues are appended unless the
 * caller passes false.
 */
package net.dornerex.veiled.map.validation;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.config.validation.GameConfigValidator;
import net.dornerex.veiled.map.cartography.validation.CartographyValidator;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.MapIds;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.map.model.position.PlayerSlot;

public final class MapDefinitionValidator {
    public ValidationReport validate(MapDefinition map) {
        return validate(map, true);
    }

    public ValidationReport validate(MapDefinition map, boolean includeCartography) {
        List<ValidationIssue> issues = new ArrayList<>();
        // A null map yields a single issue with an empty path, because no field can be inspected.
        if (map == null) return new ValidationReport(List.of(new ValidationIssue(IssueSeverity.ERROR, "map.missing","")));
        // Only schema version 9 is accepted.
        if (map.schemaVersion() != 9) error(issues, "map.schema.unsupported", "schemaVersion");
        if (!MapIds.valid(map.id())) error(issues, "map.id.invalid", "id");
        if (map.displayName() == null || map.displayName().isBlank()) error(issues, "map.name.missing", "displayName");
        if (map.worldTemplateId() == null || map.worldTemplateId().isBlank()) error(issues, "map.world.missing", "worldTemplateId");
        if (map.playArea() == null) error(issues, "map.play_area.missing", "playArea");
        if (map.verticalBounds() == null) error(issues, "map.vertical_bounds.missing", "verticalBounds");
        if (map.daySpawn() == null) error(issues, "map.spawn.day_missing", "daySpawn");
        if (map.kind() == MapKind.MATCH) {
            validateMatch(map, issues);
            // Invalid defaults are reported as a single issue, however many problems
            // GameConfigValidator finds.
            if (map.gameDefaults() == null) error(issues, "map.game_defaults.missing", "gameDefaults");
            else if (!GameConfigValidator.issues(map.gameDefaults()).isEmpty()) error(issues, "map.game_defaults.invalid", "gameDefaults");
        } else {
            // A lobby map is rejected if it carries any match-only data.
            if (map.meetingArea() != null) error(issues, "map.lobby.meeting_area", "meetingArea");
            if (!map.playerSlots().isEmpty()) error(issues, "map.lobby.slots", "playerSlots");
            if (!map.executionPositions().isEmpty()) error(issues, "map.lobby.executions", "executionPositions");
        }
        // Passing false skips cartography issues, and a null cartography adds none either way.
        if (includeCartography && map.cartography() != null) issues.addAll(new CartographyValidator().validate(map.cartography()).issues());
        return new ValidationReport(issues);
    }

    private static void validateMatch(MapDefinition map, List<ValidationIssue> issues) {
        if (map.meetingArea() == null) error(issues, "map.meeting_area.missing", "meetingArea");
        if (map.playerSlots().isEmpty()) error(issues, "map.slots.empty", "playerSlots");
        for (var index = 0; index < map.playerSlots().size(); index++) {
            PlayerSlot slot = map.playerSlots().get(index);
            // Paths use the list index, so the third slot's house is reported at
            // playerSlots[2].house.
            String path = "playerSlots[" + index + "]";
            // A null slot gets one issue, and its house and seat checks are skipped.
            if (slot == null) error(issues, "map.slot.missing", path);
            else {
                if (slot.house() == null) error(issues, "map.slot.house.missing", path + ".house");
                if (slot.meetingSeat() == null) error(issues, "map.slot.seat.missing", path + ".meetingSeat");
            }
        }
        if (map.executionPositions().isEmpty()) error(issues, "map.executions.empty", "executionPositions");
    }

    private static void error(List<ValidationIssue> issues, String code, String path) {
        issues.add(new ValidationIssue(IssueSeverity.ERROR, code, path));
    }
}
