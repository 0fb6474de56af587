/*
 * Accepts or rejects a target within a validation context.
 */
package net.dornerex.veiled.game.mechanics.ability.target;

@FunctionalInterface
public interface TargetRule {
    boolean valid(TargetValidationContext context, AbilityTarget target);
}
