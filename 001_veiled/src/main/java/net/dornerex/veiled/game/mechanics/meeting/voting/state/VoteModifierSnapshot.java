/*
 * A captured vote modifier that maps one effective state to another during evaluation and can give
 * an id and a cause for the change. By default the id is unspecified, and that id becomes the
 * cause's reason.
 */
package net.dornerex.veiled.game.mechanics.meeting.voting.state;

@FunctionalInterface
public interface VoteModifierSnapshot {
    EffectiveVoteState modify(EffectiveVoteState input, VoteEvaluationContext context);

    default String id() {
        return "unspecified";
    }

    default VoteChangeCause explainChange(EffectiveVoteState before, EffectiveVoteState after, VoteEvaluationContext context) {
        return new VoteChangeCause(id(), null, null, null);
    }

    /**
     * Wraps a snapshot so it reports the given id while passing modify and explainChange through
     * to the inner snapshot.
     */
    static VoteModifierSnapshot named(String id, VoteModifierSnapshot snapshot) {
        // First-yes rules carry their own id and are returned unwrapped.
        if (snapshot instanceof FirstYesVoteRule) {
            return snapshot;
        }
        return new VoteModifierSnapshot() {
            @Override
            public String id() {
                return id;
            }

            @Override
            public EffectiveVoteState modify(EffectiveVoteState input, VoteEvaluationContext context) {
                return snapshot.modify(input, context);
            }

            @Override
            public VoteChangeCause explainChange(EffectiveVoteState before, EffectiveVoteState after, VoteEvaluationContext context) {
                VoteChangeCause cause = snapshot.explainChange(before, after, context);
                // Only a cause with the default unspecified reason gets the wrapper's id, keeping
                // its source fields; a specific reason from the inner snapshot is kept.
                return cause.reasonId().equals("unspecified")
                        ? new VoteChangeCause(id, cause.sourcePlayer(), cause.sourceRoleId(), cause.sourceAbilityId())
                        : cause;
            }
        };
    }

    /**
     * Leaves every vote unchanged and reports the default unspecified id.
     */
    static VoteModifierSnapshot identity() {
        return (input, context) -> input;
    }
}
