/*
 * Callback given the previous phase, new phase and tick on each change.
 */
package net.dornerex.veiled.game;

@FunctionalInterface
public interface PhaseTransitionListener {
    void transitioned(MatchPhase previous, MatchPhase current, long currentTick);
}
