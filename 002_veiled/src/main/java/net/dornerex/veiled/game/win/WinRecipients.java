package net.dornerex.veiled.game.win;

import net.dornerex.veiled.game.role.Team;

/** Resolves a declarative recipient to a concrete team for the rule's owning role. */
public final class WinRecipients {
	private WinRecipients() {}

	public static Team resolve(WinRecipient recipient, WinRuleContext context) {
		return switch (recipient) {
			case OWNER_TEAM -> context.role().team();
			case OPPOSING_TEAM -> switch (context.role().team()) {
				case GOOD -> Team.BAD;
				case BAD -> Team.GOOD;
				// OPPOSING_TEAM rules must belong to good or bad roles; here the exception aborts
				// the whole win evaluation.
				case NEUTRAL -> throw new IllegalStateException("Neutral role has no opposing team");
			};
			case GOOD -> Team.GOOD;
			case BAD -> Team.BAD;
		};
	}
}
