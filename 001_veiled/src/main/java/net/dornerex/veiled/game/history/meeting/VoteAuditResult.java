package net.dornerex.veiled.game.history.meeting;

import java.util.List;
import java.util.Locale;

import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteIntent;

public enum VoteAuditResult {
    NO_VOTES,
    DIFFERED,
    MATCHED;

    public static VoteAuditResult audit(List<VoteRecord> votes) {
        if (votes.isEmpty()) return NO_VOTES;
        // == binds tighter than !=, so this compares "locked intent was YES" with "counted as
        // yes".
        return votes.stream().anyMatch(vote -> vote.lockedIntent() == VoteIntent.YES != vote.effectiveYes()) ? DIFFERED : MATCHED;
    }

    public InformationValue value() {
        return InformationValue.text(name().toLowerCase(Locale.ROOT));
    }
}
