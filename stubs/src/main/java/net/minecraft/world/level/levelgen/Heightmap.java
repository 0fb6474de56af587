// Stand-in for Minecraft's Heightmap (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.levelgen;

/** Which blocks count as the surface of a column. */
public final class Heightmap {
    private Heightmap() {
    }

    /** WORLD_SURFACE counts every non-air block; the motion-blocking kinds count blocks with a collision shape. */
    public enum Types {
        WORLD_SURFACE, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES
    }
}
