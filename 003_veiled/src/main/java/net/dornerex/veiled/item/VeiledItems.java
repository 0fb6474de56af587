package net.dornerex.veiled.item;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.items.item.definitions.ItemDefinitionRegistry;
import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.network.receiver.photography.PhotographyNetworking;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * One vanilla item per match item definition, registered under the definition id (for example
 * "veiled:camera"), and the data components that tie a stack to its match item.
 */
public final class VeiledItems {
    public static final DataComponentType<String> ITEM_DEFINITION = component("item_definition",
            DataComponentType.<String>builder().persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8));
    public static final DataComponentType<String> ITEM_INSTANCE = component("item_instance",
            DataComponentType.<String>builder().persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8));
    public static final DataComponentType<Long> ITEM_REVISION = component("item_revision",
            DataComponentType.<Long>builder().persistent(Codec.LONG).networkSynchronized(ByteBufCodecs.VAR_LONG));

    private static final Map<String, Item> BY_DEFINITION = new HashMap<>();
    private static final Map<Item, ItemKind> KINDS = new HashMap<>();

    static {
        for (ItemDefinitionRegistry.ItemDefinition definition : ItemDefinitionRegistry.standard().all()) {
            ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.parse(definition.id()));
            Item.Properties properties = new Item.Properties().setId(key);
            // Damage shows uses spent, so those items need the initial uses as their durability.
            if (definition.usePresentation() == ItemDefinitionRegistry.UsePresentation.DAMAGE) {
                properties = properties.durability(definition.initialUses());
            }
            Item item = Registry.register(BuiltInRegistries.ITEM, key,
                    definition.kind() == ItemKind.CAMERA ? new CameraItem(properties)
                            : definition.kind() == ItemKind.PHOTOGRAPH ? new PhotographItem(properties) : new Item(properties));
            BY_DEFINITION.put(definition.id(), item);
            KINDS.put(item, definition.kind());
        }
    }

    private VeiledItems() {
    }

    /**
     * Empty on purpose: calling it loads the class, which registers the components and items.
     */
    public static void initialize() {
    }

    /** The match item kind, or null for an item that is not a Veiled item. */
    public static ItemKind kind(Item item) {
        return KINDS.get(item);
    }

    public static Item get(String definitionId) {
        Item item = BY_DEFINITION.get(definitionId);
        if (item == null) {
            throw new IllegalArgumentException("Unknown item definition: " + definitionId);
        }
        return item;
    }

    /**
     * A camera is held in use while the use key is down; starting the use on the server opens the
     * viewfinder, which then needs that use to aim and capture.
     */
    private static final class CameraItem extends Item {
        CameraItem(Item.Properties properties) {
            super(properties);
        }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            if (player instanceof ServerPlayer serverPlayer && !PhotographyNetworking.openCamera(serverPlayer, hand)) {
                return InteractionResult.FAIL;
            }
            player.startUsingItem(hand);
            return InteractionResult.SUCCESS;
        }

        /** As long as the key may be held: the use ends on release. */
        @Override
        public int getUseDuration(ItemStack stack, LivingEntity entity) {
            return 72000;
        }
    }

    /** Using a photograph on the server opens it in the photo viewer. */
    private static final class PhotographItem extends Item {
        PhotographItem(Item.Properties properties) {
            super(properties);
        }

        @Override
        public InteractionResult use(Level level, Player player, InteractionHand hand) {
            return player instanceof ServerPlayer serverPlayer && PhotographyNetworking.openHeldPhotograph(serverPlayer, hand)
                    ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
    }

    private static <T> DataComponentType<T> component(String name, DataComponentType.Builder<T> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Veiled.id(name), builder.build());
    }
}
