package net.dornerex.veiled.mixin.client;

import net.dornerex.veiled.client.PointingNomination;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Replaces the team color of an entity highlighted by a pointing nomination with the nomination's color. */
@Mixin(Entity.class)
public abstract class PointingGlowColorMixin {
    /**
     * At HEAD, the nomination color wins over any team color. Entities that are not highlighted
     * fall through to vanilla.
     */
    @Inject(method = "getTeamColor", at = @At("HEAD"), cancellable = true)
    private void veiled$colorPointedPlayer(CallbackInfoReturnable<Integer> callback) {
        Entity self = (Entity) (Object) this;
        if (PointingNomination.highlighted(self)) callback.setReturnValue(PointingNomination.highlightColor(self));
    }
}
