/*
 * Copies a dimension folder's region, entities and poi subdirectories into a target folder. Only
 * region has to exist.
 */
package net.dornerex.veiled.world;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Copies the region, entity and POI directories of a dimension. */
public final class DimensionSnapshotCopier {
  private static final List<String> DIMENSION_DIRECTORIES = List.of("region", "entities", "poi");

  /**
   * This overload is never cancelled, because its supplier always returns false.
   */
  public void copyDimension(Path sourceDimension, Path targetDimension) throws IOException {
    copyDimension(sourceDimension, targetDimension, () -> false);
  }

  public void copyDimension(Path sourceDimension, Path targetDimension, BooleanSupplier cancelled)
      throws IOException {
    var sourceRegion = sourceDimension.resolve("region");
    // Checked before anything is created, so a dimension without a region directory leaves the
    // target untouched.
    if (!Files.isDirectory(sourceRegion)) {
      throw new IllegalArgumentException("Dimension has no region directory: " + sourceDimension);
    }
    Files.createDirectories(targetDimension);
    for (var directory : DIMENSION_DIRECTORIES) {
      var source = sourceDimension.resolve(directory);
      // A missing entities or poi directory is skipped rather than created empty.
      if (!Files.exists(source)) {
        continue;
      }
      copyTree(source, targetDimension.resolve(directory), cancelled);
    }
  }

  private static void copyTree(Path source, Path target, BooleanSupplier cancelled)
      throws IOException {
    // The cancellation supplier is handed to FileTreeOps.copyTree for each subtree.
    FileTreeOps.copyTree(source, target, cancelled);
  }
}
