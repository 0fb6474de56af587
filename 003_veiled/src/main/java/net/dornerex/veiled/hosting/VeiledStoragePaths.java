/*
 * Holds the storage directories, converted to absolute normalized paths. Installed packages must
 * not share a tree with any mutable location.
 */
package net.dornerex.veiled.hosting;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

public record VeiledStoragePaths(Path profileRoot, Path editableMaps, Path editableWorlds,
                                 Path installedPackages, Path runtimeWorlds, Path transactions,
                                 Path auditLogs) {
  public VeiledStoragePaths {
    profileRoot = normalize(profileRoot);
    editableMaps = normalize(editableMaps);
    editableWorlds = normalize(editableWorlds);
    installedPackages = normalize(installedPackages);
    runtimeWorlds = normalize(runtimeWorlds);
    transactions = normalize(transactions);
    auditLogs = normalize(auditLogs);
    // startsWith compares whole path components, so /data/packages-old does not clash with
    // /data/packages, but /data does.
    for (final Path mutable : List.of(profileRoot, editableMaps, editableWorlds, runtimeWorlds, transactions, auditLogs)) {
      if (mutable.startsWith(installedPackages) || installedPackages.startsWith(mutable)) {
        throw new IllegalArgumentException("Package storage must be separate from mutable storage");
      }
    }
  }

  private static Path normalize(final Path path) {
    return Objects.requireNonNull(path).toAbsolutePath().normalize();
  }
}
