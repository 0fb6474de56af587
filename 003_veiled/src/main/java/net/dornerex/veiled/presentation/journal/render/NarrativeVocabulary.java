/*
 * Maps death causes and match phases to short English phrases for narrative text.
 */
package net.dornerex.veiled.presentation.journal.render;

import net.dornerex.veiled.game.mechanics.death.model.DeathCause;
import net.dornerex.veiled.game.session.state.MatchPhase;

public final class NarrativeVocabulary
{
    private NarrativeVocabulary() {}

    public static String deathCause(DeathCause cause)
    {
        // The switch covers every constant named here and has no default, so an enum value not
        // listed fails at runtime.
        return switch (cause) {
            case NIGHT_KILL -> "a night kill";
            case EXECUTION -> "execution";
            case ABILITY -> "an ability";
        };
    }

    public static String phase(MatchPhase phase)
    {
        return switch (phase) {
            case STARTING -> "setup";
            case MORNING -> "morning";
            case FREE_DAY -> "day";
            case MEETING -> "meeting";
            case RETURN_HOME -> "return home";
            // Both night phases share "night", so selection and resolution read as one period in
            // narration.
            case NIGHT_SELECTION, NIGHT_RESOLUTION -> "night";
            case GAME_END -> "game end";
        };
    }

}
