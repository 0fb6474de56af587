/*
 * Ballot tooltip for one nomination, holding an immutable copy of its voter entries.
 */
package net.dornerex.veiled.presentation.recap.model;

import java.util.List;

public record BallotTooltipView(long nominationId, List<BallotVoterView> voters) {
    public BallotTooltipView {
        voters = List.copyOf(voters);
    }
}
