package net.dornerex.veiled.client.locator;

import net.dornerex.veiled.config.model.LocatorBarMode;

/// Continuous, monotonic distance-to-pixel mapping between the bounded far and
/// near bitmap sizes for heads and dots.
public final class LocatorMarkerScale {
  private LocatorMarkerScale() {}

  /// Interpolates from 15 to 8 px for heads, or 11 to 3 px for dots; a disabled
  /// mode yields zero.
  public static int size(
      final double distance, final double mapDiameter, final LocatorBarMode mode) {
    if (!mode.enabled()) return 0;
    // The divisor is at least 1, which covers a zero diameter. Distances beyond the diameter stay
    // at the far size.
    final double fraction = Math.clamp(distance / Math.max(1.0D, mapDiameter), 0.0D, 1.0D);
    final double nearest = mode == LocatorBarMode.HEADS ? 15.0D : 11.0D;
    final double farthest = mode == LocatorBarMode.HEADS ? 8.0D : 3.0D;
    // The 0.45 exponent shrinks markers quickly close in. A head at fraction 0.25 gets 15 - 7 ×
    // 0.536 ≈ 11.25, so 11 px.
    return (int) Math.round(nearest + (farthest - nearest) * Math.pow(fraction, 0.45D));
  }
}
