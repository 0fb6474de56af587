// Stand-in for Minecraft's ClientboundDisconnectPacket (host game, not served by any registry); written from this mod's callers.
package net.minecraft.network.protocol.common;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** Tells the receiving client why it is being disconnected. */
public record ClientboundDisconnectPacket(Component reason) implements Packet<Object> {
}
