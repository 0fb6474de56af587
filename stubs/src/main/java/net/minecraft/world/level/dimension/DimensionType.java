// Stand-in for Minecraft's DimensionType (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.core.Holder;
import net.minecraft.world.clock.WorldClock;

/** The shape and rules of a dimension: its height range, light, time and scale. */
public record DimensionType(int minY, int height, int logicalHeight, boolean hasCeiling, boolean hasSkyLight,
                            boolean hasFixedTime, double coordinateScale, Optional<Holder<WorldClock>> defaultClock) {
    /** Where a dimension's files are kept inside a save: the overworld at its root, others under dimensions/namespace/path. */
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path root) {
        if (dimension.equals(Level.OVERWORLD)) return root;
        return root.resolve("dimensions").resolve(dimension.identifier().getNamespace()).resolve(dimension.identifier().getPath());
    }
}
