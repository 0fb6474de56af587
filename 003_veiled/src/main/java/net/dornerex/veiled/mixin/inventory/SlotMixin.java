/*
 * Vetoes placing into and taking from the player-inventory slots that
 * VeiledInventoryPolicy.removedSlot marks, while the owning server player's inventory is
 * restricted. Both hooks share veiled$isRestrictedInventorySlot and only ever force false. In
 * every other case vanilla decides.
 */
package net.dornerex.veiled.mixin.inventory;

import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.item.inventory.VeiledInventoryPolicy;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps the removed upper player-inventory slots immutable while the player's inventory
 * is restricted.
 */
@Mixin(Slot.class)
public abstract class SlotMixin {
    @Unique
    private boolean veiled$isRestrictedInventorySlot() {
        Slot self = (Slot) (Object) this;
        // The container must be a player Inventory, so slots of chests or other containers never
        // match. The index checked is the container index rather than the menu index, so the same
        // slot is caught in any menu that shows the player inventory.
        if (self.container instanceof Inventory inventory
            && VeiledInventoryPolicy.removedSlot(self.getContainerSlot())
            && inventory.player instanceof ServerPlayer player) {
            GameManager manager = ServerRuntime.find(player.level().getServer());
            // A missing manager means the slot is treated as unrestricted.
            return manager != null && manager.worldAccess().inventoryRestricted(player);
        }
        return false;
    }

    @Inject(method = "mayPlace", at = @At("HEAD"), cancellable = true)
    private void veiled$rejectUpperPlacement(ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        if (veiled$isRestrictedInventorySlot()) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "mayPickup", at = @At("HEAD"), cancellable = true)
    private void veiled$rejectUpperPickup(Player player, CallbackInfoReturnable<Boolean> cir) {
        if (veiled$isRestrictedInventorySlot()) {
            cir.setReturnValue(false);
        }
    }
}
