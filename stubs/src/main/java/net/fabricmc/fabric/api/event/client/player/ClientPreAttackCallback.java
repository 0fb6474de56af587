// Stand-in for Fabric API's client pre-attack callback (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.api.event.client.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/** Before the client handles an attack click; true from any callback cancels the vanilla attack. */
@FunctionalInterface
public interface ClientPreAttackCallback {
    Event<ClientPreAttackCallback> EVENT = EventFactory.createArrayBacked(ClientPreAttackCallback.class,
            callbacks -> (client, player, clickCount) -> {
                for (var callback : callbacks) {
                    if (callback.onClientPlayerPreAttack(client, player, clickCount)) {
                        return true;
                    }
                }
                return false;
            });

    boolean onClientPlayerPreAttack(Minecraft client, LocalPlayer player, int clickCount);
}
