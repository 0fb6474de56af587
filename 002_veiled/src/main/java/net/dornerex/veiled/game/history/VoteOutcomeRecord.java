/*
 * Records the full result of the vote on one nomination: the shown and effective yes voters, the
 * yes count against the required votes, the qualification result and placement score, any
 * qualification blocks, and the rejection reason. MatchLedger.voteOutcome builds and files these
 * under a MEETING context.
 */
package net.dornerex.veiled.game.history;

import java.util.List;
import java.util.UUID;

public record VoteOutcomeRecord(int round,
                                long nominationId,
                                long tick,
                                UUID nominee,
                                List<UUID> shownYes,
                                List<UUID> effectiveYes,
                                int yesVotes,
                                int requiredVotes,
                                Integer scoreRequiredForBoard,
                                boolean qualified,
                                int placementScore,
                                boolean thresholdBypassed,
                                List<QualificationBlockRecord> qualificationBlocks,
                                VoteBoardRejectionReason rejectionReason) {
    /**
     * Stores all three lists as unmodifiable copies. List.copyOf throws on a null list or a null
     * element, so callers must pass empty lists rather than null.
     */
    public VoteOutcomeRecord {
        shownYes = List.copyOf(shownYes);
        effectiveYes = List.copyOf(effectiveYes);
        qualificationBlocks = List.copyOf(qualificationBlocks);
    }
}
