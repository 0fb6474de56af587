/*
 * Gives the narrator's English wording for death causes and match phases.
 */
package net.dornerex.veiled.journal;

import net.dornerex.veiled.game.DeathCause;
import net.dornerex.veiled.game.MatchPhase;

public final class NarrativeVocabulary
{
    private NarrativeVocabulary()
    {
    }

    /**
     * Switch expressions without a default must cover every constant, so a new constant in either
     * enum fails compilation until a phrase is added here.
     */
    public static String deathCause(DeathCause cause)
    {
        return switch (cause)
        {
            case NIGHT_KILL -> "a night kill";
            case EXECUTION -> "execution";
            case ABILITY -> "an ability";
        };
    }

    public static String phase(MatchPhase phase)
    {
        return switch (phase)
        {
            case STARTING -> "setup";
            case MORNING -> "morning";
            case FREE_DAY -> "day";
            case MEETING -> "meeting";
            case RETURN_HOME -> "return home";
            // Both night sub-phases read as "night", so the narration does not separate selection
            // from resolution.
            case NIGHT_SELECTION, NIGHT_RESOLUTION -> "night";
            case GAME_END -> "game end";
        };
    }
}
