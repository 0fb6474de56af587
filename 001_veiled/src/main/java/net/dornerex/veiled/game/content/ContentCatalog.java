/*
 * Immutable index of roles, abilities and roster presets, plus the win, lethal and acquisition
 * declarations tied to them. It is built either from explicit maps or from the static registries.
 * The compact constructor copies every collection and validates the abilities and lethal
 * declarations, so a catalog cannot change after construction. Lookups throw on unknown ids rather
 * than return null, and possibleRoleIds with resolvePreset turn a preset and player count into a
 * RosterConfiguration.
 */
package net.dornerex.veiled.game.content;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.dornerex.veiled.config.presets.PresetMode;
import net.dornerex.veiled.config.presets.PresetRegistry;
import net.dornerex.veiled.config.presets.RosterPreset;
import net.dornerex.veiled.game.content.core.CorePublicLethalPolicies;
import net.dornerex.veiled.game.content.core.roles.policies.CoreAcquisitionPolicies;
import net.dornerex.veiled.game.content.core.rules.CoreWinBlockers;
import net.dornerex.veiled.game.content.core.rules.CoreWinEvidence;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.RoleRegistry;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;
import net.dornerex.veiled.game.content.role.transition.policy.AcquisitionDescriptor;
import net.dornerex.veiled.game.knowledge.information.publicmodel.LethalDeclaration;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityDefinition;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityDefinitionValidator;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityRegistry;
import net.dornerex.veiled.game.mechanics.win.evidence.WinEvidenceProvider;
import net.dornerex.veiled.game.mechanics.win.rules.MatchWinBlockerRule;

public record ContentCatalog(
        Map<String, RoleDefinition> roles,
        Map<String, AbilityDefinition> abilities,
        Map<String, RosterPreset> presets,
        List<MatchWinBlockerRule> winBlockers,
        Map<String, WinEvidenceProvider> winEvidence,
        Map<String, LethalDeclaration> publicLethalDeclarations,
        Map<String, AcquisitionDescriptor> acquisitionPolicies
) {
    /**
     * Each shorter constructor fills in empty collections, so catalogs built this way have no
     * lethal declarations or acquisition policies.
     */
    public ContentCatalog(Map<String, RoleDefinition> roles, Map<String, AbilityDefinition> abilities,
                          Map<String, RosterPreset> presets, List<MatchWinBlockerRule> winBlockers,
                          Map<String, WinEvidenceProvider> winEvidence) {
        this(roles, abilities, presets, winBlockers, winEvidence, Map.of(), Map.of());
    }

    public ContentCatalog(Map<String, RoleDefinition> roles, Map<String, AbilityDefinition> abilities,
                          Map<String, RosterPreset> presets) {
        this(roles, abilities, presets, List.of(), Map.of());
    }
    public ContentCatalog(Map<String, RoleDefinition> roles, Map<String, AbilityDefinition> abilities,
                          Map<String, RosterPreset> presets, List<MatchWinBlockerRule> blockers) {
        this(roles, abilities, presets, blockers, Map.of());
    }

    /**
     * Copies every collection first, so later changes to the caller's maps never reach the
     * catalog. Map.copyOf and List.copyOf reject null entries. Roles, abilities and presets are
     * copied through LinkedHashMap, keeping their insertion order for allRoles and preset
     * iteration.
     */
    public ContentCatalog {
        winBlockers = List.copyOf(winBlockers);
        winEvidence = Map.copyOf(winEvidence);
        acquisitionPolicies = Map.copyOf(acquisitionPolicies);
        publicLethalDeclarations = Map.copyOf(publicLethalDeclarations);
        // Each lethal declaration must name an ability in this catalog. A declaration keyed by an
        // id missing from abilities rejects the whole catalog.
        for (String id : publicLethalDeclarations.keySet()) if (!abilities.containsKey(id)) throw new IllegalArgumentException("Unknown lethal policy ability " + id);
        roles = Collections.unmodifiableMap(new LinkedHashMap<>(roles));
        abilities = Collections.unmodifiableMap(new LinkedHashMap<>(abilities));
        // Every ability is validated during construction, so an invalid definition fails here
        // rather than at a later lookup.
        abilities.values().forEach(AbilityDefinitionValidator::validate);
        presets = Collections.unmodifiableMap(new LinkedHashMap<>(presets));
    }

    public static ContentCatalog fromRegistries() {
        // Each registry is collected in its own iteration order. The merge function throws on a
        // repeated id, so two entries sharing an id fail fast instead of one replacing the other.
        return new ContentCatalog(RoleRegistry.all().stream()
                .collect(Collectors.toMap(RoleDefinition::id, Function.identity(), (first, second) -> { throw new IllegalArgumentException("Duplicate role"); }, LinkedHashMap::new)),
                AbilityRegistry.all().stream()
                        .collect(Collectors.toMap(AbilityDefinition::id, Function.identity(), (first, second) -> { throw new IllegalArgumentException("Duplicate ability"); }, LinkedHashMap::new)),
                PresetRegistry.all().stream()
                        .collect(Collectors.toMap(RosterPreset::id, Function.identity(), (first, second) -> { throw new IllegalArgumentException("Duplicate preset"); }, LinkedHashMap::new)),
                CoreWinBlockers.declarations(), CoreWinEvidence.declarations(),
                CorePublicLethalPolicies.declarations(), CoreAcquisitionPolicies.declarations());
    }

    public RoleDefinition role(String id) {
        RoleDefinition role = roles.get(id);
        if (role == null) throw new IllegalArgumentException("Unknown role " + id);
        return role;
    }

    public AbilityDefinition ability(String id) {
        AbilityDefinition ability = abilities.get(id);
        if (ability == null) throw new IllegalArgumentException("Unknown ability " + id);
        return ability;
    }

    public RosterPreset preset(String id) {
        RosterPreset preset = presets.get(id);
        if (preset == null) throw new IllegalArgumentException("Unknown preset " + id);
        return preset;
    }

    /**
     * Read-only view of the roles in insertion order.
     */
    public Collection<RoleDefinition> allRoles() { return roles.values(); }

    public Set<String> possibleRoleIds(RosterPreset preset) {
        // Explicit presets use exactly their configured ids, with no stability filtering.
        if (preset.mode() == PresetMode.EXPLICIT) return preset.configuredRoleIds();
        // Otherwise every role whose stability reaches the preset minimum is taken, with a floor
        // of 3. A minimum of 1 still requires 3, while a minimum of 5 requires 5. The resulting
        // ids are sorted alphabetically.
        LinkedHashSet<String> result = roles.values().stream()
                .filter(role -> role.scores().stability() >= Math.max(3, preset.minimumStability()))
                .map(RoleDefinition::id).sorted()
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // Configured ids are appended after the sorted ones, even when they fall below the
        // stability threshold. An id already present keeps its earlier position.
        result.addAll(preset.configuredRoleIds());
        return Collections.unmodifiableSet(result);
    }

    public RosterConfiguration resolvePreset(RosterPreset preset, int playerCount) {
        // Counts come from the preset for this exact player count, and the possible ids from the
        // rules above.
        return new RosterConfiguration(preset.countsFor(playerCount), possibleRoleIds(preset));
    }

    public RosterConfiguration resolvePreset(String presetId, int playerCount) {
        // An unknown preset id throws before any resolution.
        return resolvePreset(preset(presetId), playerCount);
    }
}
