/*
 * A subject's true identity and the identity it registered as.
 */
package net.dornerex.veiled.journal;

import java.util.UUID;

public record NarrativeRegistration(
        UUID subject,
        String actualIdentity,
        String registeredIdentity
) {}
