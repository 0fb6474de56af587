package net.dornerex.veiled.game.history.meeting;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.information.RegistrationSnapshot;
import net.dornerex.veiled.game.history.role.RoleSnapshot;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.BaseVoteCause;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteChangeCause;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteIntent;

/** Fact captured when a player's vote is locked. */
public record VoteLockedRecord(
        long nominationId,
        UUID voter,
        VoteIntent shown,
        boolean aliveAtLock,
        boolean baseYes,
        boolean consumedDeadYes,
        BaseVoteCause baseCause,
        long sequence,
        RoleSnapshot role,
        RegistrationSnapshot registration,
        List<String> modifierIds,
        VoteChangeCause baseCauseSource
) implements HistoryFact {
    /**
     * modifierIds is copied unmodifiable; a null list or null id throws, so pass an empty list
     * when there are none.
     */
    public VoteLockedRecord {
        modifierIds = List.copyOf(modifierIds);
    }
}
