// Stand-in for Minecraft's ServerboundSetCarriedItemPacket (host game, not served by any registry); written from the host's needs.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The client selected a hotbar slot. */
public record ServerboundSetCarriedItemPacket(int slot) implements Packet<Object> {
}
