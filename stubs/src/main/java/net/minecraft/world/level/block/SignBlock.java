// Stand-in for Minecraft's SignBlock (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.block;

public class SignBlock extends Block {
    public SignBlock(Properties properties) {
        super(properties);
    }
}
