/*
 * Tracks the current phase and its end tick, notifying the listener after each change, so the
 * listener already sees the new phase. An open-ended phase ends at Long.MAX_VALUE and never
 * expires by time.
 */
package net.dornerex.veiled.game;

public final class PhaseController {
    private final PhaseTransitionListener listener;
    /**
     * Before any begin, endTick is 0, so expired reports true for every tick from 0 up.
     */
    private MatchPhase phase = MatchPhase.STARTING;
    private long startTick;
    private long endTick;

    public PhaseController() {
        this((from, to, tick) -> {
        });
    }

    public PhaseController(PhaseTransitionListener listener) {
        this.listener = listener;
    }

    public void begin(MatchPhase newPhase, long currentTick, long durationTicks) {
        var previous = phase;
        phase = newPhase;
        startTick = currentTick;
        endTick = TickMath.deadline(currentTick, durationTicks);
        listener.transitioned(previous, newPhase, currentTick);
    }

    public MatchPhase phase() {
        return phase;
    }

    public long endTick() {
        return endTick;
    }

    public void beginOpenEnded(MatchPhase newPhase, long currentTick) {
        var previous = phase;
        phase = newPhase;
        startTick = currentTick;
        endTick = Long.MAX_VALUE;
        listener.transitioned(previous, newPhase, currentTick);
    }

    public boolean expired(long currentTick) {
        return currentTick >= endTick;
    }

    public long remaining(long currentTick) {
        // Clamps at zero past the end: endTick 100 at tick 130 gives 0, not -30.
        return Math.max(0, endTick - currentTick);
    }
}
