package net.dornerex.veiled.client.observer;

import net.dornerex.veiled.game.mechanics.meeting.MeetingState;
import net.dornerex.veiled.game.mechanics.resolution.PublicResolutionProgress;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicMatchView;

/// Decides which public facts are shown to observers.
public final class ObserverDisplayPolicy {
    private ObserverDisplayPolicy() {
    }

    /// Shows the phase countdown only when resolution progress is ready and time
    /// remains, except while a meeting is voting.
    ///
    /// @param view immutable public match view
    /// @return whether the phase countdown is shown
    public static boolean showPhaseCountdown(PublicMatchView view) {
        // A negative tick count means no countdown. view.meeting() is read only in the meeting
        // phase, and voting hides the phase timer.
        return view.progress().state() == PublicResolutionProgress.State.READY
                && view.ticksRemaining() >= 0L
                && (view.phase() != MatchPhase.MEETING
                || view.meeting().state() != MeetingState.VOTING);
    }
}
