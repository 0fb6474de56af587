/*
 * Maps one effective vote state to another for a locked vote. named attaches an id used in
 * modification records, and identity returns its input unchanged.
 */
package net.dornerex.veiled.game.meeting;

/**
 * Transforms effective vote state in current dependency order until final truth stabilizes.
 */
@FunctionalInterface
public interface VoteModifierSnapshot {
    EffectiveVoteState modify(EffectiveVoteState input, VoteEvaluationContext context);

    /**
     * Any snapshot not wrapped through named reports this placeholder id.
     */
    default String id() {
        return "unspecified";
    }

    static VoteModifierSnapshot named(String id, VoteModifierSnapshot snapshot) {
        return new VoteModifierSnapshot() {
            @Override
            public String id() {
                return id;
            }

            @Override
            public EffectiveVoteState modify(EffectiveVoteState input, VoteEvaluationContext context) {
                return snapshot.modify(input, context);
            }
        };
    }

    static VoteModifierSnapshot identity() {
        return (input, context) -> input;
    }
}
