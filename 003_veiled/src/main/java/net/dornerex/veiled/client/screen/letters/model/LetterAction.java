package net.dornerex.veiled.client.screen.letters.model;

import java.util.List;

import net.dornerex.veiled.game.knowledge.information.grimoire.GrimoireEntry;

/** An action attached to a span of letter text. */
public sealed interface LetterAction permits LetterAction.OpenRole,
        LetterAction.OpenTerm, LetterAction.OpenGrimoire {
    /** Opens a role by its id. */
    record OpenRole(String roleId) implements LetterAction {}

    /** Opens a term by its id. */
    record OpenTerm(String termId) implements LetterAction {}

    /** Opens the given grimoire entries. */
    record OpenGrimoire(List<GrimoireEntry> entries) implements LetterAction {
        public OpenGrimoire {
            // Entries are copied into an immutable list. A null list or a null entry throws.
            entries = List.copyOf(entries);
        }
    }
}
