/*
 * Condition that a role win or suppression rule tests against its owner's context.
 */
package net.dornerex.veiled.game.mechanics.win.rules;

@FunctionalInterface
public interface WinRulePredicate {
    boolean matches(WinRuleContext context);
}
