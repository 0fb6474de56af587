package net.dornerex.veiled.game.history.meeting;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;

public record VoteOutcomeRecord(
        int round,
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
        VoteBoardRejectionReason rejectionReason
) implements HistoryFact {
    /**
     * All three lists are copied and must be non-null with no null elements; the boxed
     * scoreRequiredForBoard is not checked.
     */
    public VoteOutcomeRecord {
        shownYes = List.copyOf(shownYes);
        effectiveYes = List.copyOf(effectiveYes);
        qualificationBlocks = List.copyOf(qualificationBlocks);
    }
}
