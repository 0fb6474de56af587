/*
 * A server level paired with a position region; WorldHost.enterLobby teleports players to one.
 */
package net.dornerex.veiled.infrastructure.world;

import net.dornerex.veiled.map.model.position.PositionRegion;
import net.minecraft.server.level.ServerLevel;

public record WorldLocation(
        ServerLevel level,
        PositionRegion position
) {
}
