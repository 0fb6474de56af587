/*
 * Stateless helpers that turn window and game flags into a coverage category. They also decide
 * whether an interval between two frames keeps that category or counts as a transition, and
 * convert a frame-rate limit into a per-frame budget in nanoseconds.
 */
package net.dornerex.veiled.client.diagnostics;

import net.dornerex.veiled.debug.client.FrameWindowAccumulator;

/** Pure decisions for client coverage, frame timing, and budget selection. */
final class ClientFrameClassifier {
    private ClientFrameClassifier() {
    }

    static FrameWindowAccumulator.Coverage scene(
            boolean minimized,
            boolean focused,
            boolean initializing,
            boolean paused,
            boolean activeUi) {
        // The ranking makes the most severe condition win. A minimized window reports MINIMIZED
        // even if it is also paused or loading. activeUi only matters when none of the flags
        // apply.
        int priority = minimized ? 4 : !focused ? 3 : initializing ? 2 : paused ? 1 : 0;
        return switch (priority) {
            case 0 -> activeUi
                    ? FrameWindowAccumulator.Coverage.ACTIVE_UI
                    : FrameWindowAccumulator.Coverage.ACTIVE_WORLD;
            case 1 -> FrameWindowAccumulator.Coverage.PAUSED;
            case 2 -> FrameWindowAccumulator.Coverage.LOADING;
            case 3 -> FrameWindowAccumulator.Coverage.UNFOCUSED;
            case 4 -> FrameWindowAccumulator.Coverage.MINIMIZED;
            default -> throw new AssertionError();
        };
    }

    static FrameWindowAccumulator.Coverage interval(
            FrameWindowAccumulator.Coverage previous,
            FrameWindowAccumulator.Coverage current,
            boolean contextStable) {
        // An interval keeps its category only when the context stayed stable and both ends agree;
        // any change makes it TRANSITION.
        return contextStable && previous == current
                ? previous
                : FrameWindowAccumulator.Coverage.TRANSITION;
    }

    static long targetPeriodNanos(int selectedLimit, boolean vsync) {
        // A budget of 0 means none applies, because vsync is on or there is no positive limit.
        if (vsync || selectedLimit <= 0) {
            return 0L;
        }
        // Ceiling division, so the budget never undershoots the true period. For a limit of 60,
        // 1e9/60 is 16,666,666 with remainder 40, giving 16,666,667.
        return 1_000_000_000L / selectedLimit
                + (1_000_000_000L % selectedLimit == 0L ? 0L : 1L);
    }
}
