/*
 * On the client only, cancels Entity.push whenever either the pushing entity or the pushed one is
 * an ordinary observer according to ClientAudienceState.
 */
package net.dornerex.veiled.mixin.client;

import net.dornerex.veiled.client.ClientAudienceState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cancels client-side pushes that involve an ordinary observer. */
@Mixin(Entity.class)
public abstract class ObserverEntityPushMixin {
    @Inject(method = "push(Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true)
    private void veiled$predictNoObserverPush(Entity other, CallbackInfo callback) {
        Entity self = (Entity) (Object) this;
        // Returns early on the server, so server-side pushing is never changed by this hook.
        if (!self.level().isClientSide()) return;
        // Checking both UUIDs makes the rule symmetric: an observer neither pushes nor is pushed.
        if (ClientAudienceState.isOrdinaryObserver(self.getUUID())
                || ClientAudienceState.isOrdinaryObserver(other.getUUID())) callback.cancel();
    }
}
