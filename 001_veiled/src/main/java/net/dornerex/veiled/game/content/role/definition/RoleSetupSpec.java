/*
 * Bundles a role's roster modifier, setup hook and setup constraints.
 */
package net.dornerex.veiled.game.content.role.definition;

import java.util.List;

import net.dornerex.veiled.game.content.role.roster.model.RosterModifier;
import net.dornerex.veiled.game.content.role.setup.RoleSetupConstraint;
import net.dornerex.veiled.game.content.role.setup.RoleSetupHook;
import net.dornerex.veiled.game.content.role.setup.RoleSetupHooks;

/** Roster and setup behaviour owned by a role. */
public record RoleSetupSpec(
        RosterModifier rosterModifier,
        RoleSetupHook hook,
        List<RoleSetupConstraint> constraints) {

    /**
     * A null hook becomes RoleSetupHooks.NONE, so readers need no null check; constraints become
     * an unmodifiable copy and must not be null.
     */
    public RoleSetupSpec {
        constraints = List.copyOf(constraints);
        if (hook == null) hook = RoleSetupHooks.NONE;
    }
}
