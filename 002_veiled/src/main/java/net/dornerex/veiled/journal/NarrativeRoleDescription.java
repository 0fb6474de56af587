/*
 * Rendered role name and description for the dossier, with the related terms copied into an
 * unmodifiable set.
 */
package net.dornerex.veiled.journal;

import java.util.Set;

import net.dornerex.veiled.text.GameTerm;

public record NarrativeRoleDescription(
        String roleId,
        String identity,
        String description,
        Set<GameTerm> terminology
) {
    public NarrativeRoleDescription {
        terminology = Set.copyOf(terminology);
    }
}
