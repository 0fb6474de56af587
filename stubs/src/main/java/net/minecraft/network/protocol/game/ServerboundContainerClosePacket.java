// Stand-in for Minecraft's ServerboundContainerClosePacket (host game, not served by any registry); written from the host's needs.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The client closed its menu. */
public record ServerboundContainerClosePacket(int containerId) implements Packet<Object> {
}
