/*
 * Exposes five core status definitions as constants of this class.
 */
package net.dornerex.veiled.game.status;

import net.dornerex.veiled.game.core.CoreStatuses;

public final class StatusRegistry {
	/**
	 * Each constant holds the same instance as its CoreStatuses field, so comparisons through
	 * either name agree.
	 */
	public static final StatusDefinition POISONED = CoreStatuses.POISONED;
	public static final StatusDefinition WITCH_CURSE = CoreStatuses.WITCH_CURSE;
	public static final StatusDefinition VOTE_CURSE = CoreStatuses.VOTE_CURSE;
	public static final StatusDefinition ADVOCATE_PROTECTION = CoreStatuses.ADVOCATE_PROTECTION;
	public static final StatusDefinition AGITATOR_MARK = CoreStatuses.AGITATOR_MARK;

	public static void initialize() {
		// Calling this only forces the class and its constants to load.
	}
}
