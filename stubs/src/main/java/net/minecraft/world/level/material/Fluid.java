// Stand-in for Minecraft's Fluid (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.material;

/** A kind of fluid; EMPTY is "no fluid". */
public class Fluid {
    public static final Fluid EMPTY = new Fluid();
    public static final Fluid WATER = new Fluid();
    public static final Fluid LAVA = new Fluid();
}
