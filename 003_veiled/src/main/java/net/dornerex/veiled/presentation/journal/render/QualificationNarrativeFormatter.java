/*
 * Turns a recorded qualification block into a sentence naming who blocked which nominee and why.
 */
package net.dornerex.veiled.presentation.journal.render;

import java.util.UUID;

import net.dornerex.veiled.game.history.meeting.QualificationBlockRecord;

public final class QualificationNarrativeFormatter
{
    private QualificationNarrativeFormatter() {}

    public static String describeBlock(JournalFormatter format, QualificationBlockRecord block, UUID nominee)
    {
        // The rule is chosen by its string id. Only "advocate_requires_base_yes" has text, and any
        // other id throws IllegalStateException, so each new qualification rule needs its own case
        // here.
        return switch (block.ruleId()) {
            case "advocate_requires_base_yes" ->
                format.player(block.sourceActor()) + "'s Advocate protection blocked " + format.player(nominee)
                + " from qualifying because " + format.player(block.sourceActor())
                + " did not cast the required valid base YES vote.";
            default ->
                throw new IllegalStateException("No narrative representation for qualification rule " + block.ruleId());
        };
    }
}
