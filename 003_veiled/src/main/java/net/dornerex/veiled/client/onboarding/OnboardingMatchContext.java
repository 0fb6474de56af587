package net.dornerex.veiled.client.onboarding;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.client.onboarding.model.OnboardingScope;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;

/**
 * Onboarding's view of the participant's current match: who watches which match under which
 * connection, and what happened in it that the clips react to. A new identity gets a new instance.
 */
final class OnboardingMatchContext {
    ClientRoomSession.Token connection;
    UUID roomEpoch;
    UUID match;
    UUID viewer;
    /** Own role as "id:team", or null before the first role. */
    String role;
    boolean ended;
    boolean identityChanged;
    boolean nightCompleted;
    boolean revived;
    /** Target topic being presented, retired once its ability no longer waits for a selection. */
    TargetOccurrence activeTarget;
    OnboardingExposureStore.DocumentExposure activeDocument;
    final Set<TargetOccurrence> retiredTargets = new HashSet<>();

    record TargetOccurrence(UUID handle, int round, String topic) {
    }

    /** Both night phases count, selection and resolution. */
    static boolean isNight(PlayerGameView view) {
        return view.phase() == MatchPhase.NIGHT_SELECTION || view.phase() == MatchPhase.NIGHT_RESOLUTION;
    }

    /** Null until the context belongs to a match. */
    OnboardingScope.Participant scope() {
        return match == null ? null : new OnboardingScope.Participant(connection, roomEpoch, match, viewer);
    }
}
