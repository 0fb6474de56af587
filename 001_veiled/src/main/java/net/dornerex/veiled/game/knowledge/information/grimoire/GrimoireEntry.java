/*
 * Normalises one player's grimoire entry on construction: goon-family roles are shown as role id
 * "goon" with a neutral archetype. Marks are deduplicated and put in a fixed order, and a null
 * marks list throws.
 */
package net.dornerex.veiled.game.knowledge.information.grimoire;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleFamilies;

public record GrimoireEntry(
        UUID player,
        String roleId,
        String team,
        String archetype,
        boolean alive,
        List<GrimoireMark> marks
) {

    public GrimoireEntry {
        if (RoleFamilies.GOON.contains(roleId)) {
            roleId = "goon";
            archetype = RoleArchetype.NEUTRAL.name();
        }
        // Sorting by mark type declaration order, then detail id with null as empty, gives equal
        // mark sets equal lists.
        marks = marks.stream()
                .distinct()
                .sorted(Comparator.comparing((GrimoireMark mark) -> mark.type().ordinal())
                        .thenComparing(mark -> Objects.toString(mark.detailId(), "")))
                .toList();
    }
}
