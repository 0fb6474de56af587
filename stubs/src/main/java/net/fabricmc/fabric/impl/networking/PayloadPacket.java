// Stand-in for Fabric API's custom payload packet (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.impl.networking;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** A game packet that carries one mod payload. */
public record PayloadPacket(CustomPacketPayload payload) implements Packet<Object> {
}
