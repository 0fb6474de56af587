package net.dornerex.veiled.infrastructure.acoustic.compilation;

/**
 * Immutable progress sample for status presentation and compilation diagnostics.
 *
 * @param phase current compilation phase
 * @param scannedCells cells processed by the active scan phase
 * @param totalCells full grid cell count
 * @param processedSections sections that have reached their final handling
 * @param copiedSections sections read from live server-owned storage
 * @param reusedSections sections accepted from the immutable geometry cache
 * @param totalSections all sections required by the acoustic grid
 */
public record AcousticCompilationProgress(AcousticCompilationJob.Phase phase, int scannedCells, int totalCells, int processedSections, int copiedSections, int reusedSections, int totalSections) {
    /** Constructor for status transitions without section counts. */
    public AcousticCompilationProgress(AcousticCompilationJob.Phase phase, int scannedCells, int totalCells) {
        // All section counters are zero, so a consumer computing a section ratio must guard
        // totalSections 0.
        this(phase, scannedCells, totalCells, 0, 0, 0, 0);
    }
}
