package net.dornerex.veiled.acoustic;

/**
 * Selects how the acoustic scan is executed.
 */
public enum AcousticScanMode {
    /** Scan that spreads its work over a budget. */
    BUDGETED,
    /** Scan that completes without yielding. */
    FAST_BLOCKING
}
