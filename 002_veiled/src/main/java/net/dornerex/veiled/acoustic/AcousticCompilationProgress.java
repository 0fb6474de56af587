/*
 * Snapshot of compilation progress with a phase, cell-scan counts and section counts; the
 * three-argument constructor sets all four section counts to zero.
 */
package net.dornerex.veiled.acoustic;

public record AcousticCompilationProgress(
        AcousticCompilationJob.Phase phase,
        int scannedCells,
        int totalCells,
        int processedSections,
        int copiedSections,
        int reusedSections,
        int totalSections
) {
    public AcousticCompilationProgress(AcousticCompilationJob.Phase phase, int scannedCells, int totalCells) {
        this(phase, scannedCells, totalCells, 0, 0, 0, 0);
    }
}
