// Stand-in for Minecraft's Item (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A kind of item, with its default components. */
public class Item {
    private final ResourceKey<Item> id;
    private final DataComponentMap components;
    private final String descriptionId;

    public Item(Properties properties) {
        this.id = properties.id;
        this.components = DataComponentMap.of(properties.components);
        this.descriptionId = properties.id == null ? "item.unregistered"
                : (properties.blockDescription ? "block." : "item.") + properties.id.identifier().getNamespace() + "." + properties.id.identifier().getPath().replace('/', '.');
    }

    public DataComponentMap components() {
        return components;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public Component getName() {
        return Component.translatable(descriptionId);
    }

    /** Stack size limit: 1 for items that wear out, else 64. */
    public int getDefaultMaxStackSize() {
        return components.has(DataComponents.MAX_DAMAGE) ? 1 : 64;
    }

    /** Using the item in the air (client and server alike); a plain item does nothing. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** How many ticks the item can be held in use; 0: it is not used over time. */
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 0;
    }

    @Override
    public String toString() {
        return id == null ? super.toString() : id.identifier().toString();
    }

    public static class Properties {
        private ResourceKey<Item> id;
        private boolean blockDescription;
        private final Map<DataComponentType<?>, Object> components = new HashMap<>();

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties durability(int maxDamage) {
            components.put(DataComponents.MAX_DAMAGE, maxDamage);
            components.put(DataComponents.DAMAGE, 0);
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            this.blockDescription = true;
            return this;
        }
    }
}
