/*
 * Reports each client connection's lifecycle to PrivateHosting: a connection is bound when it
 * starts its play-phase handshake, and PrivateHosting is told when that connection disconnects.
 * Binding runs on the client thread; a call from another thread is deferred there and dropped if
 * the room session token changed in the meantime.
 */
package net.dornerex.veiled.mixin.client.hosting;

import net.dornerex.veiled.client.hosting.PrivateHosting;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Connection.class)
public abstract class PrivateConnectionLifecycleMixin {
    @Inject(method = "initiateServerboundPlayConnection", at = @At("HEAD"))
    private void veiled$bindAttempt(CallbackInfo ci) {
        Connection source = (Connection) (Object) this;
        Minecraft client = Minecraft.getInstance();
        // The token is captured on the calling thread so the deferred task can tell whether the
        // session it was scheduled under is still current.
        ClientRoomSession.Token owner = ClientRoomSession.token();
        if (client.isSameThread()) {
            PrivateHosting.bind(source);
            return;
        }
        client.execute(() -> {
            // A different token means another room session began before this task ran, so the old
            // connection is not bound.
            if (owner.equals(ClientRoomSession.token())) PrivateHosting.bind(source);
        });
    }

    @Inject(method = "disconnect(Lnet/minecraft/network/DisconnectionDetails;)V", at = @At("HEAD"))
    private void veiled$closeAttempt(DisconnectionDetails details, CallbackInfo ci) {
        PrivateHosting.disconnected((Connection) (Object) this);
    }
}
