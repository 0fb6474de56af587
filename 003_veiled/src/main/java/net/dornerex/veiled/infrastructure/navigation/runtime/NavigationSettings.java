/*
 * Tuning values for route search and refresh, checked when constructed. retryTicks may not be
 * below recheckTicks, and defaults() stays within every bound.
 */
package net.dornerex.veiled.infrastructure.navigation.runtime;

public record NavigationSettings(
  int searchRadius,
  int verticalRange,
  int maxVisitedNodes,
  int recheckTicks,
  int retryTicks,
  double visibilityDistance) {
  public NavigationSettings {
    if (searchRadius < 1 || searchRadius > 512
      || verticalRange < 1 || verticalRange > 128
      || maxVisitedNodes < 1 || maxVisitedNodes > 100_000
      || recheckTicks < 1 || retryTicks < recheckTicks
      || !Double.isFinite(visibilityDistance) || visibilityDistance <= 0
      || visibilityDistance > 128) {
      throw new IllegalArgumentException("Invalid navigation settings");
    }
  }

  public static NavigationSettings defaults() {
    return new NavigationSettings(96, 24, 12_000, 10, 40, 12);
  }
}
