package net.dornerex.veiled.game.content.role.setup;

import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.roster.model.RoleRoster;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;

/**
 * Complete roster information for validating actual and apparent role setups.
 *
 * @param owner         role under validation
 * @param configuration selected role pool
 * @param roster        selected roles and counts
 * @param content       content catalogue
 * @param actualOwner   real owner while evaluating apparent claims
 */
public record RoleSetupConstraintContext(RoleDefinition owner, RosterConfiguration configuration, RoleRoster roster,
        ContentCatalog content, RoleDefinition actualOwner) {
    /**
     * Used when validating the real role, so the owner and the actual owner are the same
     * definition.
     */
    public RoleSetupConstraintContext(
            final RoleDefinition owner,
            final RosterConfiguration configuration,
            final RoleRoster roster,
            final ContentCatalog content
    ) {
        this(owner, configuration, roster, content, owner);
    }

    /**
     * @return the same selected roster evaluated as another role identity
     */
    public RoleSetupConstraintContext forApparent(final RoleDefinition apparent) {
        // Keeps actualOwner, so constraints checked under an apparent role still leave out the
        // real owner's own selected role.
        return new RoleSetupConstraintContext(apparent, configuration, roster, content, actualOwner);
    }
}
