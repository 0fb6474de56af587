// Stand-in for the Simple Voice Chat API's player connected event (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;

/** A player's voice client connected to the voice server. */
public interface PlayerConnectedEvent extends ServerEvent {
    VoicechatConnection getConnection();
}
