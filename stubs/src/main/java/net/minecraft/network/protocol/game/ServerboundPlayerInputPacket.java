// Stand-in for Minecraft's ServerboundPlayerInputPacket (host game, not served by any registry); written from the host's needs.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The client's held inputs the server needs: whether the player sneaks. */
public record ServerboundPlayerInputPacket(boolean shift) implements Packet<Object> {
}
