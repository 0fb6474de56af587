/*
 * Immutable record pairing a game term with its display name and description.
 */
package net.dornerex.veiled.journal;

import net.dornerex.veiled.text.GameTerm;

public record NarrativeTermDefinition(
    GameTerm term,
    String name,
    String description
)
{
}
