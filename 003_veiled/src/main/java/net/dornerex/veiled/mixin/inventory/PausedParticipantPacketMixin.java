/*
 * Freezes a paused participant by cancelling twenty packet handlers at their head. These cover
 * movement, use, attack, container and held-slot packets. The pause state is looked up by the
 * player's UUID through the manager on every packet. When it is set, the server pushes the full
 * inventory menu to the client before cancelling.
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
 * Ignores movement, interaction and inventory packets from paused participants on the
 * server thread and resends their inventory so the client drops any local change.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class PausedParticipantPacketMixin {
    @Shadow
    public ServerPlayer player;

    @Inject(method = {
        "handleMovePlayer", "handleMoveVehicle", "handlePlayerInput", "handlePlayerCommand",
        "handlePlayerAbilities", "handlePickItemFromBlock", "handlePickItemFromEntity",
        "handleUseItem", "handleUseItemOn", "handleAttack", "handleInteract",
        "handleTeleportToEntityPacket", "handleSpectatorAction", "handleChangeGameMode",
        "handlePlayerAction", "handleSetCreativeModeSlot", "handleContainerClick",
        "handleContainerButtonClick", "handlePlaceRecipe", "handleSetCarriedItem"
    }, at = @At("HEAD"), cancellable = true)
    private void veiled$freezePausedParticipant(CallbackInfo ci) {
        MinecraftServer server = this.player.level().getServer();
        // Calls off the server thread pass through untouched. Vanilla handlers requeue themselves
        // onto the server thread and run again there, and the pause check applies to that second
        // call.
        if (!server.isSameThread()) {
            return;
        }
        Optional.ofNullable(ServerRuntime.find(server)).ifPresent(manager -> {
            if (manager.pausedParticipant(this.player.getUUID())) {
                // The resend happens for every cancelled packet, movement ones included, so any
                // slot change the client predicted is overwritten by the server's copy.
                this.player.inventoryMenu.sendAllDataToRemote();
                ci.cancel();
            }
        });
    }
}
