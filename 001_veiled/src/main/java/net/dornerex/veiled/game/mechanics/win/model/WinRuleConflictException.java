/*
 * Raised when the top-priority claims name more than one team. It carries those claims as an
 * unmodifiable copy and lists them in the message.
 */
package net.dornerex.veiled.game.mechanics.win.model;

import java.util.List;

public final class WinRuleConflictException extends IllegalStateException {
    private final List<WinClaim> claims;

    public WinRuleConflictException(final List<WinClaim> claims) {
        super("Conflicting Veiled win rules: " + claims);
        this.claims = List.copyOf(claims);
    }

    public List<WinClaim> claims() {
        return claims;
    }
}
