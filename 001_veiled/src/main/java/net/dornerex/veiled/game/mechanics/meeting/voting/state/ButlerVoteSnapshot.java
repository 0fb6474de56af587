/*
 * Vote modifier that makes a voter's counted vote follow the base vote locked by a given master
 * player.
 */
package net.dornerex.veiled.game.mechanics.meeting.voting.state;

import java.util.UUID;

public record ButlerVoteSnapshot(UUID master) implements VoteModifierSnapshot {
    @Override
    public String id() {
        return "butler_master";
    }

    @Override
    public EffectiveVoteState modify(EffectiveVoteState input, VoteEvaluationContext context) {
        // An incoming NO is kept as it is, and only PENDING or YES is replaced; a YES becomes
        // PENDING while the master has not locked.
        if (input == EffectiveVoteState.NO) {
            return input;
        }
        // A non-NO vote follows the master's locked base vote.
        EffectiveVoteState state = switch (context.baseVote(master)) {
            case UNLOCKED -> EffectiveVoteState.PENDING;
            case NO -> EffectiveVoteState.NO;
            case YES -> EffectiveVoteState.YES;
        };
        return state;
    }

    @Override
    public VoteChangeCause explainChange(EffectiveVoteState before, EffectiveVoteState after, VoteEvaluationContext context) {
        // Reports master_unlocked when the result is PENDING and master_without_base_yes
        // otherwise, always naming the master as source.
        return new VoteChangeCause(after == EffectiveVoteState.PENDING ? "master_unlocked" : "master_without_base_yes", master, null, "butler_pick_master");
    }
}
