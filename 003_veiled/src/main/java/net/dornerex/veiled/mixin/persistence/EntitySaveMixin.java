/*
 * Saved entity data for a server player standing in a disposable runtime dimension is redirected
 * to the public lobby's recovery location. The hook runs after vanilla saveWithoutId has filled
 * the output, and the anchor then writes its own position data into that same output. Non-player
 * entities, and players in any other dimension, pass through untouched.
 */
package net.dornerex.veiled.mixin.persistence;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.infrastructure.world.runtime.RuntimeDimensionIds;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.connection.PlayerPersistenceAnchor;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Ensures an ephemeral match body is never written as the player's authoritative location.
 *
 * <p>
 * When a player in a disposable runtime dimension is saved, the written position is replaced by a
 * permanent anchor at the save boundary.
 */
@Mixin(Entity.class)
public abstract class EntitySaveMixin {

    /**
     * TAIL places the anchor's writes after every vanilla field, so they are the last entries in
     * the output.
     */
    @Inject(method = "saveWithoutId", at = @At("TAIL"))
    private void veiled$replaceDisposablePlayerPosition(
            ValueOutput output,
            CallbackInfo callback) {
        // Casting through Object is needed because the mixin class is not a ServerPlayer subtype
        // at compile time.
        if (!((Object) this instanceof ServerPlayer player)
                || !RuntimeDimensionIds.isRuntime(player.level())) {
            return;
        }

        var manager = ServerRuntime.find(player.level().getServer());
        // With no manager there is no anchor to compute, so the save fails loudly rather than
        // keeping the runtime position.
        if (manager == null) {
            throw new IllegalStateException(
                    "Attempted to persist player " + player.getUUID()
                            + " from disposable runtime " + player.level().dimension().identifier()
                            + " without an initialized Veiled GameManager");
        }

        // The anchor is rebuilt from the lobby's recovery location on every save.
        var anchor = PlayerPersistenceAnchor.from(manager.publicLobby().recoveryLocation());
        Veiled.LOGGER.debug("Serializing runtime player {} from {} using permanent anchor {}",
                player.getGameProfile().name(),
                player.level().dimension().identifier(),
                anchor.dimension().identifier());
        anchor.writeTo(output);
    }
}
