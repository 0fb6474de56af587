// Stand-in for Minecraft's BuiltInRegistries (host game, not served by any registry); written from this mod's callers.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

/**
 * The game's fixed registries. The stand-in host ships no vanilla content of its own beyond the
 * few entries this mod names; registries whose elements the mod never reads are typed Object.
 */
public final class BuiltInRegistries {
    /**
     * Vanilla builds BLOCK and ITEM, like FLUID and ENTITY_TYPE below, as defaulted registries
     * that fall back to a default entry (air, empty, pig) for an unknown id; here each is built
     * without a default id.
     */
    public static final Registry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK);
    public static final Registry<Item> ITEM = new MappedRegistry<>(Registries.ITEM);
    public static final Registry<Fluid> FLUID = create("fluid");
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = create("data_component_type");
    public static final Registry<SoundEvent> SOUND_EVENT = create("sound_event");
    public static final Registry<EntityType<?>> ENTITY_TYPE = create("entity_type");
    public static final Registry<Attribute> ATTRIBUTE = create("attribute");
    public static final Registry<MobEffect> MOB_EFFECT = create("mob_effect");
    public static final Registry<TicketType> TICKET_TYPE = create("ticket_type");
    public static final Registry<MenuType<?>> MENU = create("menu");
    public static final Registry<Object> BLOCK_ENTITY_TYPE = create("block_entity_type");
    public static final Registry<Object> POINT_OF_INTEREST_TYPE = create("point_of_interest_type");
    public static final Registry<Object> POTION = create("potion");
    public static final Registry<Object> PARTICLE_TYPE = create("particle_type");
    public static final Registry<Object> VILLAGER_PROFESSION = create("villager_profession");
    public static final Registry<Object> VILLAGER_TYPE = create("villager_type");
    public static final Registry<Object> STRUCTURE_PIECE = create("worldgen/structure_piece");
    public static final Registry<Object> MEMORY_MODULE_TYPE = create("memory_module_type");

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> create(String name) {
        return new MappedRegistry<>(ResourceKey.<T>createRegistryKey(Identifier.withDefaultNamespace(name)));
    }
}
