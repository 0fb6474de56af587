// Stand-in helper for Minecraft's door-like blocks (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Thin full-height panels against one side of a block. */
final class Panels {
    private Panels() {
    }

    static VoxelShape panel(Direction side, double thickness) {
        return switch (side) {
            case NORTH -> Shapes.box(0, 0, 0, 1, 1, thickness);
            case SOUTH -> Shapes.box(0, 0, 1 - thickness, 1, 1, 1);
            case WEST -> Shapes.box(0, 0, 0, thickness, 1, 1);
            case EAST -> Shapes.box(1 - thickness, 0, 0, 1, 1, 1);
            case DOWN -> Shapes.box(0, 0, 0, 1, thickness, 1);
            case UP -> Shapes.box(0, 1 - thickness, 0, 1, 1, 1);
        };
    }
}
