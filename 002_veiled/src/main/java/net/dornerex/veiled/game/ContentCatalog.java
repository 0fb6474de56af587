/*
 * Holds role, ability and preset definitions keyed by id and turns a preset into a roster
 * configuration for a player count. fromRegistries builds the catalog from the three registries
 * and fails on any duplicate id. The lookups throw on an unknown id instead of returning null.
 * resolvePreset pairs the preset's counts for that player count with the set of role ids it may
 * draw from.
 */
package net.dornerex.veiled.game;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.dornerex.veiled.config.PresetMode;
import net.dornerex.veiled.config.PresetRegistry;
import net.dornerex.veiled.config.RosterPreset;
import net.dornerex.veiled.game.ability.AbilityDefinition;
import net.dornerex.veiled.game.ability.AbilityRegistry;
import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.role.RoleRegistry;
import net.dornerex.veiled.game.role.RosterConfiguration;

public record ContentCatalog(
        Map<String, RoleDefinition> roles,
        Map<String, AbilityDefinition> abilities,
        Map<String, RosterPreset> presets
) {
    /**
     * Each map is copied into an insertion-ordered map and wrapped read-only, so the catalog keeps
     * the given order and callers cannot change it.
     */
    public ContentCatalog {
        roles = Collections.unmodifiableMap(new LinkedHashMap<>(roles));
        abilities = Collections.unmodifiableMap(new LinkedHashMap<>(abilities));
        presets = Collections.unmodifiableMap(new LinkedHashMap<>(presets));
    }

    public static ContentCatalog fromRegistries() {
        // Each merge function throws, so two definitions that share an id stop the build instead
        // of one silently replacing the other.
        return new ContentCatalog(
                RoleRegistry.all().stream().collect(Collectors.toMap(
                        RoleDefinition::id, Function.identity(),
                        (first, second) -> { throw new IllegalArgumentException("Duplicate role"); },
                        LinkedHashMap::new)),
                AbilityRegistry.all().stream().collect(Collectors.toMap(
                        AbilityDefinition::id, Function.identity(),
                        (first, second) -> { throw new IllegalArgumentException("Duplicate ability"); },
                        LinkedHashMap::new)),
                PresetRegistry.all().stream().collect(Collectors.toMap(
                        RosterPreset::id, Function.identity(),
                        (first, second) -> { throw new IllegalArgumentException("Duplicate preset"); },
                        LinkedHashMap::new)));
    }

    public RoleDefinition role(String id) {
        var role = roles.get(id);
        if (role == null) throw new IllegalArgumentException("Unknown role " + id);
        return role;
    }

    public AbilityDefinition ability(String id) {
        var ability = abilities.get(id);
        if (ability == null) throw new IllegalArgumentException("Unknown ability " + id);
        return ability;
    }

    public RosterPreset preset(String id) {
        var preset = presets.get(id);
        if (preset == null) throw new IllegalArgumentException("Unknown preset " + id);
        return preset;
    }

    public Collection<RoleDefinition> allRoles() {
        // Returns a read-only view of the role values in insertion order.
        return roles.values();
    }

    public Set<String> possibleRoleIds(RosterPreset preset) {
        // Explicit presets use exactly their configured ids, with no stability filter.
        if (preset.mode() == PresetMode.EXPLICIT) return preset.configuredRoleIds();

        // Other modes take every role whose stability reaches the preset's minimum, but never less
        // than 3, sorted by id. For example, a minimum of 1 still requires 3, and a minimum of 5
        // requires 5.
        var result = roles.values().stream()
                .filter(role -> role.scores().stability()
                        >= Math.max(3, preset.minimumStability()))
                .map(RoleDefinition::id)
                .sorted()
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // Explicitly configured roles are always included, regardless of stability.
        result.addAll(preset.configuredRoleIds());
        return Collections.unmodifiableSet(result);
    }

    public RosterConfiguration resolvePreset(RosterPreset preset, int playerCount) {
        // Combines the preset's counts for this player count with its possible role ids.
        return new RosterConfiguration(preset.countsFor(playerCount), possibleRoleIds(preset));
    }

    public RosterConfiguration resolvePreset(String presetId, int playerCount) {
        return resolvePreset(preset(presetId), playerCount);
    }
}
