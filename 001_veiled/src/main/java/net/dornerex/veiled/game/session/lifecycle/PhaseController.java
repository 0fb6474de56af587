/*
 * Tracks the current match phase and its deadline tick, and calls the listener on every phase
 * change. begin sets a deadline through saturating TickMath, while beginOpenEnded uses
 * Long.MAX_VALUE to mean there is no deadline. expired and remaining compare a given tick with
 * endTick. The no-argument constructor uses a listener that does nothing.
 */
package net.dornerex.veiled.game.session.lifecycle;

import net.dornerex.veiled.game.session.random.TickMath;
import net.dornerex.veiled.game.session.state.MatchPhase;

public final class PhaseController {
    private final PhaseTransitionListener listener;
    private MatchPhase phase = MatchPhase.STARTING;
    private long startTick;
    private long endTick;

    public PhaseController() {
        this((previous, next, tick) -> {});
    }

    public PhaseController(PhaseTransitionListener listener) {
        this.listener = listener;
    }

    public void begin(MatchPhase phase, long currentTick, long duration) {
        MatchPhase previous = this.phase;
        this.phase = phase;
        this.startTick = currentTick;
        this.endTick = TickMath.deadline(currentTick, duration);
        this.listener.transitioned(previous, phase, currentTick);
    }

    public MatchPhase phase() {
        return phase;
    }

    public long endTick() {
        return endTick;
    }

    /**
     * Rejects open-ended phases, which have endTick Long.MAX_VALUE. addExact throws
     * ArithmeticException on overflow instead of saturating.
     */
    public void extendDeadline(long additionalTicks) {
        if (additionalTicks <= 0L || endTick == Long.MAX_VALUE) {
            throw new IllegalArgumentException("A positive extension needs a finite deadline");
        }
        endTick = Math.addExact(endTick, additionalTicks);
    }

    public void beginOpenEnded(MatchPhase phase, long currentTick) {
        MatchPhase previous = this.phase;
        this.phase = phase;
        this.startTick = currentTick;
        this.endTick = Long.MAX_VALUE;
        this.listener.transitioned(previous, phase, currentTick);
    }

    /**
     * Moves the deadline without changing the phase and without calling the listener.
     */
    public void setDeadline(long tick, long duration) {
        this.startTick = tick;
        this.endTick = TickMath.deadline(tick, duration);
    }

    public boolean expired(long currentTick) {
        return currentTick >= endTick;
    }

    /**
     * Clamped at zero, so a phase past its deadline reports 0 and not a negative count.
     */
    public long remaining(long currentTick) {
        return Math.max(0, endTick - currentTick);
    }
}
