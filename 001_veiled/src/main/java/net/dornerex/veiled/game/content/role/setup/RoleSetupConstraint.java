/*
 * Validates a roster context, returning a message when it fails; canComplete returns true unless
 * overridden.
 */
package net.dornerex.veiled.game.content.role.setup;

import java.util.Optional;

@FunctionalInterface
public interface RoleSetupConstraint {
    Optional<String> validate(RoleSetupConstraintContext context);

    default boolean canComplete(final RoleSetupConstraintContext context) {
        return true;
    }
}
