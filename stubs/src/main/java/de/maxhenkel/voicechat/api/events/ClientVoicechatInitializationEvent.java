// Stand-in for the Simple Voice Chat API's client initialization event (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.ClientVoicechatSocket;

/** The voice client is about to connect; a plugin may supply its own socket. */
public interface ClientVoicechatInitializationEvent extends ClientEvent {
    ClientVoicechatSocket getSocketImplementation();

    void setSocketImplementation(ClientVoicechatSocket socket);
}
