// Stand-in for Minecraft's ClientboundOpenScreenPacket (host game, not served by any registry); written from this mod's callers.
package net.minecraft.network.protocol.game;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.MenuType;

/** The server opened a menu for the client: its container id, type and title, and the opening data an extended menu type writes. */
public record ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title, ByteBuf data) implements Packet<Object> {
}
