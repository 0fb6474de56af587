/*
 * Snapshot of a voter's vote at lock time, with the role, registration and modifier snapshots
 * captured then; the modifier list is copied.
 */
package net.dornerex.veiled.game.mechanics.meeting.voting.state;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.history.information.RegistrationSnapshot;
import net.dornerex.veiled.game.history.role.RoleSnapshot;

public record LockedVote(UUID voter, VoteIntent intent, boolean aliveAtLock, boolean baseYes, boolean consumedDeadYes, long sequence, RoleSnapshot roleSnapshot, RegistrationSnapshot registrationSnapshot, List<VoteModifierSnapshot> modifierSnapshots, BaseVoteCause baseCause) {
    public LockedVote {
        modifierSnapshots = List.copyOf(modifierSnapshots);
    }

    public LockedVote(UUID voter, VoteIntent intent, boolean aliveAtLock, boolean baseYes, boolean consumedDeadYes, long sequence, RoleSnapshot roleSnapshot, RegistrationSnapshot registrationSnapshot, List<VoteModifierSnapshot> modifierSnapshots) {
        // Derives the base cause in order: a shown NO wins, then a spent ghost vote, then a living
        // base yes, else NO_GHOST_VOTES. A YES intent with baseYes false and no consumed dead yes
        // gives NO_GHOST_VOTES.
        this(voter, intent, aliveAtLock, baseYes, consumedDeadYes, sequence, roleSnapshot, registrationSnapshot, modifierSnapshots,
                intent == VoteIntent.NO ? BaseVoteCause.SHOWN_NO
                        : consumedDeadYes ? BaseVoteCause.GHOST_VOTE_SPENT
                        : baseYes ? BaseVoteCause.LIVING_VOTE
                        : BaseVoteCause.NO_GHOST_VOTES);
    }
}
