/*
 * Registers the mod's blocks: a room border block whose item goes into the operator blocks
 * creative tab, and a lantern block with no item of its own. Both blocks register when the class
 * loads. The border's item and its tab entry are added only by initialize.
 */
package net.dornerex.veiled.block;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.dornerex.veiled.Veiled;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.references.BlockItemId;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class VeiledBlocks {
    /**
     * The block and its item share one id.
     */
    public static final BlockItemId ROOM_BORDER_ID = BlockItemId.create(
            Veiled.id("room_border"),
            Veiled.id("room_border"));

    public static final Block ROOM_BORDER = Registry.register(
            BuiltInRegistries.BLOCK,
            ROOM_BORDER_ID.block(),
            new RoomBorderBlock(BlockBehaviour.Properties.of()
                    .noCollision()
                    .noOcclusion()
                    .instabreak()
                    .setId(ROOM_BORDER_ID.block())));

    /**
     * The block a placed match lantern stands as. Its item is the match item VeiledItems
     * registers, so the block has none of its own. It gives full light.
     */
    public static final Block LANTERN = Registry.register(
            BuiltInRegistries.BLOCK,
            Veiled.id("lantern"),
            new Block(BlockBehaviour.Properties.of()
                    .noOcclusion()
                    .lightLevel(state -> 15)
                    .setId(ResourceKey.create(Registries.BLOCK, Veiled.id("lantern")))));

    private VeiledBlocks() {
    }

    /**
     * Calling this static method loads the class first, so both blocks already exist when the
     * border item is built from ROOM_BORDER.
     */
    public static void initialize() {
        Registry.register(BuiltInRegistries.ITEM, ROOM_BORDER_ID.item(),
                new EditorOnlyBlockItem(ROOM_BORDER, new Item.Properties()
                        .useBlockDescriptionPrefix()
                        .setId(ROOM_BORDER_ID.item())));
        // The border item is listed only in the operator blocks tab.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.OP_BLOCKS)
                .register(entries -> entries.accept(ROOM_BORDER.asItem()));
    }
}
