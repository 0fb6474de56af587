/*
 * Cancels the server handling of ItemPhysic's drop packet whenever ItemPhysicCompatPolicy says the
 * sending player is blocked from external transfers.
 */
package net.dornerex.veiled.mixin.compat;

import net.dornerex.veiled.server.item.physical.ItemPhysicCompatPolicy;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pseudo lets the mixin target a class that may be absent, so loading does not fail without
 * ItemPhysic.
 */
@Pseudo
@Mixin(targets = "team.creative.itemphysic.common.packet.DropPacket", remap = false)
public abstract class ItemPhysicDropPacketMixin {
    @Inject(method = "executeServer", at = @At("HEAD"), cancellable = true, remap = false)
    private void veiled$blockExternalDrop(ServerPlayer player, CallbackInfo ci) {
        // Cancelling at HEAD skips the whole executeServer body. Otherwise the packet is handled
        // as usual.
        if (ItemPhysicCompatPolicy.blocksExternalTransfer(player)) {
            ci.cancel();
        }
    }
}
