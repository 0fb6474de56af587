/*
 * Runs a release-protocol handshake during the client configuration phase. When the server sends a
 * ReleaseProtocolPayload, the client echoes one back if it can send that type; otherwise it
 * disconnects with the compatibility reason. Listeners that replied are remembered, and when
 * configuration completes any listener not remembered is disconnected, so a server that never sent
 * the payload is also rejected. The disconnect event removes entries so that closed listeners are
 * not kept in the set.
 */
package net.dornerex.veiled.client.network;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.dornerex.veiled.network.compatibility.ReleaseCompatibility;
import net.dornerex.veiled.network.compatibility.ReleaseProtocolPayload;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;

public final class ClientReleaseCompatibility {
  /**
   * Listeners whose handshake got a reply; each entry is removed on configuration complete or on
   * disconnect.
   */
  private static final Set<ClientConfigurationPacketListenerImpl> accepted = ConcurrentHashMap.newKeySet();

  private ClientReleaseCompatibility() {
  }

  public static void register() {
    ClientConfigurationNetworking.registerGlobalReceiver(
        ReleaseProtocolPayload.TYPE,
        (payload, context) -> {
          // canSend is false when the server has not declared this payload type, so the client
          // cannot answer the handshake.
          if (!ClientConfigurationNetworking.canSend(ReleaseProtocolPayload.TYPE)) {
            context.responseSender()
                .disconnect(ReleaseCompatibility.reason());
            return;
          }

          accepted.add(context.packetListener());
          context.responseSender()
              .sendPacket(new ReleaseProtocolPayload());
        }
    );

    ClientConfigurationConnectionEvents.COMPLETE
        .register(
            (handler, client) -> {
              // remove both tests and clears the entry, so each accepted listener passes this
              // check once.
              if (!accepted.remove(handler))
                handler.handleDisconnect(
                    new ClientboundDisconnectPacket(
                        ReleaseCompatibility.reason()
                    )
                );
            }
        );

    ClientConfigurationConnectionEvents.DISCONNECT
        .register(
            (handler, client) -> accepted.remove(handler)
        );
  }
}
