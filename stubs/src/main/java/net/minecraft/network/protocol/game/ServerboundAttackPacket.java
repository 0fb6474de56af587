// Stand-in for Minecraft's attack packet (host game, not served by any registry); written from the host's needs.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;

/** The client's player attacks the entity. */
public record ServerboundAttackPacket(UUID target) implements Packet<Object> {
}
