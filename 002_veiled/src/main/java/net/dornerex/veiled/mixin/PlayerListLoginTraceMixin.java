/*
 * Logs at debug level the start and end of PlayerList.placeNewPlayer for each joining player, with
 * name, UUID and current dimension. Comparing the two lines shows whether the player's level
 * changed during placement. Neither injection alters the login itself.
 */
package net.dornerex.veiled.mixin;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerList.class)
public abstract class PlayerListLoginTraceMixin {

    @Inject(
        method = "placeNewPlayer",
        at = @At("HEAD")
    )
    private void veiled$beforePlaceNewPlayer(
        Connection connection,
        ServerPlayer player,
        CommonListenerCookie cookie,
        CallbackInfo ci
    ) {
        // At HEAD the level is the one the player object held before the vanilla placement logic
        // ran.
        Veiled.LOGGER.debug(
            "[LOGIN] placeNewPlayer BEGIN player={} uuid={} level={}",
            player.getGameProfile().name(),
            player.getUUID(),
            player.level().dimension().identifier()
        );
    }

    @Inject(
        method = "placeNewPlayer",
        at = @At("RETURN")
    )
    private void veiled$afterPlaceNewPlayer(
        Connection connection,
        ServerPlayer player,
        CommonListenerCookie cookie,
        CallbackInfo ci
    ) {
        // RETURN injections fire only on a normal return, so an exception thrown during placement
        // leaves a BEGIN line without an END.
        Veiled.LOGGER.debug(
            "[LOGIN] placeNewPlayer END player={} uuid={} level={}",
            player.getGameProfile().name(),
            player.getUUID(),
            player.level().dimension().identifier()
        );
    }
}
