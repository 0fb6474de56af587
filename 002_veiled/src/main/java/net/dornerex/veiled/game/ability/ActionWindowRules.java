/*
 * Maps each action window to the match phases where it is open, and classifies the two daytime
 * windows.
 */
package net.dornerex.veiled.game.ability;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.meeting.MeetingState;

public final class ActionWindowRules {
    private ActionWindowRules() {}

    public static boolean allows(GameSession session, ActionWindow window) {
        return switch (window) {
            case NONE -> false;
            case FREE_DAY -> session.phase() == MatchPhase.FREE_DAY;
            // Open day also covers a meeting in its discussion state. `&&` binds tighter than
            // `||`, so the meeting state is read only during a meeting.
            case OPEN_DAY -> session.phase() == MatchPhase.FREE_DAY
                    || session.phase() == MatchPhase.MEETING
                    && session.meeting().state() == MeetingState.DISCUSSION;
            // Night actions are allowed only in the night-selection phase.
            case NIGHT -> session.phase() == MatchPhase.NIGHT_SELECTION;
        };
    }

    /**
     * Free day and open day count as daytime; NONE and NIGHT do not.
     */
    public static boolean isDaytime(ActionWindow window) {
        return window == ActionWindow.FREE_DAY || window == ActionWindow.OPEN_DAY;
    }
}
