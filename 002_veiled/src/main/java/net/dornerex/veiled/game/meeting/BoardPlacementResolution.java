/*
 * Immutable result of board placement, holding threshold flags, the placement score, blocks and
 * effects, which qualifies() combines into one answer.
 */
package net.dornerex.veiled.game.meeting;

import java.util.List;

public record BoardPlacementResolution(
        boolean ordinaryThresholdMet,
        boolean thresholdBypassed,
        int placementScore,
        List<BoardQualificationBlock> blocks,
        List<BoardPlacementEffect> effects
) {
    /**
     * Copies both lists, so later changes to the caller's lists do not reach this record.
     */
    public BoardPlacementResolution {
        blocks = List.copyOf(blocks);
        effects = List.copyOf(effects);
    }

    public boolean qualifies() {
        return (ordinaryThresholdMet || thresholdBypassed) && blocks.isEmpty();
    }
}
