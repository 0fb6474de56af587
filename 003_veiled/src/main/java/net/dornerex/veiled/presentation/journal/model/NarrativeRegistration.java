/*
 * A subject whose registered identity differed from their actual one, with both stored as
 * formatted identity strings.
 */
package net.dornerex.veiled.presentation.journal.model;

import java.util.UUID;

public record NarrativeRegistration(UUID subject,
                                    String actualIdentity,
                                    String registeredIdentity) {
}
