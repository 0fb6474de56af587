package net.dornerex.veiled.map.authoring.diagnostic;

/// Independent source of a retained validation diagnostic.
public enum ValidationPass {
    /// Definition validation.
    DEFINITION,
    /// Cartography validation.
    CARTOGRAPHY,
    /// Captured-world validation.
    WORLD,
    /// Topology validation.
    TOPOLOGY,
    /// Navigation validation.
    NAVIGATION,
    /// Acoustic validation.
    ACOUSTIC_VALIDATION,
    /// Diagnostic without a known source.
    UNKNOWN
}
