// Stand-in for the Simple Voice Chat API's server starting event (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatSocket;

/** The voice server is about to open its socket; a plugin may supply its own socket. */
public interface VoicechatServerStartingEvent extends ServerEvent {
    VoicechatSocket getSocketImplementation();

    void setSocketImplementation(VoicechatSocket socket);
}
