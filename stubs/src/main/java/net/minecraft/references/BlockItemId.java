// Stand-in for Minecraft's BlockItemId (host game, not served by any registry); written from this mod's callers.
package net.minecraft.references;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** The keys of a block and of the item that places it. */
public record BlockItemId(ResourceKey<Block> block, ResourceKey<Item> item) {
    public static BlockItemId create(Identifier block, Identifier item) {
        return new BlockItemId(ResourceKey.create(Registries.BLOCK, block), ResourceKey.create(Registries.ITEM, item));
    }
}
