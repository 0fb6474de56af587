/*
 * Predicate judging a submitted target within a validation context; the rules in `TargetRules`
 * implement it.
 */
package net.dornerex.veiled.game.ability;

@FunctionalInterface
public interface TargetRule {
    boolean valid(TargetValidationContext context, AbilityTarget target);
}
