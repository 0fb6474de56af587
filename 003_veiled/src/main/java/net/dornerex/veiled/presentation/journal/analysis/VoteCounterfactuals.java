/*
 * Answers whether a nomination would still have qualified if the given votes had not counted as
 * effective yes votes. It subtracts those votes from the recorded yes count and compares the
 * result with the required score, but only when the outcome was decided purely by that count.
 */
package net.dornerex.veiled.presentation.journal.analysis;

import java.util.List;
import java.util.Optional;

import net.dornerex.veiled.game.history.meeting.VoteOutcomeRecord;
import net.dornerex.veiled.game.history.meeting.VoteRecord;

final class VoteCounterfactuals {
    private VoteCounterfactuals() {
    }

    /**
     * A vote that is not an effective yes removes nothing, so the recorded qualification is
     * returned. This happens before the bypass and block checks in the list overload.
     */
    static Optional<Boolean> wouldQualifyWithout(VoteRecord vote,
                                                 VoteOutcomeRecord outcome) {
        if (!vote.effectiveYes()) {
            return Optional.of(outcome.qualified());
        }
        return wouldQualifyWithout(List.of(vote), outcome);
    }

    static Optional<Boolean> wouldQualifyWithout(List<VoteRecord> votes,
                                                 VoteOutcomeRecord outcome) {
        // No answer can be derived from counts when the threshold was bypassed, qualification was
        // blocked, or no required score was recorded, so the result is empty.
        if (outcome.thresholdBypassed()
                || !outcome.qualificationBlocks().isEmpty()
                || outcome.scoreRequiredForBoard() == null) {
            return Optional.empty();
        }
        // Only effective yes votes are subtracted. For example 5 yes votes, 2 of them removed, and
        // a required score of 4 gives 3 >= 4, which is false.
        long removed = votes.stream().filter(VoteRecord::effectiveYes).count();
        return Optional.of(outcome.yesVotes() - removed
                >= outcome.scoreRequiredForBoard());
    }
}
