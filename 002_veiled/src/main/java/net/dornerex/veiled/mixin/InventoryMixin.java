/*
 * Confines item placement to hotbar slots for players the GameManager marks as
 * inventory-restricted. Both vanilla slot searches are replaced at their head: getFreeSlot returns
 * the first empty hotbar slot, and getSlotWithRemainingSpace returns the first hotbar stack that
 * can merge. Each returns -1 when nothing fits, so non-hotbar slots are never offered.
 */
package net.dornerex.veiled.mixin;

import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.VeiledInventoryPolicy;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Inventory.class)
public abstract class InventoryMixin {

    /**
     * Non-server players and a missing GameManager both count as unrestricted, which lets the
     * vanilla search run.
     */
    @Unique
    private boolean veiled$isRestricted() {
        Inventory self = (Inventory)(Object)this;
        if (!(self.player instanceof ServerPlayer player)) return false;
        GameManager manager = ServerRuntime.find(player.level().getServer());
        return manager != null && manager.inventoryRestricted(player);
    }

    @Inject(method = "getFreeSlot", at = @At("HEAD"), cancellable = true)
    private void veiled$getFreeHotbarSlot(CallbackInfoReturnable<Integer> cir) {
        if (!veiled$isRestricted()) return;
        Inventory self = (Inventory)(Object)this;
        // Scans every container index and lets VeiledInventoryPolicy decide which indexes count as
        // hotbar.
        for (int i = 0; i < self.getContainerSize(); i++) {
            if (VeiledInventoryPolicy.isHotbarSlot(i) && self.getItem(i).isEmpty()) {
                cir.setReturnValue(i);
                return;
            }
        }
        // -1 is the value vanilla uses for no suitable slot, so callers see a full hotbar as no
        // room.
        cir.setReturnValue(-1);
    }

    @Inject(method = "getSlotWithRemainingSpace", at = @At("HEAD"), cancellable = true)
    private void veiled$getHotbarStack(ItemStack stack, CallbackInfoReturnable<Integer> cir) {
        if (!veiled$isRestricted()) return;
        Inventory self = (Inventory)(Object)this;
        for (int i = 0; i < self.getContainerSize(); i++) {
            if (!VeiledInventoryPolicy.isHotbarSlot(i)) continue;
            ItemStack s = self.getItem(i);
            // A slot qualifies only with the same item and components and room left; for example
            // 63 of a 64-stack qualifies, while 64 of 64 does not.
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack) && s.getCount() < s.getMaxStackSize()) {
                cir.setReturnValue(i);
                return;
            }
        }
        cir.setReturnValue(-1);
    }
}
