/*
 * Contract for visibility and tab-list updates around observers: visibility is prepared per player
 * and then finished, and tabs are either published in bulk, optionally with linked participants,
 * or sent to one player.
 */
package net.dornerex.veiled.server.observer;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public interface ObserverPresentation {
    void prepareVisibility(UUID playerId);
    void finishVisibilityPreparation(UUID playerId);
    void publishTabs(boolean includeLinkedParticipants);
    void sendTabs(ServerPlayer player);
}
