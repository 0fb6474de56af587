/*
 * Maps a match phase, and during a meeting the meeting state, to a HUD translation key suffix and
 * its translated text.
 */
package net.dornerex.veiled.client;

import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.meeting.MeetingState;
import net.minecraft.network.chat.Component;

public final class MatchPhaseText {
    private MatchPhaseText() {
    }

    public static String key(MatchPhase phase, MeetingState meeting) {
        return switch (phase) {
            // Starting and both night phases share the night label, so the HUD shows no difference
            // between them.
            case STARTING, NIGHT_SELECTION, NIGHT_RESOLUTION -> "night";
            case MORNING -> "morning";
            case FREE_DAY -> "free_day";
            case MEETING -> switch (meeting) {
                case POSITIONING -> "meeting_positioning";
                case DISCUSSION -> "discussion";
                case NOMINATION_PENDING -> "nomination";
                case VOTING -> "voting";
                case EXECUTION_POSITIONING -> "execution_positioning";
                case EXECUTING -> "execution";
                case RETURNING_TO_SEATS -> "returning_to_seats";
                case FINISHED -> "meeting_finished";
            };
            case RETURN_HOME -> "return_home";
            case GAME_END -> "game_end";
        };
    }

    /**
     * Adds the prefix to the key, so MEETING with VOTING becomes hud.veiled.phase.voting.
     */
    public static Component text(MatchPhase phase, MeetingState meeting) {
        return Component.translatable("hud.veiled.phase." + key(phase, meeting));
    }
}
