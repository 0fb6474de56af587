/*
 * Produces validation reports for maps. validateDefinition merges the issues found by the
 * definition and geometry validators, and validateMatch adds the checks needed before a match can
 * start: a valid game config, enough player slots and an available world.
 */
package net.dornerex.veiled.map;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.config.GameConfig;
import net.dornerex.veiled.config.GameConfigValidator;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.map.validation.MapDefinitionValidator;
import net.dornerex.veiled.map.validation.MapGeometryValidator;
import net.dornerex.veiled.map.validation.ValidationIssue;
import net.dornerex.veiled.map.validation.ValidationReport;
import net.dornerex.veiled.world.WorldState;

public final class MapValidationService {
    private final MapDefinitionValidator definitions = new MapDefinitionValidator();
    private final MapGeometryValidator geometry = new MapGeometryValidator();

    public ValidationReport validateDefinition(MapDefinition map) {
        List<ValidationIssue> issues = new ArrayList<>(definitions.validate(map).issues());
        issues.addAll(geometry.validate(map).issues());
        return new ValidationReport(issues);
    }

    /**
     * For example, a map with 8 player slots checked for 10 players gets map.capacity.players. Any
     * world state other than AVAILABLE, including null, adds map.world.unavailable.
     */
    public ValidationReport validateMatch(MapDefinition map, int playerCount, GameConfig config,
            WorldState worldState) {
        List<ValidationIssue> issues = new ArrayList<>(validateDefinition(map).issues());
        // A null config and an invalid config are reported under different codes, both at the
        // gameConfig path.
        if (config == null) error(issues, "game.config.missing", "gameConfig");
        else if (!GameConfigValidator.issues(config).isEmpty()) {
            error(issues, "game.config.invalid", "gameConfig");
        }
        if (map != null && map.playerSlots().size() < playerCount) {
            error(issues, "map.capacity.players", "playerSlots");
        }
        if (worldState != WorldState.AVAILABLE) {
            error(issues, "map.world.unavailable", "worldTemplateId");
        }
        return new ValidationReport(issues);
    }

    private static void error(List<ValidationIssue> issues, String code, String path) {
        issues.add(new ValidationIssue(IssueSeverity.ERROR, code, path));
    }
}
