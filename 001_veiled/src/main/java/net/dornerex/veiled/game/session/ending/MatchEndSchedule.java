/*
 * Tick timeline for a match-end display: a title, then entries revealed one per gap. create
 * derives the offsets from timing values, and the constructor checks their order and that the last
 * reveal equals first entry plus gaps. visibleEntries maps elapsed ticks to how many entries are
 * shown.
 */
package net.dornerex.veiled.game.session.ending;

public record MatchEndSchedule(long titleOffset, long firstEntryOffset, long entryGapTicks, int entryCount, long lastRevealOffset, long durationTicks) {
    public MatchEndSchedule {
        if (titleOffset < 0 || firstEntryOffset < titleOffset || entryGapTicks < 0
                || entryCount < 0 || lastRevealOffset < titleOffset || durationTicks < lastRevealOffset) {
            throw new IllegalArgumentException("Invalid match-end schedule");
        }
        // With no entries, both the last reveal and the first entry must equal the title offset;
        // the exact-math calls throw ArithmeticException on overflow.
        long expectedLast = entryCount == 0 ? titleOffset
                : Math.addExact(firstEntryOffset, Math.multiplyExact((long) entryCount - 1, entryGapTicks));
        if (expectedLast != lastRevealOffset || (entryCount == 0 && firstEntryOffset != titleOffset)) {
            throw new IllegalArgumentException("Inconsistent match-end schedule");
        }
    }

    public static MatchEndSchedule create(long minimumTicks, long resultHoldTicks, long titleLeadTicks,
                                          long entryGapTicks, long finalHoldTicks, int entryCount) {
        if (minimumTicks < 0 || resultHoldTicks < 0 || titleLeadTicks < 0 || entryGapTicks < 0
                || finalHoldTicks < 0 || entryCount < 0) {
            throw new IllegalArgumentException("Negative match-end timing");
        }
        // Example: resultHold 40, titleLead 20, gap 10, three entries, finalHold 60, minimum 100
        // gives first entry 60, last reveal 80, duration max(100, 140) = 140.
        long firstEntry = entryCount == 0 ? resultHoldTicks
                : Math.addExact(resultHoldTicks, titleLeadTicks);
        long lastReveal = entryCount == 0 ? resultHoldTicks
                : Math.addExact(firstEntry, Math.multiplyExact((long) entryCount - 1, entryGapTicks));
        long duration = Math.max(minimumTicks, Math.addExact(lastReveal, finalHoldTicks));
        return new MatchEndSchedule(resultHoldTicks, firstEntry, entryGapTicks, entryCount,
                lastReveal, duration);
    }

    public int visibleEntries(long elapsedTicks) {
        if (entryCount == 0 || elapsedTicks < firstEntryOffset) return 0;
        if (entryGapTicks == 0) return entryCount;
        long delta = elapsedTicks - firstEntryOffset;
        // Example: first entry 60, gap 10, three entries; elapsed 75 gives delta 15, one completed
        // gap, two entries, and elapsed 80 or later shows all three.
        long completedGaps = delta / entryGapTicks;
        return completedGaps >= entryCount - 1L ? entryCount : (int) completedGaps + 1;
    }
}
