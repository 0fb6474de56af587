/*
 * Holds the cost and ordered block path of a traced route. A cost of Integer.MAX_VALUE with an
 * empty path marks an unreachable target.
 */
package net.dornerex.veiled.infrastructure.acoustic.search;

import java.util.List;

import net.minecraft.core.BlockPos;

public record AcousticPathTrace(
    int cost,
    List<BlockPos> path
) {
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
