/*
 * Answers whether a nomination would still have qualified if given votes were removed, using only
 * the recorded yes count and the required score.
 */
package net.dornerex.veiled.journal;

import java.util.List;
import java.util.Optional;

import net.dornerex.veiled.game.history.VoteOutcomeRecord;
import net.dornerex.veiled.game.history.VoteRecord;

final class VoteCounterfactuals
{
    private VoteCounterfactuals()
    {
    }

    static Optional<Boolean> wouldQualifyWithout(VoteRecord vote, VoteOutcomeRecord outcome)
    {
        // A vote that was not an effective YES added nothing, so removing it leaves the recorded
        // result unchanged.
        if (!vote.effectiveYes())
            return Optional.of(outcome.qualified());
        return wouldQualifyWithout(List.of(vote), outcome);
    }

    static Optional<Boolean> wouldQualifyWithout(List<VoteRecord> votes, VoteOutcomeRecord outcome)
    {
        // Empty means arithmetic alone cannot answer: the threshold was bypassed, a block applied,
        // or no required score was recorded.
        if (outcome.thresholdBypassed()
            || !outcome.qualificationBlocks().isEmpty()
            || outcome.scoreRequiredForBoard() == null)
        {
            return Optional.empty();
        }

        long removed = votes.stream().filter(VoteRecord::effectiveYes).count();
        // Example: 6 yes votes with a required score of 5; removing 2 effective YES votes leaves
        // 4, which is below 5, so the result is false.
        return Optional.of(outcome.yesVotes() - removed >= outcome.scoreRequiredForBoard());
    }
}
