// Stand-in for Minecraft's LadderBlock (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.block;

public class LadderBlock extends Block {
    public LadderBlock(Properties properties) {
        super(properties);
    }
}
