/*
 * Chooses the HUD phase label key. During a meeting the meeting sub-state picks the key; otherwise
 * the match phase does. text wraps the key under "hud.veiled.phase.".
 */
package net.dornerex.veiled.client.presentation;

import net.dornerex.veiled.game.mechanics.meeting.MeetingState;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.minecraft.network.chat.Component;

public final class MatchPhaseText {
    private MatchPhaseText() {}

    public static String key(MatchPhase phase, MeetingState meeting) {
        // In a meeting the meeting state must be non-null, since switching on null throws. Outside
        // a meeting it is ignored and may be null.
        if (phase == MatchPhase.MEETING) {
            return switch (meeting) {
                case POSITIONING -> "meeting_positioning";
                case DISCUSSION -> "discussion";
                case NOMINATION_PENDING -> "nomination";
                case RETURNING_TO_SEATS -> "returning_to_seats";
                case VOTING -> "voting";
                case EXECUTION_POSITIONING -> "execution_positioning";
                case EXECUTING -> "execution";
                case FINISHED -> "meeting_finished";
            };
        }
        return switch (phase) {
            // Starting shares the night label with both night sub-phases.
            case STARTING, NIGHT_SELECTION, NIGHT_RESOLUTION -> "night";
            case MORNING -> "morning";
            case FREE_DAY -> "free_day";
            case RETURN_HOME -> "return_home";
            case GAME_END -> "game_end";
            // Never reached, because meetings return earlier; this case keeps the switch
            // exhaustive without a default.
            case MEETING -> throw new IllegalStateException("Meeting handled above");
        };
    }

    public static Component text(MatchPhase phase, MeetingState meeting) {
        return Component.translatable("hud.veiled.phase." + key(phase, meeting));
    }
}
