/*
 * Provides reusable availability rules that gate an ability on the session's round, phase or
 * number of living players.
 */
package net.dornerex.veiled.game.ability;

import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.player.GamePlayer;

public final class AbilityAvailability {
    private AbilityAvailability() {}

    public static final AbilityAvailabilityRule ALWAYS = context -> true;
    public static final AbilityAvailabilityRule NOT_FIRST_NIGHT =
            context -> context.session().round() > 0;
    public static final AbilityAvailabilityRule EVERY_SECOND_NIGHT =
            context -> context.session().round() % 2 == 1;
    public static final AbilityAvailabilityRule FIRST_DAY_ONLY =
            context -> context.session().round() == 1
                    && context.session().phase() == MatchPhase.FREE_DAY;

    /**
     * Recounts alive players on each check, so the rule follows deaths; livingAtLeast(3) passes
     * with 3 of 5 alive and fails with 2.
     */
    public static AbilityAvailabilityRule livingAtLeast(int amount) {
        return context -> context.session().players().stream()
                .filter(GamePlayer::alive)
                .count() >= amount;
    }
}
