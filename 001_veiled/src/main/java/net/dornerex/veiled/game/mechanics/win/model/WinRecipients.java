/*
 * Turns a rule's recipient into a concrete team, using the owning player's effective team from the
 * rule context.
 */
package net.dornerex.veiled.game.mechanics.win.model;

import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.mechanics.win.rules.WinRuleContext;

public final class WinRecipients {
    private WinRecipients() {
    }

    public static Team resolve(final WinRecipient recipient, final WinRuleContext context) {
        return switch (recipient) {
            case OWNER_TEAM -> context.owner().effectiveTeam();
            case GOOD -> Team.GOOD;
            case BAD -> Team.BAD;
            // GOOD and BAD swap. A NEUTRAL owner has no opposite, so an OPPOSING_TEAM rule on a
            // neutral owner aborts the whole evaluation.
            case OPPOSING_TEAM -> switch (context.owner().effectiveTeam()) {
                case GOOD -> Team.BAD;
                case BAD -> Team.GOOD;
                case NEUTRAL -> throw new IllegalStateException("Neutral role has no opposing team");
            };
        };
    }
}
