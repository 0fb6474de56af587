/*
 * Splits packet handling for players restricted in private waiting into two groups. Movement, use,
 * attack and mode packets are simply cancelled. Action, creative-slot, container, recipe and
 * held-slot packets are cancelled after the full inventory menu is resent, so a change the client
 * applied locally is replaced by the server's copy. Both groups check the restriction afresh on
 * every packet, and only on the server thread.
 */
package net.dornerex.veiled.mixin.inventory;

import java.util.Optional;

import net.dornerex.veiled.server.ServerRuntime;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels client packets on the server thread before their handlers run while the player
 * is restricted in private waiting. Inventory packets also resend the player's inventory.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class PrivateWaitingPacketMixin {
    @Shadow
    public ServerPlayer player;

    @Inject(method = {
        "handleMovePlayer", "handleMoveVehicle", "handlePlayerInput", "handlePlayerCommand",
        "handlePlayerAbilities", "handlePickItemFromBlock", "handlePickItemFromEntity",
        "handleUseItem", "handleUseItemOn", "handleAttack", "handleInteract",
        "handleTeleportToEntityPacket", "handleSpectatorAction", "handleChangeGameMode"
    }, at = @At("HEAD"), cancellable = true)
    private void veiled$confineWaitingPlayer(CallbackInfo ci) {
        MinecraftServer server = this.player.level().getServer();
        // Off-thread calls pass through. Vanilla reruns the handler on the server thread, and that
        // is where the manager is read and the check happens.
        if (!server.isSameThread()) {
            return;
        }
        // With no manager, or with a player who is not restricted, the Optional is empty and the
        // packet is handled normally.
        Optional.ofNullable(ServerRuntime.find(server))
            .filter(manager -> manager.privateWaitingRestricted(this.player))
            .ifPresent(manager -> ci.cancel());
    }

    @Inject(method = {
        "handlePlayerAction", "handleSetCreativeModeSlot", "handleContainerClick",
        "handleContainerButtonClick", "handlePlaceRecipe", "handleSetCarriedItem"
    }, at = @At("HEAD"), cancellable = true)
    private void veiled$resynchronizeWaitingInventory(CallbackInfo ci) {
        MinecraftServer server = this.player.level().getServer();
        if (!server.isSameThread()) {
            return;
        }
        Optional.ofNullable(ServerRuntime.find(server)).ifPresent(manager -> {
            if (manager.privateWaitingRestricted(this.player)) {
                // The resend comes before the cancel, so the client's view ends up matching the
                // server's unchanged inventory.
                this.player.inventoryMenu.sendAllDataToRemote();
                ci.cancel();
            }
        });
    }
}
