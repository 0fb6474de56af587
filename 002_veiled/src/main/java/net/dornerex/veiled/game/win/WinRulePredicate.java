/*
 * The test a role-owned win or suppression rule runs against its context.
 */
package net.dornerex.veiled.game.win;

@FunctionalInterface
public interface WinRulePredicate {
	boolean matches(WinRuleContext context);
}
