/*
 * Holds the shared status definitions, each pairing an id and a translation key with an expiry and
 * a set of flags; all but the last two expire END_OF_DAY.
 */
package net.dornerex.veiled.game.core;

import java.util.Set;

import net.dornerex.veiled.game.status.StatusDefinition;
import net.dornerex.veiled.game.status.StatusExpiry;
import net.dornerex.veiled.game.status.StatusFlag;

/** Status definitions used by the bundled role catalogue. */
public final class CoreStatuses {
    private CoreStatuses() {
    }

    /**
     * This is the only definition that carries the POISONED flag.
     */
    public static final StatusDefinition POISONED = new StatusDefinition(
            "poisoned", "status.veiled.poisoned", StatusExpiry.END_OF_DAY,
            Set.of(StatusFlag.POISONED), true);

    public static final StatusDefinition WITCH_CURSE = new StatusDefinition(
            "witch_curse", "status.veiled.witch_curse", StatusExpiry.END_OF_DAY,
            Set.of(), true);

    public static final StatusDefinition VOTE_CURSE = new StatusDefinition(
            "vote_curse", "status.veiled.vote_curse", StatusExpiry.END_OF_DAY,
            Set.of(), true);

    /**
     * This and the next three use the four-argument constructor, leaving the trailing boolean to
     * whatever that constructor supplies.
     */
    public static final StatusDefinition ADVOCATE_PROTECTION = new StatusDefinition(
            "advocate_protection", "status.veiled.advocate_protection", StatusExpiry.END_OF_DAY,
            Set.of());

    public static final StatusDefinition AGITATOR_MARK = new StatusDefinition(
            "agitator_mark", "status.veiled.agitator_mark", StatusExpiry.END_OF_DAY,
            Set.of());

    public static final StatusDefinition PARDONER_PROTECTION = new StatusDefinition(
            "pardoner_protection", "status.veiled.pardoner_protection", StatusExpiry.END_OF_DAY,
            Set.of());

    public static final StatusDefinition FEARMONGER_MARK = new StatusDefinition(
            "fearmonger_mark", "status.veiled.fearmonger_mark", StatusExpiry.END_OF_DAY,
            Set.of());

    /**
     * Unlike the day-scoped statuses above, this one has PERMANENT expiry and carries
     * DUD_ABILITIES.
     */
    public static final StatusDefinition DEVOURED = new StatusDefinition(
            "devoured", "status.veiled.devoured", StatusExpiry.PERMANENT,
            Set.of(StatusFlag.DUD_ABILITIES), false);

    /**
     * Also PERMANENT, but with no flags and the trailing boolean set to true.
     */
    public static final StatusDefinition PLAGUE_INFECTED = new StatusDefinition(
            "plague_infected", "status.veiled.plague_infected", StatusExpiry.PERMANENT,
            Set.of(), true);
}
