/*
 * Describes how a host session starts: the profile, whether a release was chosen or the profile
 * resumes, how overrides are treated, and whether offline accounts are allowed.
 */
package net.dornerex.veiled.hosting;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.hosting.catalogue.release.MapRelease;

public record HostLaunchRequest(UUID profileId, LaunchMode mode, MapRelease selectedRelease,
                                OverridePolicy overrides, boolean allowOfflineAccounts) {
  /**
   * Offline accounts default to disallowed.
   */
  public HostLaunchRequest(final UUID profileId, final LaunchMode mode, final MapRelease selectedRelease,
                           final OverridePolicy overrides) {
    this(profileId, mode, selectedRelease, overrides, false);
  }

  public HostLaunchRequest {
    Objects.requireNonNull(profileId);
    Objects.requireNonNull(mode);
    Objects.requireNonNull(overrides);
    // A release is required exactly for HOST_SELECTED; RESUME_PROFILE must pass null.
    if ((mode == LaunchMode.HOST_SELECTED) != (selectedRelease != null)) {
      throw new IllegalArgumentException("Launch selection disagrees with mode");
    }
  }

  public enum LaunchMode {
    HOST_SELECTED,
    RESUME_PROFILE
  }

  public enum OverridePolicy {
    PRESERVE,
    CLEAR
  }
}
