/*
 * One player's row in a grimoire snapshot: role, team and archetype names, alive flag and marks.
 */
package net.dornerex.veiled.game.information;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record GrimoireEntry(
        UUID player,
        String roleId,
        String team,
        String archetype,
        boolean alive,
        List<GrimoireMark> marks) {
    /**
     * Marks are deduplicated and ordered by type ordinal, then by detailId with null treated as
     * empty. Equal mark sets therefore give equal entries whatever their input order.
     */
    public GrimoireEntry {
        marks = marks.stream()
                .distinct()
                .sorted(Comparator.comparing((GrimoireMark mark) -> mark.type().ordinal())
                        .thenComparing(mark -> Objects.toString(mark.detailId(), "")))
                .toList();
    }
}
