/*
 * Presentation side of a match: sealing history, starting and ending the match, revealing life
 * states, meeting visuals and title splashes to one or all participants. Optional parts default to
 * no-ops, false or null, so callers must handle a null final history or match-end plan. Notices
 * are shown through the splash methods using only their keys and argument.
 */
package net.dornerex.veiled.game.session.contract;

import java.util.UUID;

import net.dornerex.veiled.game.history.output.DetachedHistoryWork;
import net.dornerex.veiled.game.history.output.FinalHistorySnapshot;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteIntent;
import net.dornerex.veiled.game.session.ending.MatchEndPresentation;

public interface MatchPresentation {

    default void matchEndPreparationFailed(RuntimeException exception) {}

    void sealHistory(FinalHistorySnapshot snapshot);

    boolean historySealed();

    default boolean finalHistoryAvailable() {
        return false;
    }

    default DetachedHistoryWork prepareFinalHistory() {
        return null;
    }

    default MatchEndPresentation prepareMatchEnd() {
        return null;
    }

    void beginMatch();

    void restoreParticipant(UUID participantId);

    void revealLifeState(UUID participantId);

    void revealAllLifeStates();

    boolean publiclyAlive(UUID participantId);

    void endMatch();

    void setNomineeGlow(UUID participantId, boolean glowing);

    void setDefendingSpeaker(UUID participantId, double verticalOffset);

    void clearDefendingSpeaker();

    default void playVoteSound(
            UUID participantId,
            VoteIntent intent) {}

    void splash(UUID participantId, String title, String subtitle);

    /**
     * The default drops the argument and delegates to the three-argument splash, so the argument
     * is never shown unless this is overridden.
     */
    default void splash(UUID participantId, String title, String subtitle, String argument) {
        splash(participantId, title, subtitle);
    }

    void splashAll(String title, String subtitle);

    void splashAll(String title, String subtitle, String argument);

    /**
     * The notice kind and group are not passed on by the default; only titleKey, subtitleKey and
     * argument reach the splash.
     */
    default void notice(UUID participantId, MatchNotice notice) {
        splash(participantId, notice.titleKey(), notice.subtitleKey(), notice.argument());
    }

    default void noticeAll(MatchNotice notice) {
        splashAll(notice.titleKey(), notice.subtitleKey(), notice.argument());
    }
}
