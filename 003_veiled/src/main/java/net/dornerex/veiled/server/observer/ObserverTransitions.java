/*
 * Contract for moving players between observer states: leaving the scene, placing a departed
 * observer into waiting, activating an observer and preparing a waiting player.
 */
package net.dornerex.veiled.server.observer;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public interface ObserverTransitions {
    void leaveScene(ServerPlayer observer);
    void beginWaitingPlacement(UUID departedObserver);
    void observerActivated(ServerPlayer player);
    void prepareWaitingPlayer(ServerPlayer player);
}
