// Stand-in for Minecraft's ServerboundChatPacket (host game, not served by any registry); written from the host's needs.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** A chat line the client's player typed. */
public record ServerboundChatPacket(String message) implements Packet<Object> {
}
