/*
 * Outcome of judging a nomination for the execution board, with its score, blocks and effects.
 */
package net.dornerex.veiled.game.mechanics.meeting.board;

import java.util.List;

public record BoardPlacementResolution(
        boolean ordinaryThresholdMet,
        boolean thresholdBypassed,
        int placementScore,
        List<BoardQualificationBlock> blocks,
        List<BoardPlacementEffect> effects,
        int requiredForQualification
) {

    public BoardPlacementResolution {
        blocks = List.copyOf(blocks);
        effects = List.copyOf(effects);
    }

    /**
     * Qualifies when either threshold route holds and no rule raised a block.
     */
    public boolean qualifies() {
        return (ordinaryThresholdMet || thresholdBypassed) && blocks.isEmpty();
    }
}
