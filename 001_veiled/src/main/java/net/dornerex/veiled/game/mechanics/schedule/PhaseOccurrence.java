/*
 * Coordinates that scheduling compares, built by factories for fixed segments and shifted forward
 * a round by nextDay.
 */
package net.dornerex.veiled.game.mechanics.schedule;

import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.session.state.MatchPhase;

/** Occurrence coordinate; the ordinal separates repeats of the same round, phase and segment. */
public record PhaseOccurrence(int round, MatchPhase phase, String segment, int ordinal) {
    public static PhaseOccurrence morning(int round) {
        return new PhaseOccurrence(round, MatchPhase.MORNING, "morning", 0);
    }

    public static PhaseOccurrence lethal(int round) {
        return new PhaseOccurrence(round, MatchPhase.NIGHT_RESOLUTION, "lethal", 0);
    }

    /**
     * PROTECTION_AND_LETHAL maps to the same lethal coordinate that postponed night deaths use.
     * Other steps use the step name as their segment.
     */
    public static PhaseOccurrence nightStep(int round, ResolutionStep step) {
        return step == ResolutionStep.PROTECTION_AND_LETHAL ? lethal(round)
                : new PhaseOccurrence(round, MatchPhase.NIGHT_RESOLUTION, step.name(), 0);
    }

    public static PhaseOccurrence execution(int round) {
        return new PhaseOccurrence(round, MatchPhase.MEETING, "execution", 0);
    }

    /**
     * Keeps phase, segment and ordinal, so lethal(4).nextDay() equals lethal(5).
     */
    public PhaseOccurrence nextDay() {
        return new PhaseOccurrence(round + 1, phase, segment, ordinal);
    }
}
