// Stand-in for Fabric API's packet sender (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Sends payloads back over the connection a payload arrived on, or closes it. */
public interface PacketSender {
    void sendPacket(CustomPacketPayload payload);

    void disconnect(Component reason);
}
