/*
 * A player's starting actual role and the role they appeared as.
 */
package net.dornerex.veiled.journal;

import java.util.UUID;

public record NarrativePlayerTruth(UUID player, String actualIdentity, String apparentIdentity) {}
