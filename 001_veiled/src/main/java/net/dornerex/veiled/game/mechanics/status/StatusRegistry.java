/*
 * Exposes the core status definitions as constants of this class, each the same instance
 * CoreStatuses holds.
 */
package net.dornerex.veiled.game.mechanics.status;

import net.dornerex.veiled.game.content.core.CoreStatuses;

public final class StatusRegistry {
    public static final StatusDefinition POISONED = CoreStatuses.POISONED;
    public static final StatusDefinition WITCH_CURSE = CoreStatuses.WITCH_CURSE;
    public static final StatusDefinition VOTE_CURSE = CoreStatuses.VOTE_CURSE;
    public static final StatusDefinition ADVOCATE_PROTECTION = CoreStatuses.ADVOCATE_PROTECTION;
    public static final StatusDefinition AGITATOR_MARK = CoreStatuses.AGITATOR_MARK;

    /**
     * The body is empty; calling it loads this class, which runs the static field initialisers.
     */
    public static void initialize() {
    }
}
