package net.dornerex.veiled.map.cartography.editing;

/// Names the color source for cartography bitmap painting.
public enum CartographyPaintSource {
    /// Uses a manually chosen color.
    MANUAL,
    /// Samples the surface color.
    SURFACE,
    /// Samples the block below the player.
    BELOW_PLAYER
}
