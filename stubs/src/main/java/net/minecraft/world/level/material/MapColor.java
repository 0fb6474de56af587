// Stand-in for Minecraft's MapColor (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.material;

/** The colour a block shows on maps; NONE is not drawn. */
public final class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor STONE = new MapColor(0x707070);
    public static final MapColor WOOD = new MapColor(0x8F7748);

    public final int col;

    public MapColor(int col) {
        this.col = col;
    }
}
