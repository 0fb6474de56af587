/*
 * Decides whether an admin role change may happen now, returning the first rejection found or
 * empty when allowed. Checks run in order: failed resolution, ended match, unsettled resolution,
 * then the phase gate.
 */
package net.dornerex.veiled.game.participant.admin;

import java.util.Optional;

import net.dornerex.veiled.game.mechanics.meeting.MeetingState;
import net.dornerex.veiled.game.mechanics.resolution.ResolutionStatus;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;

public final class AdminRoleBoundary {

    private AdminRoleBoundary() {
    }

    public static Optional<AdminResult> rejection(GameSession session) {
        if (session.resolution().status() == ResolutionStatus.FAILED)
            return Optional.of(AdminResult.rejected(AdminResult.Code.FAILED, "RESOLUTION_FAILED"));
        if (session.phase() == MatchPhase.GAME_END)
            return Optional.of(AdminResult.rejected(AdminResult.Code.UNAVAILABLE, "MATCH_ENDED"));
        if (!session.resolution().stable())
            return Optional.of(AdminResult.rejected(AdminResult.Code.LOCKED, "RESOLUTION_UNSETTLED"));
        // Allowed only on a free day or in a meeting's discussion state; && binds tighter than ||,
        // so the meeting-state check applies only to MEETING.
        boolean allowed = session.phase() == MatchPhase.FREE_DAY
                || session.phase() == MatchPhase.MEETING
                && session.meeting().state() == MeetingState.DISCUSSION;
        return allowed ? Optional.empty()
                : Optional.of(AdminResult.rejected(AdminResult.Code.LOCKED, "ROLE_CHANGE_BOUNDARY_REQUIRED"));
    }
}
