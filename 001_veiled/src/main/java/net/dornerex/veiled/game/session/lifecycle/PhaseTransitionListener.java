/*
 * Callback that gets the old and new phase and the tick of the change.
 */
package net.dornerex.veiled.game.session.lifecycle;

import net.dornerex.veiled.game.session.state.MatchPhase;

@FunctionalInterface
public interface PhaseTransitionListener {
    void transitioned(MatchPhase previous, MatchPhase next, long tick);
}
