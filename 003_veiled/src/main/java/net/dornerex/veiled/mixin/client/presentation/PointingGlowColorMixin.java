/*
 * Overrides an entity's team colour with the highlight colour whenever PointingNomination reports
 * that entity highlighted; otherwise vanilla's team colour stands.
 */
package net.dornerex.veiled.mixin.client.presentation;

import net.dornerex.veiled.client.hud.PointingNomination;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Supplies the outline colour for highlighted entities.
 */
@Mixin(Entity.class)
public abstract class PointingGlowColorMixin {

    /**
     * Runs at the head, so a highlighted entity skips vanilla's team lookup; it shares the
     * highlighted check with the glow hook in PointingNominationMixin.
     */
    @Inject(method = "getTeamColor", at = @At("HEAD"), cancellable = true)
    private void veiled$colorPointedPlayer(final CallbackInfoReturnable<Integer> callback) {
        final Entity entity = (Entity) (Object) this;
        if (PointingNomination.highlighted(entity)) {
            callback.setReturnValue(PointingNomination.highlightColor(entity));
        }
    }
}
