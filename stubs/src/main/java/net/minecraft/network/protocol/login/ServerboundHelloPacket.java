// Stand-in for Minecraft's ServerboundHelloPacket (host game, not served by any registry); written from this mod's callers.
package net.minecraft.network.protocol.login;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;

/** The first login message: the account name and id the client claims. */
public record ServerboundHelloPacket(String name, UUID profileId) implements Packet<Object> {
}
