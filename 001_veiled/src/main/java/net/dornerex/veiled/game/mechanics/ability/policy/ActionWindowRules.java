/*
 * Decides from the session's current match phase whether a declarative ability window is open;
 * OPEN_DAY also checks the meeting's state. isDaytime classifies a window without looking at a
 * session.
 */
package net.dornerex.veiled.game.mechanics.ability.policy;

import net.dornerex.veiled.game.mechanics.meeting.MeetingState;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;

/** Canonical availability for declarative ability timing classes. */
public final class ActionWindowRules {
    private ActionWindowRules() {}

    public static boolean allows(GameSession session, ActionWindow window) {
        return switch (window) {
            case NONE -> false;
            case FREE_DAY -> session.phase() == MatchPhase.FREE_DAY;
            // Short-circuiting means session.meeting() is read only when the phase is MEETING, and
            // only its DISCUSSION state counts.
            case OPEN_DAY -> session.phase() == MatchPhase.FREE_DAY
                || (session.phase() == MatchPhase.MEETING && session.meeting().state() == MeetingState.DISCUSSION);
            case NIGHT -> session.phase() == MatchPhase.NIGHT_SELECTION;
            // Only these three phases are excluded, so NIGHT_SELECTION and a meeting in any state
            // both allow use.
            case ANY_TIME -> session.phase() != MatchPhase.STARTING
                && session.phase() != MatchPhase.GAME_END
                && session.phase() != MatchPhase.NIGHT_RESOLUTION;
        };
    }

    public static boolean isDaytime(ActionWindow window) {
        // ANY_TIME counts as daytime even though allows also admits it during NIGHT_SELECTION;
        // NONE and NIGHT do not count.
        return window == ActionWindow.FREE_DAY || window == ActionWindow.OPEN_DAY || window == ActionWindow.ANY_TIME;
    }
}
