/*
 * Rewrites a server player's saved position when the player is serialized from a runtime
 * dimension. After vanilla saveWithoutId has written its fields, the GameManager's permanent
 * persistence anchor writes to the same output. Non-players and players outside runtime dimensions
 * pass through untouched. A missing GameManager at that point is treated as fatal instead of
 * letting the runtime dimension reach the save.
 */
package net.dornerex.veiled.mixin;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.PlayerPersistenceAnchor;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.world.RuntimeDimensionIds;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Vanilla stores the dimension from which an entity is saved. A disposable
 * match dimension must therefore never become a player's next login location.
 */
@Mixin(Entity.class)
public abstract class EntitySaveMixin {
    /**
     * Injecting at TAIL means anchor.writeTo runs after vanilla has written everything, so the
     * anchor's values are written last.
     */
    @Inject(method = "saveWithoutId", at = @At("TAIL"))
    private void veiled$replaceDisposablePlayerPosition(ValueOutput output, CallbackInfo ci) {
        if (!((Object)this instanceof ServerPlayer player))
            return;
        if (!RuntimeDimensionIds.isRuntime(player.level())) return;
        GameManager manager =
            ServerRuntime.find(player.level().getServer());

        // Throwing aborts the save instead of persisting a runtime dimension with no anchor
        // available to replace it.
        if (manager == null)
            throw new IllegalStateException(
                "Attempted to persist player " + player.getUUID()
                    + " from disposable runtime " + player.level().dimension().identifier()
                    + " without an initialized Veiled GameManager");

        PlayerPersistenceAnchor anchor =
            manager.permanentPersistenceAnchor();

        Veiled.LOGGER.debug("Serializing runtime player {} from {} using permanent anchor {}",
            player.getGameProfile().name(),
            player.level().dimension().identifier(),
            anchor.dimension().identifier());

        anchor.writeTo(output);
    }
}
