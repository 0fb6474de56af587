// Stand-in for Minecraft's BlockTags (host game, not served by any registry); written from this mod's callers.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> WOODEN_TRAPDOORS = TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("wooden_trapdoors"));

    private BlockTags() {
    }
}
