/*
 * Provides static checks over role ids for choosing a role set. The POTENTIAL_MAN and GOON
 * families may each contribute at most one role, and good_twin and evil_twin must appear together.
 * expand widens a pool to whole families, partialValid and completeValid judge a list of
 * definitions, and requiredCompanions names a missing twin. publicRoleId and publicArchetype
 * present goon_burdener as goon and the goon family as NEUTRAL.
 */
package net.dornerex.veiled.game.content.role.definition;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Role families and paired roles used when validating a role selection. */
public final class RoleFamilies {
    public static final Set<String> POTENTIAL_MAN = Set.of(
            "potential_man_villager", "potential_man_burdener", "potential_man_accomplice");
    public static final Set<String> GOON = Set.of("goon", "goon_burdener");
    /**
     * Holds the twin pairing in both directions, so a lookup works from either side.
     */
    private static final Map<String, String> PAIRS = Map.of(
            "good_twin", "evil_twin", "evil_twin", "good_twin");

    private RoleFamilies() {}
    /** Public id of a role; goon_burdener is shown as goon. */
    public static String publicRoleId(String id) {
        // Null and every other id pass through unchanged.
        return "goon_burdener".equals(id) ? "goon" : id;
    }


    /** Goon family roles are presented as NEUTRAL. */
    public static RoleArchetype publicArchetype(String id, RoleArchetype actual) {
        // A null id yields the actual archetype instead of failing.
        return id != null && GOON.contains(id) ? RoleArchetype.NEUTRAL : actual;
    }

    /**
     * Returns a new mutable set and leaves pool untouched; for example {goon, x} becomes {goon,
     * goon_burdener, x}.
     */
    public static Set<String> expand(Set<String> pool) {
        HashSet<String> result = new HashSet<>(pool);
        if (!Collections.disjoint(pool, POTENTIAL_MAN)) result.addAll(POTENTIAL_MAN);
        if (!Collections.disjoint(pool, GOON)) result.addAll(GOON);
        return result;
    }

    /**
     * Counts list entries, not distinct ids, so goon with goon_burdener, or goon listed twice,
     * gives 2 and fails, while an empty list passes.
     */
    public static boolean partialValid(List<RoleDefinition> roles) {
        return List.of(POTENTIAL_MAN, GOON).stream()
                .allMatch(family -> roles.stream().filter(role -> family.contains(role.id())).count() <= 1);
    }

    /**
     * Since good == evil, a list with both twins or with neither passes, but one with only
     * good_twin fails.
     */
    public static boolean completeValid(List<RoleDefinition> roles) {
        boolean good = roles.stream().anyMatch(role -> role.id().equals("good_twin"));
        boolean evil = roles.stream().anyMatch(role -> role.id().equals("evil_twin"));
        return partialValid(roles) && good == evil;
    }

    /**
     * Selecting good_twin alone returns {evil_twin}, while selecting both twins returns an empty
     * unmodifiable set.
     */
    public static Set<String> requiredCompanions(List<RoleDefinition> roles) {
        Set<String> selected = roles.stream().map(RoleDefinition::id).collect(Collectors.toSet());
        return selected.stream().filter(PAIRS::containsKey).map(PAIRS::get)
                .filter(id -> !selected.contains(id)).collect(Collectors.toUnmodifiableSet());
    }
}
