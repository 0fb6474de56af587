/*
 * Gives observer admission code the current session, the active match's level and spawn region,
 * and a per-player workspace check.
 */
package net.dornerex.veiled.server.observer;

import java.util.UUID;

import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.minecraft.server.level.ServerLevel;

public interface ObserverAdmissionAccess {
    GameSession requireSession();

    ActiveMatch activeMatch();

    boolean hasWorkspace(UUID player);

    record ActiveMatch(GameSession session, ServerLevel level, PositionRegion spawn) {
    }
}
