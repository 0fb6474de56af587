/*
 * Cancels an item entity's touch handler at its head, so the item stays in the world and the
 * player gets nothing. Non-server players, and servers with no manager, fall through to vanilla
 * pickup.
 */
package net.dornerex.veiled.mixin.inventory;

import java.util.Optional;

import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.lobby.LobbyInteractionPolicy;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Disables automatic item pickup on contact for players denied by the lobby policy,
 * restricted in private waiting, or in an active match level.
 */
@Mixin(ItemEntity.class)
public abstract class MatchItemEntityMixin {
    @Inject(method = "playerTouch", at = @At("HEAD"), cancellable = true)
    private void veiled$disableAutomaticPickup(Player player, CallbackInfo ci) {
        if (player instanceof ServerPlayer serverPlayer) {
            Optional.ofNullable(ServerRuntime.find(serverPlayer.level().getServer())).ifPresent(manager -> {
                // The three checks short-circuit in order, so the match-level test runs only when
                // neither the lobby rule nor the waiting rule applies. Any one of them is enough
                // to cancel.
                if (LobbyInteractionPolicy.denies(manager, serverPlayer,
                        LobbyInteractionPolicy.Action.PICK_UP_ITEM)
                    || manager.privateWaitingRestricted(serverPlayer)
                    || manager.isActiveMatchLevel(serverPlayer.level())) {
                    ci.cancel();
                }
            });
        }
    }
}
