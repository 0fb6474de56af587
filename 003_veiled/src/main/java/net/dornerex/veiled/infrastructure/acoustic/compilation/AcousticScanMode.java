package net.dornerex.veiled.infrastructure.acoustic.compilation;

/** Scan mode for acoustic extraction. */
public enum AcousticScanMode {
    BUDGETED,
    FAST_BLOCKING
}
