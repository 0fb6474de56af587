// Stand-in for Minecraft's ClientboundSystemChatPacket (host game, not served by any registry); written from this mod's callers.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** A system message for the receiving client's chat (or action bar when overlay). */
public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<Object> {
}
