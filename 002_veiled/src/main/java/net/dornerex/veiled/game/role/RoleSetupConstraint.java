package net.dornerex.veiled.game.role;

import java.util.Optional;

/** Setup-only requirement of a role; returns an error message when it is violated. */
@FunctionalInterface
public interface RoleSetupConstraint {
    /**
     * An empty result means the constraint holds for this context.
     */
    Optional<String> validate(RoleSetupConstraintContext context);

    /**
     * Whether the constraint can still be satisfied in the given context.
     * Defaults to true.
     */
    default boolean canComplete(RoleSetupConstraintContext context) {
        return true;
    }
}
