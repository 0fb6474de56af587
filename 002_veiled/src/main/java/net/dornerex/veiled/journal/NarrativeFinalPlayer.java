/*
 * A player's end-of-match role and alive state, keyed by player id.
 */
package net.dornerex.veiled.journal;

import java.util.UUID;

public record NarrativeFinalPlayer(UUID player, boolean alive, String identity) {}
