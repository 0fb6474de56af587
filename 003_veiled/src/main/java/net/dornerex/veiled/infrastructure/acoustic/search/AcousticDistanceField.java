package net.dornerex.veiled.infrastructure.acoustic.search;

import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * Cost-bounded distance field produced by Dijkstra.
 * Unvisited positions report {@link Integer#MAX_VALUE}.
 */
public record AcousticDistanceField(Map<Long, Integer> distances) {
    public AcousticDistanceField {
        // Copied so the field never changes after construction; Map.copyOf also rejects null keys
        // and values.
        distances = Map.copyOf(distances);
    }

    public int costAt(BlockPos position) {
        return distances.getOrDefault(position.asLong(), Integer.MAX_VALUE);
    }
}
