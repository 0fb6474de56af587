/*
 * Pairs a subject's actual identity with the one it registered as.
 */
package net.dornerex.veiled.game.information.registration;

import java.util.UUID;

public record RegistrationResolution(
        UUID subject,
        RegistrationIdentity actualIdentity,
        RegistrationIdentity registeredIdentity,
        String sourceRoleId) {
    /**
     * This is true if the role id, team or archetype differs.
     */
    public boolean changed() { return !actualIdentity.equals(registeredIdentity); }
}
