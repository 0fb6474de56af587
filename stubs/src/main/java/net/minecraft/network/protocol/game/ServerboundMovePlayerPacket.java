// Stand-in for Minecraft's ServerboundMovePlayerPacket (host game, not served by any registry); written from the host's needs.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The client tells the server where its player now is and how it is turned. */
public record ServerboundMovePlayerPacket(double x, double y, double z, float yRot, float xRot, boolean onGround,
        boolean horizontalCollision) implements Packet<Object> {
}
