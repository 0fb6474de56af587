/*
 * Result of a path trace: total cost and an immutable copy of the path; a cost of
 * Integer.MAX_VALUE with an empty path means unreachable.
 */
package net.dornerex.veiled.acoustic;

import java.util.List;

import net.minecraft.core.BlockPos;

public record AcousticPathTrace(int cost, List<BlockPos> path) {
    public AcousticPathTrace {
        path = List.copyOf(path);
    }

    public boolean reachable() {
        return cost != Integer.MAX_VALUE;
    }

    public static AcousticPathTrace blocked() {
        return new AcousticPathTrace(Integer.MAX_VALUE, List.of());
    }
}
