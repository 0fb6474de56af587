/*
 * A player's actual identity and apparent identity, both as display strings.
 */
package net.dornerex.veiled.presentation.journal.model;

import java.util.UUID;

public record NarrativePlayerTruth(UUID player,
                                   String actualIdentity,
                                   String apparentIdentity) {
}
