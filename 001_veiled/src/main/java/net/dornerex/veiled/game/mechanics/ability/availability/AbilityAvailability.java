/*
 * Holds shared AbilityAvailabilityRule constants and a factory; each rule reads round, phase or
 * living players from the context's session and returns whether an ability may be offered.
 */
package net.dornerex.veiled.game.mechanics.ability.availability;

import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.MatchPhase;

public final class AbilityAvailability {
	private AbilityAvailability() { }
	public static final AbilityAvailabilityRule ALWAYS = context -> true;
	public static final AbilityAvailabilityRule NOT_FIRST_NIGHT = context -> context.session().round() > 0;
	/**
	 * Only odd rounds pass, e.g. rounds 1 and 3 but not 2; a negative round gives a negative
	 * remainder and fails.
	 */
	public static final AbilityAvailabilityRule EVERY_SECOND_NIGHT = context -> (context.session().round() % 2) == 1;
	public static final AbilityAvailabilityRule FIRST_DAY_ONLY = context -> context.session().round() == 1 && context.session().phase() == MatchPhase.FREE_DAY;
	/**
	 * Counts players whose alive() is true on every call, so the result follows deaths as they
	 * happen; an amount of 0 or less always passes.
	 */
	public static AbilityAvailabilityRule livingAtLeast(final int amount) { return context -> context.session().players().stream().filter(GamePlayer::alive).count() >= amount; }
}
