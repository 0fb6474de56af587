/*
 * Validates map definitions alone or for a specific match. Both entry points start from the
 * definition and geometry validators' issues and may add a warning when the configured execution
 * slots exceed the map's effective capacity. validateDefinition checks the map against its own
 * game defaults. validateMatch also checks the given game config, the player slot count and the
 * world state. A non-match map passed to validateMatch gets a single kind error and nothing else.
 */
package net.dornerex.veiled.map.publication;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.config.validation.GameConfigValidator;
import net.dornerex.veiled.infrastructure.world.WorldState;
import net.dornerex.veiled.map.model.MapCapacity;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.map.validation.MapDefinitionValidator;
import net.dornerex.veiled.map.validation.MapGeometryValidator;
import net.dornerex.veiled.map.validation.ValidationIssue;
import net.dornerex.veiled.map.validation.ValidationReport;

public final class MapValidationService {
    private final MapDefinitionValidator definitions = new MapDefinitionValidator();
    private final MapGeometryValidator geometry = new MapGeometryValidator();

    public ValidationReport validateDefinition(MapDefinition map) {
        // The one-argument form always includes cartography checks.
        return validateDefinition(map, true);
    }

    public ValidationReport validateDefinition(MapDefinition map, boolean includeCartography) {
        var issues = definitionIssues(map, includeCartography);
        // For a definition the warning is judged against the map's own gameDefaults, and the issue
        // path names that field.
        addExecutionCapacityWarning(issues, map, map == null ? null : map.gameDefaults(),
                "gameDefaults.configuredExecutionSlots");
        return new ValidationReport(issues);
    }

    /**
     * The issues are returned in a mutable list so both entry points can append warnings and
     * errors to it.
     */
    private List<ValidationIssue> definitionIssues(MapDefinition map, boolean includeCartography) {
        var issues = new ArrayList<ValidationIssue>(
                definitions.validate(map, includeCartography).issues());
        issues.addAll(geometry.validate(map).issues());
        return issues;
    }

    private static void addExecutionCapacityWarning(List<ValidationIssue> issues, MapDefinition map,
            GameConfig config, String path) {
        // The warning applies only to a match map with a config that passes GameConfigValidator
        // and at least one execution position; an invalid config is reported as its own error
        // instead.
        if (map == null || map.kind() != MapKind.MATCH || config == null
                || !GameConfigValidator.issues(config).isEmpty() || map.executionPositions().isEmpty()) return;
        int effective = MapCapacity.executionSlots(map, config);
        // Example: with 5 configured slots and an effective count of 3, the warning's arguments
        // are "5", the number of execution positions, and "3".
        if (config.configuredExecutionSlots() > effective) {
            issues.add(new ValidationIssue(IssueSeverity.WARNING,
                    "map.capacity.execution_clamped", path, List.of(
                    Integer.toString(config.configuredExecutionSlots()),
                    Integer.toString(map.executionPositions().size()),
                    Integer.toString(effective))));
        }
    }

    public ValidationReport validateMatch(MapDefinition map, int playerCount, GameConfig config, WorldState worldState) {
        // A non-match map stops here with only the kind error; no other checks run.
        if (map != null && map.kind() != MapKind.MATCH) {
            return new ValidationReport(List.of(new ValidationIssue(IssueSeverity.ERROR,
                    "map.kind.match_required", "kind")));
        }
        var issues = definitionIssues(map, true);
        addExecutionCapacityWarning(issues, map, config, "configuredExecutionSlots");
        if (config == null) error(issues, "game.config.missing", "gameConfig");
        else if (!GameConfigValidator.issues(config).isEmpty()) error(issues, "game.config.invalid", "gameConfig");
        // A player count above the map's slot count is an error; with a null map this check is
        // skipped.
        if (map != null && map.playerSlots().size() < playerCount) error(issues, "map.capacity.players", "playerSlots");
        // Any state other than AVAILABLE, including null, is an error.
        if (worldState != WorldState.AVAILABLE) error(issues, "map.world.unavailable", "worldTemplateId");
        return new ValidationReport(issues);
    }

    private static void error(List<ValidationIssue> issues, String code, String path) {
        issues.add(new ValidationIssue(IssueSeverity.ERROR, code, path));
    }
}
