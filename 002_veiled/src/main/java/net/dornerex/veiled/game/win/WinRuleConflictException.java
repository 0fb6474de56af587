/*
 * Thrown when the top-priority claims name more than one team. It keeps an unmodifiable copy of
 * those claims.
 */
package net.dornerex.veiled.game.win;

import java.util.List;

public final class WinRuleConflictException extends IllegalStateException {
	private final List<WinClaim> claims;

	public WinRuleConflictException(List<WinClaim> claims) {
		super("Conflicting Veiled win rules: " + claims);
		this.claims = List.copyOf(claims);
	}

	public List<WinClaim> claims() {
		return claims;
	}
}
