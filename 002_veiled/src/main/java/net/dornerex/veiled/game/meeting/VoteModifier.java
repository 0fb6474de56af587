package net.dornerex.veiled.game.meeting;

/**
 * Locks vote-time state and returns an immutable evaluator for final causal resolution.
 */
@FunctionalInterface
public interface VoteModifier {
    /**
     * Called once per active binding at lock; the result is kept on the locked vote.
     */
    VoteModifierSnapshot snapshot(VoteLockContext context);
}
