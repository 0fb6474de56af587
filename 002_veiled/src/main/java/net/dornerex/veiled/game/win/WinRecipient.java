package net.dornerex.veiled.game.win;

/** Relative recipients are resolved against the team of the rule's owning role. */
public enum WinRecipient {
	OWNER_TEAM,
	OPPOSING_TEAM,
	/**
	 * Absolute teams, independent of the owning role.
	 */
	GOOD,
	BAD
}
