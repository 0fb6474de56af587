/*
 * Cancels client-side entity pushes whenever either the pushed entity or the pusher is an ordinary
 * observer. The server's push handling is left to run as vanilla.
 */
package net.dornerex.veiled.mixin.client.observer;

import net.dornerex.veiled.client.session.ClientAudienceState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class ObserverEntityPushMixin {

    @Inject(method = "push(Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true)
    private void veiled$predictNoObserverPush(Entity other, CallbackInfo callback) {
        Entity entity = (Entity) (Object) this;
        // On the server level this returns at once, so only the client's prediction is suppressed.
        if (!entity.level().isClientSide()) return;
        if (ClientAudienceState.isOrdinaryObserver(entity.getUUID())
                || ClientAudienceState.isOrdinaryObserver(other.getUUID()))
            callback.cancel();
    }
}
