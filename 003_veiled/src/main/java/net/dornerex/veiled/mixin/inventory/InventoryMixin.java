/*
 * Changes the inventory's two insertion searches so that, for a server player whose inventory the
 * manager marks restricted, only hotbar slots can be chosen. Each injection first asks
 * veiled$isRestricted. If that is false, it returns without a value and the vanilla search runs
 * unchanged. Otherwise it does its own scan and always sets a result, which skips the vanilla
 * body.
 */
package net.dornerex.veiled.mixin.inventory;

import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.item.inventory.VeiledInventoryPolicy;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Limits the server-side free-slot and stacking searches of a restricted player's
 * inventory to hotbar slots.
 */
@Mixin(Inventory.class)
public abstract class InventoryMixin {
    /**
     * Non-server players, and servers where ServerRuntime.find yields null, count as unrestricted.
     */
    @Unique
    private boolean veiled$isRestricted() {
        Inventory self = (Inventory) (Object) this;
        if (self.player instanceof ServerPlayer player) {
            GameManager manager = ServerRuntime.find(player.level().getServer());
            return manager != null && manager.worldAccess().inventoryRestricted(player);
        }
        return false;
    }

    @Inject(method = "getFreeSlot", at = @At("HEAD"), cancellable = true)
    private void veiled$getFreeHotbarSlot(CallbackInfoReturnable<Integer> cir) {
        if (!veiled$isRestricted()) {
            return;
        }
        Inventory self = (Inventory) (Object) this;
        // The scan goes in slot order, so the lowest-index empty hotbar slot wins. Empty slots
        // outside the hotbar are skipped.
        for (int i = 0; i < self.getContainerSize(); i++) {
            if (VeiledInventoryPolicy.isHotbarSlot(i) && self.getItem(i).isEmpty()) {
                cir.setReturnValue(i);
                return;
            }
        }
        // With no empty hotbar slot the result is -1 even if other slots are empty, so the caller
        // treats the inventory as having no free slot.
        cir.setReturnValue(-1);
    }

    @Inject(method = "getSlotWithRemainingSpace", at = @At("HEAD"), cancellable = true)
    private void veiled$getHotbarStack(ItemStack stack, CallbackInfoReturnable<Integer> cir) {
        if (!veiled$isRestricted()) {
            return;
        }
        Inventory self = (Inventory) (Object) this;
        for (int i = 0; i < self.getContainerSize(); i++) {
            if (VeiledInventoryPolicy.isHotbarSlot(i)) {
                ItemStack c = self.getItem(i);
                // A slot qualifies only if it holds the same item with equal components and is
                // below its own max stack size. For example, 64 of a 64-max item is skipped, while
                // 63 returns that index.
                if (!c.isEmpty() && ItemStack.isSameItemSameComponents(c, stack)
                    && c.getCount() < c.getMaxStackSize()) {
                    cir.setReturnValue(i);
                    return;
                }
            }
        }
        cir.setReturnValue(-1);
    }
}
