/*
 * Turns a recorded qualification block into a sentence explaining why a nominee failed to qualify.
 */
package net.dornerex.veiled.journal;

import java.util.UUID;

import net.dornerex.veiled.game.history.QualificationBlockRecord;

final class QualificationNarrativeFormatter
{
    private QualificationNarrativeFormatter()
    {
    }

    static String describeBlock(
        JournalFormatter format,
        QualificationBlockRecord block,
        UUID nominee
    )
    {
        // Each supported rule id needs its own case; an unknown id throws IllegalStateException
        // rather than leaving a block unexplained. The Advocate case names the source actor twice:
        // once as the protector and once as the voter who lacked the required valid base YES.
        return switch (block.ruleId())
        {
            case "advocate_requires_base_yes" -> format.player(block.sourceActor())
                + "'s Advocate protection blocked "
                + format.player(nominee)
                + " from qualifying because "
                + format.player(block.sourceActor())
                + " did not cast the required valid base YES vote.";
            default -> throw new IllegalStateException(
                "No narrative representation for qualification rule " + block.ruleId()
            );
        };
    }
}
