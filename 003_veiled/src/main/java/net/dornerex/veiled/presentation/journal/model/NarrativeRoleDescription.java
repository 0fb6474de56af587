/*
 * A role's display identity and description text, together with the glossary terms it needs. The
 * terms are copied into an unmodifiable set that rejects nulls.
 */
package net.dornerex.veiled.presentation.journal.model;

import java.util.Set;

import net.dornerex.veiled.presentation.text.GameTerm;

public record NarrativeRoleDescription(String roleId,
                                       String identity,
                                       String description,
                                       Set<GameTerm> terminology) {
    public NarrativeRoleDescription {
        terminology = Set.copyOf(terminology);
    }
}
