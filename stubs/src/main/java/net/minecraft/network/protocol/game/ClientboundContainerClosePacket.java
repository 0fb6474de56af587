// Stand-in for Minecraft's ClientboundContainerClosePacket (host game, not served by any registry); written from the host's needs.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The server closed the player's menu. */
public record ClientboundContainerClosePacket(int containerId) implements Packet<Object> {
}
