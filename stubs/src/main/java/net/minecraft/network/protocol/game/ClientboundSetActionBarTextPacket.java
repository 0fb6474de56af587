// Stand-in for Minecraft's ClientboundSetActionBarTextPacket (host game, not served by any registry); written from this mod's callers.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** Shows a line above the receiving client's hotbar. */
public record ClientboundSetActionBarTextPacket(Component text) implements Packet<Object> {
}
