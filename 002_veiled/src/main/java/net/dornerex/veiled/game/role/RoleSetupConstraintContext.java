/*
 * Gives a setup constraint the role under check, the configuration, the drawn roster and the
 * content catalog. owner is the role whose rules are being checked, and actualOwner is the role
 * really drawn.
 */
package net.dornerex.veiled.game.role;

import net.dornerex.veiled.game.ContentCatalog;

public record RoleSetupConstraintContext(
        RoleDefinition owner,
        RosterConfiguration configuration,
        RoleRoster roster,
        ContentCatalog content,
        RoleDefinition actualOwner
) {
    public RoleSetupConstraintContext(
            RoleDefinition owner,
            RosterConfiguration configuration,
            RoleRoster roster,
            ContentCatalog content
    ) {
        // With no apparent role, both owners are the same definition.
        this(owner, configuration, roster, content, owner);
    }

    /**
     * Replaces only owner, so checks run for the apparent role still skip the real owner by
     * actualOwner.
     */
    public RoleSetupConstraintContext forApparent(RoleDefinition apparent) {
        return new RoleSetupConstraintContext(apparent, configuration, roster, content, actualOwner);
    }
}
