// Stand-in for Minecraft's Blocks (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.MapColor;

/** The vanilla blocks this mod names. */
public final class Blocks {
    public static final Block AIR = register("air", Block::new, Properties.of().noCollision().air().replaceable());
    public static final Block STONE = register("stone", Block::new, Properties.of().mapColor(MapColor.STONE));
    public static final Block SMOOTH_STONE = register("smooth_stone", Block::new, Properties.of().mapColor(MapColor.STONE));
    public static final Block FIRE = register("fire", Block::new, Properties.of().noCollision().replaceable().lightLevel(state -> 15));
    public static final Block SOUL_FIRE = register("soul_fire", Block::new, Properties.of().noCollision().replaceable().lightLevel(state -> 10));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", Block::new, Properties.of().noCollision());
    public static final Block WITHER_ROSE = register("wither_rose", Block::new, Properties.of().noCollision());
    /**
     * Powder snow here is a plain block that never collides, unlike Minecraft, whose powder snow
     * gives a collision box to some entities, such as those falling onto it or wearing leather
     * boots.
     */
    public static final Block POWDER_SNOW = register("powder_snow", Block::new, Properties.of().noCollision());
    /**
     * Cactus here is a plain full cube, unlike Minecraft, whose cactus has a slightly narrower
     * collision box and hurts entities that touch it.
     */
    public static final Block CACTUS = register("cactus", Block::new, Properties.of().noOcclusion());
    public static final Block MAGMA_BLOCK = register("magma_block", Block::new, Properties.of().lightLevel(state -> 3));
    public static final Block CAMPFIRE = register("campfire", CampfireBlock::new,
            Properties.of().noOcclusion().lightLevel(state -> state.getValue(CampfireBlock.LIT) ? 15 : 0));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", CampfireBlock::new,
            Properties.of().noOcclusion().lightLevel(state -> state.getValue(CampfireBlock.LIT) ? 10 : 0));
    public static final Block LIGHT = register("light", LightBlock::new,
            Properties.of().noCollision().replaceable().lightLevel(state -> state.getValue(LightBlock.LEVEL)));
    /** The door a map's houses are entered by; nothing in the mod names it, the host's world has it. */
    public static final Block OAK_DOOR = register("oak_door", properties -> new DoorBlock(new BlockSetType("oak", true,
            SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block.wooden_door.open")),
            SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("block.wooden_door.close"))), properties),
            Properties.of().noOcclusion());

    private Blocks() {
    }

    private static Block register(String name, Function<Properties, Block> factory, Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }
}
