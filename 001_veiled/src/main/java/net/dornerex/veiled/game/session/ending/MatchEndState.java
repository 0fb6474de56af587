/*
 * Match-end state: an installed presentation plan with its schedule and start tick, or a fallback
 * schedule alone, plus a termination flag. prepareFallback throws once a plan or schedule exists,
 * while install requires only that no plan exists, so install may replace a fallback schedule.
 * After admitTermination, prepareFallback returns 0 and install throws.
 */
package net.dornerex.veiled.game.session.ending;

import java.util.Objects;

import net.dornerex.veiled.config.model.MatchEndTiming;

public final class MatchEndState {
    private MatchEndPresentation plan;
    private MatchEndSchedule schedule;
    private long startedTick;
    private boolean terminationAdmitted;

    public MatchEndPresentation plan() { return plan; }
    public MatchEndSchedule schedule() { return schedule; }
    public long startedTick() { return startedTick; }
    public boolean terminationAdmitted() { return terminationAdmitted; }

    public void admitTermination() {
        terminationAdmitted = true;
    }

    /**
     * Returns the ticks to wait: the zero-entry fallback duration, max(lifecycleTicks, resultHold
     * + finalHold), when tick plus it cannot overflow; otherwise lifecycleTicks if that fits, else
     * 0.
     */
    public long prepareFallback(
            long lifecycleTicks,
            MatchEndTiming timing,
            long tick
    ) {
        if (schedule != null || plan != null) {
            throw new IllegalStateException("Match-end fallback already prepared");
        }
        if (terminationAdmitted) {
            return 0L;
        }
        startedTick = tick;
        try {
            MatchEndSchedule fallback = MatchEndSchedule.create(
                    lifecycleTicks,
                    timing.resultHoldTicks(),
                    timing.titleLeadTicks(),
                    timing.entryGapTicks(),
                    timing.finalHoldTicks(),
                    0);
            if (fallback.durationTicks() < Long.MAX_VALUE - tick) {
                this.schedule = fallback;
                return fallback.durationTicks();
            }
        } catch (ArithmeticException | IllegalArgumentException ignored) {
            // Malformed timing falls back to the checked minimum duration below.
        }
        // Also reached when create throws; startedTick is already set here while schedule stays
        // null.
        return lifecycleTicks >= 0 && lifecycleTicks < Long.MAX_VALUE - tick
                ? lifecycleTicks
                : 0L;
    }

    public void install(MatchEndPresentation plan, MatchEndSchedule schedule, long startedTick) {
        if (this.plan != null || terminationAdmitted) {
            throw new IllegalStateException("Match-end plan cannot be installed");
        }
        this.plan = Objects.requireNonNull(plan);
        this.schedule = Objects.requireNonNull(schedule);
        this.startedTick = startedTick;
    }
}
