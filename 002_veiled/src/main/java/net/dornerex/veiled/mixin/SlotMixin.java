/*
 * Makes certain player-inventory slots refuse both placing and taking items while the running game
 * restricts that player's inventory. Both injections share one check. The slot must belong to a
 * player Inventory, its index must be one that VeiledInventoryPolicy.removedSlot marks, the owner
 * must be a ServerPlayer, and that server's GameManager must report the inventory restricted. If
 * any part fails, the vanilla mayPlace and mayPickup logic runs unchanged.
 */
package net.dornerex.veiled.mixin;

import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.VeiledInventoryPolicy;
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

@Mixin(Slot.class)
public abstract class SlotMixin {

    /**
     * True for player inventory slots that the inventory policy removes,
     * while the player's inventory is restricted by the running game.
     */
    @Unique
    private boolean veiled$isRestrictedInventorySlot() {
        // The double cast is needed because the mixin class is not a Slot subtype at compile time.
        Slot slot = (Slot) (Object) this;
        // Slots of chests and other non-player containers are never affected.
        if (!(slot.container instanceof Inventory inv)) return false;
        if (!VeiledInventoryPolicy.removedSlot(slot.getContainerSlot())) return false;
        // Client-side players are not ServerPlayer instances, so the restriction is decided only
        // on the server.
        if (!(inv.player instanceof ServerPlayer player)) return false;
        GameManager manager = ServerRuntime.find(player.level().getServer());
        // If the server has no manager, the slot stays usable.
        return manager != null && manager.inventoryRestricted(player);
    }

    @Inject(method = "mayPlace", at = @At("HEAD"), cancellable = true)
    private void veiled$rejectUpperPlacement(ItemStack stack, CallbackInfoReturnable<Boolean> callback) {
        // Setting the return value at HEAD skips vanilla's own checks and makes the method return
        // false.
        if (veiled$isRestrictedInventorySlot()) callback.setReturnValue(false);
    }

    @Inject(method = "mayPickup", at = @At("HEAD"), cancellable = true)
    private void veiled$rejectUpperPickup(Player player, CallbackInfoReturnable<Boolean> callback) {
        if (veiled$isRestrictedInventorySlot()) callback.setReturnValue(false);
    }
}
