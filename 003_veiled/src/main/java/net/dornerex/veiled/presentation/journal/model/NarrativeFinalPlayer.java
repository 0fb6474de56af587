/*
 * State of one player at the end of the match: whether they are alive, and their identity as a
 * display string.
 */
package net.dornerex.veiled.presentation.journal.model;

import java.util.UUID;

public record NarrativeFinalPlayer(UUID player,
                                   boolean alive,
                                   String identity) {
}
