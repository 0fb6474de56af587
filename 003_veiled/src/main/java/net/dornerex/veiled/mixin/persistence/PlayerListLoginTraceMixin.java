/*
 * Adds debug lines at the start and at each return of PlayerList.placeNewPlayer, logging the
 * player's name, UUID and current level dimension. Comparing the two lines shows whether placement
 * moved the player to another level. Neither hook alters arguments or control flow.
 */
package net.dornerex.veiled.mixin.persistence;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Logs when the server core begins and completes placing a newly authenticated player.
 */
@Mixin(PlayerList.class)
public abstract class PlayerListLoginTraceMixin {

    /**
     * Runs before any placement logic, so the level logged is the one the player object arrived
     * with.
     */
    @Inject(method = "placeNewPlayer", at = @At("HEAD"))
    private void veiled$beforePlaceNewPlayer(
            Connection connection,
            ServerPlayer player,
            CommonListenerCookie cookie,
            CallbackInfo callback) {
        Veiled.LOGGER.debug(
                "[LOGIN] placeNewPlayer BEGIN player={} uuid={} level={}",
                player.getGameProfile().name(),
                player.getUUID(),
                player.level().dimension().identifier());
    }

    /**
     * RETURN fires at each normal return of placeNewPlayer but not when it throws, so a BEGIN line
     * without a matching END points to an exception during placement.
     */
    @Inject(method = "placeNewPlayer", at = @At("RETURN"))
    private void veiled$afterPlaceNewPlayer(
            Connection connection,
            ServerPlayer player,
            CommonListenerCookie cookie,
            CallbackInfo callback) {
        Veiled.LOGGER.debug(
                "[LOGIN] placeNewPlayer END player={} uuid={} level={}",
                player.getGameProfile().name(),
                player.getUUID(),
                player.level().dimension().identifier());
    }
}
