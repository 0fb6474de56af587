/*
 * Read-only map from packed BlockPos longs to costs; Map.copyOf detaches it from the caller's map
 * and rejects null entries, and absent positions read as Integer.MAX_VALUE.
 */
package net.dornerex.veiled.acoustic;

import java.util.Map;

import net.minecraft.core.BlockPos;

public record AcousticDistanceField(Map<Long, Integer> distances) {
    public AcousticDistanceField {
        distances = Map.copyOf(distances);
    }

    public int costAt(BlockPos pos) {
        return distances.getOrDefault(pos.asLong(), Integer.MAX_VALUE);
    }
}
