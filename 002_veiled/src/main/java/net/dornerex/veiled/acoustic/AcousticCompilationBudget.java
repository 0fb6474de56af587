/*
 * Per-step scanning limits: a maximum cell count and a nanosecond time slice, both required
 * positive.
 */
package net.dornerex.veiled.acoustic;

public record AcousticCompilationBudget(int maxScanCells, long scanNanosPerTick) {
    public AcousticCompilationBudget {
        if (maxScanCells <= 0 || scanNanosPerTick <= 0) {
            throw new IllegalArgumentException("Acoustic work budgets must be positive");
        }
    }
}
