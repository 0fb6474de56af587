/*
 * Builds an ObserverAccessFrame snapshot for a given server player.
 */
package net.dornerex.veiled.server.observer;

import net.minecraft.server.level.ServerPlayer;

@FunctionalInterface
public interface ObserverAccessSource {
    ObserverAccessFrame capture(ServerPlayer player);
}
