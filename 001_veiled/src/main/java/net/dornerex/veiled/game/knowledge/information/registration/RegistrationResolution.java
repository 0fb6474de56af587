/*
 * The outcome of one registration lookup, pairing a subject's actual identity with the identity it
 * registered as, along with any override in force and the query purpose.
 */
package net.dornerex.veiled.game.knowledge.information.registration;

import java.util.UUID;

public record RegistrationResolution(
        UUID subject,
        RegistrationIdentity actualIdentity,
        RegistrationIdentity registeredIdentity,
        String sourceRoleId,
        AppliedRegistrationOverride override,
        RegistrationPurpose purpose
) {
    /**
     * Shorthand for a lookup with no override and INFORMATION as its purpose.
     */
    public RegistrationResolution(
            UUID subject,
            RegistrationIdentity actualIdentity,
            RegistrationIdentity registeredIdentity,
            String sourceRoleId
    ) {
        this(
                subject,
                actualIdentity,
                registeredIdentity,
                sourceRoleId,
                null,
                RegistrationPurpose.INFORMATION
        );
    }

    /**
     * True when the role id, team or archetype differs.
     */
    public boolean changed() {
        return !actualIdentity.equals(registeredIdentity);
    }
}
