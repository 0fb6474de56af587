// Stand-in for the Simple Voice Chat API's packet event (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;

/** A voice packet passing the server; cancelling drops it. Connections are null for plugin packets. */
public interface PacketEvent<T> extends ServerEvent {
    T getPacket();

    VoicechatConnection getSenderConnection();

    VoicechatConnection getReceiverConnection();
}
