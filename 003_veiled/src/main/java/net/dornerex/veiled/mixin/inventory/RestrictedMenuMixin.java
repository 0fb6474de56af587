/*
 * Makes openMenu return an empty OptionalInt without opening anything. This happens when a manager
 * exists and either the lobby policy denies OPEN_CONTAINER or the player is restricted in private
 * waiting.
 */
package net.dornerex.veiled.mixin.inventory;

import java.util.Optional;
import java.util.OptionalInt;

import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.lobby.LobbyInteractionPolicy;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps menus from opening for players denied by the lobby policy or restricted in
 * private waiting.
 */
@Mixin(ServerPlayer.class)
public abstract class RestrictedMenuMixin {
    @Inject(method = "openMenu", at = @At("HEAD"), cancellable = true)
    private void veiled$denyWaitingMenu(MenuProvider provider, CallbackInfoReturnable<OptionalInt> cir) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        Optional.ofNullable(ServerRuntime.find(player.level().getServer()))
            .filter(manager -> LobbyInteractionPolicy.denies(manager, player,
                LobbyInteractionPolicy.Action.OPEN_CONTAINER) || manager.privateWaitingRestricted(player))
            .ifPresent(manager -> cir.setReturnValue(OptionalInt.empty()));
    }
}
