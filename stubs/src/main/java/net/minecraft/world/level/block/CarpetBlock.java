// Stand-in for Minecraft's CarpetBlock (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.block;

public class CarpetBlock extends Block {
    public CarpetBlock(Properties properties) {
        super(properties);
    }
}
