/*
 * Glossary entry that pairs a game term with its display name and description text.
 */
package net.dornerex.veiled.presentation.journal.model;

import net.dornerex.veiled.presentation.text.GameTerm;

public record NarrativeTermDefinition(GameTerm term,
                                      String name,
                                      String description) {
}
