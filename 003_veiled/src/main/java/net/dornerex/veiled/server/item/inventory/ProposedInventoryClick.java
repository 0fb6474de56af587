/*
 * Snapshot of a click's proposed outcome. The constructor copies every stack and the mutation list
 * into unmodifiable forms, so later changes to the inputs cannot alter it.
 */
package net.dornerex.veiled.server.item.inventory;

import java.util.List;
import java.util.Map;

import net.dornerex.veiled.game.items.item.model.ItemMutation;
import net.minecraft.world.item.ItemStack;

public record ProposedInventoryClick(
    Map<Integer, ItemStack> resultingSlots,
    ItemStack resultingCursor,
    List<ItemMutation> itemMutations
) {
    public ProposedInventoryClick {
        resultingSlots = resultingSlots.entrySet().stream()
            .collect(java.util.stream.Collectors.toUnmodifiableMap(
                Map.Entry::getKey, entry -> entry.getValue().copy()
            ));
        resultingCursor = resultingCursor.copy();
        itemMutations = List.copyOf(itemMutations);
    }
}
